/*
 * Each process() call runs one batch: fetched records get a shared batch id, pass through
 * validateContraint and processListRecord, and are persisted through the LoaderAbstract.
 * Persisting means deleting them from the queue, marking their ids processed in the Dispatcher,
 * and inserting history, output and a BatchLog row. config() must run before start(), since it
 * sets the logger, MBean name, loader, dispatcher and holder and then calls initBeforeStart. The
 * inherited buStartTime is non-null while a batch is in flight, and stop() waits on it. If
 * processing throws, processException rewrites the list and the same persistence steps run on it.
 */
package com.jalrolix.smsfw.process;

import com.jalrolix.cluster.agent.Dispatcher;
import com.jalrolix.cluster.agent.integration.Record;
import com.jalrolix.cluster.agent.utils.ConfigHolder;
import com.jalrolix.mmserver.base.ProcessThreadMX;
import com.jalrolix.smsfw.database.LoaderAbstract;
import com.jalrolix.smsfw.manager.AppManager;
import com.jalrolix.smsfw.utils.AgentInfo;
import com.jalrolix.smsfw.utils.BatchLog;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class ProcessRecordAbstract extends ProcessThreadMX {

    /**
     * Prefix put at the start of every message this class builds in br.
     */
    private String loggerLabel = "ProcessMoAbstract: ";
    private String ip;
    protected LoaderAbstract recordLoader;
    protected Dispatcher dis;
    protected ConfigHolder holder;
    protected AgentInfo agentInfo;
    protected String agentId;
    protected Logger disLogger;
    protected String dbName;
    /**
     * Time in ms when the batch's work began; gives the BatchLog duration, the final timing line,
     * and the reference time passed to AppManager.logException.
     */
    private long timeStart;
    /**
     * Start of the current retry loop; each loader loop gives up once the current time minus this
     * exceeds AppManager.breakQuery.
     */
    private long timeBreak;
    /**
     * Formats the batch id to second precision, so two batches started in the same second share an
     * id.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Reused for every log message; each use first resets it with setLength(0).
     */
    private StringBuilder br = new StringBuilder();
    /**
     * Written by stop() and read by process(); volatile so a stop() made on another thread is seen
     * by the processing thread without locking.
     */
    private volatile boolean stop = false;
    private boolean isProcessing = false;

    /**
     * The fixed name is replaced when config() sets threadName.
     */
    public ProcessRecordAbstract() {
        super("ProcessMoAbstract");
    }

    /**
     * Unregisters the MBean name registered in config().
     */
    public void removeAgent() throws Exception {
        unregisterAgent();
    }

    public void config(String threadName, AgentInfo agentInfo, LoaderAbstract recordLoader,
            Dispatcher dis, ConfigHolder holder) throws Exception {
        // Logs through the logger already in place, before the next line swaps it for one named
        // after the thread.
        logger.info("Config:" + threadName);
        this.threadName = threadName;
        logger = Logger.getLogger(threadName);
        // Builds the MBean name from AppManager.appId and ProcessRecordManager.name; for
        // threadName "node1.0" it ends with ":type=Process,name=node1.0".
        registerAgent(AppManager.appId + ":type=" + ProcessRecordManager.name + ",name=" + threadName);
        this.agentInfo = agentInfo;
        ip = agentInfo.getIp();
        dbName = agentInfo.getDbName();
        this.recordLoader = recordLoader;
        this.agentId = agentInfo.getId();
        this.dis = dis;
        this.holder = holder;
        // Called last so a subclass's initBeforeStart sees agentInfo, loader, dispatcher and
        // holder already set.
        this.initBeforeStart();
    }

    /**
     * Gate checked at the start of each process() call; false makes that call pause 500 ms and
     * fetch nothing.
     */
    public abstract boolean startProcessRecord();

    public abstract void initBeforeStart() throws Exception;

    /**
     * Receives the fetched list after batch ids are set; its result goes straight to
     * processListRecord.
     */
    public abstract List<Record> validateContraint(List<Record> listRecord) throws Exception;

    public abstract List<Record> processListRecord(List<Record> listRecord) throws Exception;

    public abstract void printListRecord(List<Record> listRecord) throws Exception;
    
    /**
     * Called after a throw in validation, processing or persistence, with the list last assigned
     * to listRecords. That is the fetched list if validateContraint or processListRecord threw,
     * otherwise the processed list. Its result is then persisted the same way as a normal batch.
     */
    public abstract List<Record> processException(List<Record> listRecord, Exception ex);

    @Override
    public void start() {
        // Clears the flag left by an earlier stop() so a restarted thread processes again.
        stop = false;
        super.start();
    }

    @Override
    public void stop() {
        // Only used as the reference time when logging a failed sleep.
        long timeStop = System.currentTimeMillis();
        stop = true;
        // Blocks the caller, polling every 500 ms, until process() clears buStartTime at the end
        // of the in-flight batch; only then is the thread itself stopped.
        while (buStartTime != null) {
            logger.info("Sleep 1s while waiting process stop!!!");
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
                logger.error("Exception when stopping " + AppManager.logException(timeStop, ex));
            }
        }
        logger.info("Finish process");
        super.stop();
    }

    @Override
    protected final void process() {
        // Null means no batch is in flight, so a waiting stop() may proceed.
        buStartTime = null;
        List<Record> listRecords = null;
        if (startProcessRecord() && !stop) {
            buStartTime = new Date();
            try {
                // A stop() that came after the check above has seen buStartTime and waits, or it
                // is seen here and nothing is fetched.
                if (stop) {
                    return;
                }
                // Calls getRecords again right away, with no pause, until it returns a list; an
                // empty list ends the loop and takes the idle branch below.
                while (listRecords == null) {
                    // Passes the agent's max_record value, which ProcessRecordManager sets to
                    // AppManager.maxRow when it is zero or less.
                    listRecords = dis.getRecords(agentInfo.getMaxRecordProcess());
                }
                String batchId = sdf.format(new Date());
                // Stamped before validation so the subclass hooks can read the batch id.
                for (Record record : listRecords) {
                    record.setBatchId(batchId);
                }

                BatchLog batchLog = new BatchLog();
                batchLog.setBatchId(batchId);
                batchLog.setNodeName(holder.getNodeName());
                batchLog.setClusterName(holder.getClusterName());
                // Size of the fetched batch, taken before validation or processing can change the
                // list.
                batchLog.setBatchSize(listRecords.size());
                batchLog.setStartProcessTime(new Timestamp(System.currentTimeMillis()));
                this.timeStart = System.currentTimeMillis();
                if (listRecords.size() > 0) {
                    printListRecord(listRecords);
                    // Ids come from the fetched records, so the Dispatcher is told about those ids
                    // even if processListRecord returns a different list.
                    List<String> listMoId = new ArrayList<String>();
                    try {
                        for (Record record : listRecords) {
                            listMoId.add(record.getID());
                        }
                        // If either hook throws, listRecords still holds the fetched list when the
                        // catch below runs.
                        listRecords = processListRecord(validateContraint(listRecords));

                        // Tien hanh insert vao db
                        timeBreak = System.currentTimeMillis();
                        // A null result counts as failure and is retried every 300 ms. Once
                        // breakQuery ms have passed, the whole batch is abandoned: nothing is
                        // marked processed and no history, output or batch log is written. For a
                        // breakQuery of 3000 ms that is about ten tries.
                        while (recordLoader.deleteQueue(listRecords) == null) {
                            if (System.currentTimeMillis() - timeBreak > AppManager.breakQuery) {
                                br.setLength(0);
                                br.append(loggerLabel).append("BREAK DELETE MO ==> ERROR DATABASE ==> NOT PROCESS CONTINOUS\n").append(listRecords.toString());
                                logger.error(br);
                                buStartTime = null;
                                return;
                            }
                            try {
                                Thread.sleep(300);
                            } catch (Exception e) {
                            }
                        }

                        // Reached only after the queue delete succeeded.
                        dis.updateProcessedRecord(listMoId);

                        timeBreak = System.currentTimeMillis();
                        // Unlike the delete, a history insert that keeps failing is only logged
                        // after breakQuery ms, and the batch goes on to the output insert; retries
                        // are 1000 ms apart.
                        while (recordLoader.insertQueueHis(listRecords) == null) {
                            if (System.currentTimeMillis() - timeBreak > AppManager.breakQuery) {
                                br.setLength(0);
                                br.append(loggerLabel).append("BREAK INSERT MO_HIS ==> ERROR DATABASE\n").append(listRecords.toString());
                                logger.error(br);
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                        }

                        timeBreak = System.currentTimeMillis();
                        // Same retry rule as the history insert: 1000 ms apart, logged and skipped
                        // after breakQuery ms.
                        while (recordLoader.insertQueueOutput(listRecords) == null) {
                            if (System.currentTimeMillis() - timeBreak > AppManager.breakQuery) {
                                br.setLength(0);
                                br.append(loggerLabel).append("BREAK INSERT MT ==> ERROR DATABASE\n").append(listRecords.toString());
                                logger.error(br);
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                        }                                                
                        
                        // Duration and queue sizes are taken before the batch log insert, so its
                        // own retries are not counted.
                        batchLog.setBatchDuration(System.currentTimeMillis() - timeStart);
                        batchLog.setQueueMemPending(dis.getQueueMemSize());
                        batchLog.setQueueDbPending(dis.getQueueDbSize());
                        timeBreak = System.currentTimeMillis();
                        // Retried like the history insert; on timeout the batch log row is dropped
                        // and only the error log line remains.
                        while (recordLoader.insertQueueBatchLog(batchLog) == null) {
                            if (System.currentTimeMillis() - timeBreak > AppManager.breakQuery) {
                                br.setLength(0);
                                br.append(loggerLabel).append("BREAK INSERT BATCH_LOG ==> ERROR DATABASE\n").append(listRecords.toString());
                                logger.error(br);
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                        }                                                
                    } catch (Exception ex) {
                        br.setLength(0);
                        br.append(loggerLabel).append(new Date()).append("\nERROR process repquest:\n").append(listRecords);
                        logger.error(br, ex);
                        logger.error("\nERROR detail process request:\n"+ AppManager.logException(timeStart, ex));

                        //Xu ly loi
                        listRecords = processException(listRecords, ex);
                        
                        // Tien hanh insert vao db
                        timeBreak = System.currentTimeMillis();
                        // Same abandon rule as the normal path: after breakQuery ms of null
                        // results, nothing further is written for the batch.
                        while (recordLoader.deleteQueue(listRecords) == null) {
                            if (System.currentTimeMillis() - timeBreak > AppManager.breakQuery) {
                                br.setLength(0);
                                br.append(loggerLabel).append("BREAK DELETE QUEUE ==> NOT PROCESS CONTINOUS\n").append(listRecords.toString());
                                logger.error(br);
                                buStartTime = null;
                                return;
                            }
                            try {
                                Thread.sleep(300);
                            } catch (Exception e) {
                            }
                        }
                        
                        // Uses the ids captured before processing, not ids from the rewritten
                        // list.
                        dis.updateProcessedRecord(listMoId);

                        timeBreak = System.currentTimeMillis();
                        // The history, output and batch log writes below follow the normal path's
                        // retry rules: 1000 ms apart, logged and skipped after breakQuery ms.
                        while (recordLoader.insertQueueHis(listRecords) == null) {
                            if (System.currentTimeMillis() - timeBreak > AppManager.breakQuery) {
                                br.setLength(0);
                                br.append(loggerLabel).append("BREAK INSERT HISTORY ==> ERROR DATABASE\n").append(listRecords.toString());
                                logger.error(br);
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                        }

                        timeBreak = System.currentTimeMillis();
                        while (recordLoader.insertQueueOutput(listRecords) == null) {
                            if (System.currentTimeMillis() - timeBreak > AppManager.breakQuery) {
                                br.setLength(0);
                                br.append(loggerLabel).append("BREAK INSERT OUTPUT ==> ERROR DATABASE\n").append(listRecords.toString());
                                logger.error(br);
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                        }                                                
                        
                        // This duration includes the failed attempt and the exception handling.
                        batchLog.setBatchDuration(System.currentTimeMillis() - timeStart);
                        batchLog.setQueueMemPending(dis.getQueueMemSize());
                        batchLog.setQueueDbPending(dis.getQueueDbSize());
                        timeBreak = System.currentTimeMillis();
                        while (recordLoader.insertQueueBatchLog(batchLog) == null) {
                            if (System.currentTimeMillis() - timeBreak > AppManager.breakQuery) {
                                br.setLength(0);
                                br.append(loggerLabel).append("BREAK INSERT BATCH_LOG ==> ERROR DATABASE\n").append(listRecords.toString());
                                logger.error(br);
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                        }                                                                        
                    }

                    // Reached from both the normal and the exception path; the count is the size
                    // of the final list, which may differ from the BatchLog's batch size.
                    br.setLength(0);
                    br.append(loggerLabel)
                            .append("Total time to process ").append(listRecords.size()).append(" requests: ")
                            .append((System.currentTimeMillis() - timeStart)).append(" ms\n")
                            .append(listRecords.toString());
                    logger.info(br);

                    // Done after the log line above, which prints the list's contents.
                    listRecords.clear();
                    listRecords = null;
                } else {
                    // Cleared before the idle sleep so a stop() waiting on buStartTime is not held
                    // for AppManager.processTimeSleep.
                    buStartTime = null;
                    try {
                        Thread.sleep(AppManager.processTimeSleep);
                    } catch (InterruptedException ex) {
                    }
                }
            } catch (Exception ex) {
                br.setLength(0);
                br.append(loggerLabel).append(new Date()).append("\nERROR process:\n").append(listRecords);
                logger.error(br, ex);
            } finally {
                // Runs on every exit from the try, including the early returns, so stop() never
                // waits on a batch that has ended.
                buStartTime = null;
            }
        } else {
            // Gate closed or stop requested: the call pauses 500 ms before returning, with
            // buStartTime left null.
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the thread-named logger once config() has run.
     */
    public Logger getLogger() {
        return logger;
    }

    public LoaderAbstract getRecordLoader() {
        return recordLoader;
    }

    @Override
    public String getInfor() {
        return super.getInfor();
    }

    /**
     * @return the ip
     */
    public String getIp() {
        return ip;
    }

    /**
     * @return the dbName
     */
    public String getDbName() {
        return dbName;
    }

    /**
     * @param dbName the dbName to set
     */
    public void setDbName(String dbName) {
        // Overrides the value config() copied from agentInfo.
        this.dbName = dbName;
    }
}
