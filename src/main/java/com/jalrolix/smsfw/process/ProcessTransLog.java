/*
 * Buffers transaction log records in one queue shared by every instance, and drains it from worker
 * instances that write either to a database or to a log file, as chosen at construction. Producers
 * call the static enqueue, and each call to process takes records off the queue. The file writer
 * is static, so the most recent file-mode constructor sets it for all instances.
 */
package com.jalrolix.smsfw.process;

import com.jalrolix.logging.LogWriter;
import com.jalrolix.mmserver.base.ProcessThreadMX;
import com.jalrolix.smsfw.database.DbProcessorFW;
import com.jalrolix.smsfw.manager.AppManager;
import com.jalrolix.smsfw.utils.TransactionLog;

import java.util.ArrayList;
import java.util.List;

import utils.BlockQueue;

public class ProcessTransLog extends ProcessThreadMX {

    private static BlockQueue queue = new BlockQueue(0, 5000);
    private boolean logToDb;
    /**
     * Reassigned by each instance built with logToDb false.
     */
    private static LogWriter logTransWriter;
    private String dbId;
    private DbProcessorFW dbProcessor;

    public ProcessTransLog(String name, boolean logToDb, String dbId) {
        super(name);
        // Setup errors are logged and thrown, so that no half-built instance runs.
        try {
            this.logToDb = logToDb;
            this.dbId = dbId;
            registerAgent(AppManager.appId + ":type=ProcessTransLog,name=" + name);
            if (logToDb) {
                dbProcessor = new DbProcessorFW(dbId, logger);
            } else {
                logTransWriter = new LogWriter("../etc/log_writer.cfg", "/trans", "translog");
            }
        } catch (Exception ex) {
            logger.error("ERROR when init ProcessTransLog", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * A record the queue rejects with IndexOutOfBoundsException is printed and dropped, not
     * queued.
     */
    public synchronized static void enqueue(TransactionLog transLog) {
        try {
            queue.enqueue(transLog);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    protected void process() {
        if (!queue.isEmpty()) {
            try {
                if (logToDb) {
                    List<TransactionLog> listTransLog = new ArrayList<TransactionLog>();
                    // Takes at most 10 records per call, so 23 waiting records need three calls:
                    // 10, 10, then 3.
                    for (int i = 0; i < 10 && !queue.isEmpty(); i++) {
                        listTransLog.add((TransactionLog) queue.dequeue());
                    }
                    dbProcessor.iInsertTransLog(listTransLog, dbId);
                } else {
                    // File mode writes exactly one record per call.
                    TransactionLog transLog = (TransactionLog) queue.dequeue();
                    logTransWriter.writeLn(transLog.toLog());
                }
            } catch (Exception ex) {
                logger.error("error when process trans log", ex);
            }
        } else {
            try {
                logger.debug("Khong co du lieu, sleep: 1s");
                // Waits a second when the queue is empty; an interrupt just ends the wait early.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }
}
