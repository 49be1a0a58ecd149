/*
 * Sample processing thread whose hooks treat every record as an MoRecord and change it in place,
 * returning the same list. Validation stamps node and cluster names from the ConfigHolder.
 * Processing sets a fixed message with error code "0", and exception handling sets a fixed message
 * with code "-5". It is always ready to process, and printListRecord logs the batch as a
 * tab-separated table.
 */
package com.jalrolix.smsfw.process;

import com.jalrolix.cluster.agent.integration.Record;
import com.jalrolix.smsfw.utils.MoRecord;

import java.util.List;

import org.apache.log4j.Logger;

public class ProcessTest extends ProcessRecordAbstract {

    public ProcessTest() {
        // Replaced by the thread-named logger when config() runs.
        logger = Logger.getLogger(ProcessTest.class);
    }

    @Override
    public void initBeforeStart() throws Exception {
        logger.info("TEMPLATE Please implement all initing configs at here before starting process");
    }

    @Override
    public List<Record> validateContraint(List<Record> listRecord) throws Exception {
        for (Record record : listRecord) {
            // A record of another type throws ClassCastException here. processException repeats
            // the cast and throws again, so the batch ends in the outer catch of process() with
            // nothing persisted.
            MoRecord moRecord = (MoRecord) record;
            moRecord.setNodeName(holder.getNodeName());
            moRecord.setClusterName(holder.getClusterName());

            // Batch ids are already set by process() before this hook runs.
            System.out.println("##########batchId = " + moRecord.getBatchId());
            logger.info("TEMPLATE Please implement all validating at here before starting process");
        }
        return listRecord;
    }

    @Override
    public List<Record> processListRecord(List<Record> listRecord) throws Exception {
        for (Record record : listRecord) {
            MoRecord moRecord = (MoRecord) record;
            logger.info("set message test");
            moRecord.setMessage("Tester01 is testting ..........jo jo");
            moRecord.setErrCode("0");
            logger.info("TEMPLATE Please implement all processing at here");
        }
        return listRecord;
    }

    @Override
    public void printListRecord(List<Record> listRecord) throws Exception {
        StringBuilder br = new StringBuilder();
        br.setLength(0);
        br.append("\r\n")
                .append("|\tMO_ID\t|")
                .append("|\tMSISDN\t\t|")
                .append("|COMMAND\t|")
                .append("|\tACTION_TYPE|")
                .append("|\tCHANNEL\t|\r\n");

        // One row per record follows the header row of column names.
        for (Record record : listRecord) {
            MoRecord moRecord = (MoRecord) record;
            br.append("|\t").append(moRecord.getId())
                    .append("\t|\t").append(moRecord.getMsisdn())
                    .append("\t|\t").append(moRecord.getCommand())
                    .append("\t|\t").append("\t").append(moRecord.getActionType())
                    .append("\t|\t").append(moRecord.getChannel())
                    .append("\t|\r\n");
        }
        logger.info(br);
    }

    @Override
    public List<Record> processException(List<Record> listRecord, Exception ex) {
        logger.warn("TEMPLATE process exception record: " + ex.toString());
        for (Record record : listRecord) {
            MoRecord moRecord = (MoRecord) record;
            moRecord.setMessage("Thao tac that bai!");
            moRecord.setErrCode("-5");
        }
        return listRecord;
    }

    @Override
    public boolean startProcessRecord() {
        // Always true, so every process() call fetches unless stop was requested.
        return true;
    }
}
