/*
 * Runs the MO message queue against the MO, MO_HIS and MT tables. parse turns a fetched MO row
 * into an MoRecord. insertQueueHis copies handled records into MO_HIS, insertQueueOutput writes a
 * reply row per record into MT, deleteQueue removes handled rows from MO, and processTimeoutRecord
 * removes MO rows by id. Each public write wraps a private single attempt in a loop bounded by
 * TIME_BREAK or TIME_BREAK_DELETE_RECORD_TIMEOUT, and a null result from an attempt is the only
 * failure signal. Every attempt borrows its own pooled connection, batches one statement per
 * record and closes both in finally.
 */
package com.jalrolix.smsfw.database;

import com.jalrolix.cluster.agent.integration.Record;
import com.jalrolix.smsfw.utils.MoRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * DbProcessor la cac ham thuc hien cac loai xu ly khac nhau
 *
 */
public class DbProcessorFW extends DbProcessorAbstract {

   
    private String loggerLabel = "DbProcessor-FW: ";
    
    /**
     * Deletes one MO row by id; it is added to the batch once per record.
     */
    private String sqlDeleteMo = "delete MO where MO_ID=?";

    /**
     * Sets the inherited fields directly; the no-arg constructor leaves them unset until init
     * supplies them.
     */
    public DbProcessorFW(String dbName, Logger logger) {
        try {
            this.logger = logger;
            this.dbName  = dbName;
        } catch (Exception ex) {
            logger.error(loggerLabel + new Date() + "\nLoi khoi tao DbProcessorFW", ex);
        }

    }
    
    public DbProcessorFW() {

    }

    /**
     * Xoa nhung mo da xu ly xong
     *
     * @param listRecords
     * @return
     */
    @Override
    public int[] deleteQueue(List<Record> listRecords) {
        int[] result = null;
        long timeSt = System.currentTimeMillis();
        // Retries iDeleteQueue every 10 ms until it returns counts or TIME_BREAK ms have passed;
        // with TIME_BREAK 0 one attempt is made, and null comes back if it fails.
        while (true) {
            result = iDeleteQueue(listRecords);
            if (result != null) {
                return result;
            }
            if (TIME_BREAK <= 0 || (System.currentTimeMillis() - timeSt) > TIME_BREAK) {
                break;
            } else {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }
        }
        br.setLength(0);
        br.append(loggerLabel).append("BREAK deleteQueue ==> ERROR DATABASE\n").append(listRecords.toString());
        logger.error(br);
        return result;
    }

    private int[] iDeleteQueue(List<Record> listRecords) {
        long timeSt = System.currentTimeMillis();
        // A null list counts as a failed attempt, so the retry loop keeps going until its window
        // ends.
        if (listRecords == null) {
            br.setLength(0);
            br.append(loggerLabel).append("Time to deleteQueue: ").append((System.currentTimeMillis() - timeSt)).append(" ms\n").append(listRecords);
            logger.info(br);
            return null;
        }
        Connection connection = null;
        try {
            connection = getConnection(dbName);
            deleteMoSt = connection.prepareStatement(sqlDeleteMo);
            if (QUERY_TIMEOUT > 0) {
                deleteMoSt.setQueryTimeout(QUERY_TIMEOUT);
            }
            for (Record record : listRecords) {
                // Record ids arrive as strings and must parse as long; otherwise a
                // NumberFormatException passes out of this method after finally has closed the
                // statement and connection.
                deleteMoSt.setLong(1, Long.parseLong(record.getID()));
                deleteMoSt.addBatch();
            }
            // One update count per record, in list order.
            return deleteMoSt.executeBatch();
        } catch (SQLException ex) {
            br.setLength(0);
            br.append(loggerLabel).append(new Date()).append("\nERROR deleteQueue: ").append(sqlDeleteMo).append("\n").append(listRecords);
            logger.error(br, ex);
        } finally {
            closeStatement(deleteMoSt);
            closeConnection(connection);
            logTime("Time to deleteQueue", timeSt);
        }
        return null;
    }
    /**
     * MO_HIS_ID takes the MO id, and the same id is later bound as MT.MO_HIS_ID. PROCESS_TIME
     * comes from sysdate, which leaves 14 placeholders.
     */
    private static final String sqlInsertMoHis = "insert into MO_HIS(MO_HIS_ID,MSISDN,SUB_ID,PRODUCT_CODE,SUB_TYPE,COMMAND,PARAM,"
            + "RECEIVE_TIME,ACTION_TYPE,PROCESS_TIME,ERR_CODE,ERR_OCS,FEE,NODE_NAME,CLUSTER_NAME) values(?, ?, ?, ?, ?, ?, ?, ?, ?, sysdate, ?, ?, ?, ?, ?)";

    /**
     * 
     * @param listRecords List of Record
     * @return
     */
    @Override
    public int[] insertQueueHis(List<Record> listRecords) {
        int[] result = null;
        long timeSt = System.currentTimeMillis();
        while (true) {
            // Same time-bounded retry as deleteQueue, wrapped around the history insert.
            result = iInsertQueueHis(listRecords);
            if (result != null) {
                return result;
            }
            if (TIME_BREAK <= 0 || (System.currentTimeMillis() - timeSt) > TIME_BREAK) {
                break;
            } else {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }
        }
        br.setLength(0);
        br.append(loggerLabel).append("BREAK insertQueueHis ==> ERROR DATABASE\n").append(listRecords.toString());
        logger.error(br);
        return result;
    }

    private int[] iInsertQueueHis(List<Record> listRecords) {
        long timeSt = System.currentTimeMillis();
        Connection connection = null;
        try {
            connection = getConnection(dbName);
            insertMoHisSt = connection.prepareStatement(sqlInsertMoHis);
            if (QUERY_TIMEOUT > 0) {
                insertMoHisSt.setQueryTimeout(QUERY_TIMEOUT);
            }
            for (Record record : listRecords) {
                // Every record must be an MoRecord; the cast fails otherwise.
                MoRecord moRecord = (MoRecord) record;
                insertMoHisSt.setLong(1, moRecord.getId());
                insertMoHisSt.setString(2, moRecord.getMsisdn());
                // Nullable numeric fields are bound as SQL NULL through setString(null), because
                // passing a null wrapper to setLong or setInt would throw on unboxing.
                if (moRecord.getSubId() != null) {
                    insertMoHisSt.setLong(3, moRecord.getSubId());
                } else {
                    insertMoHisSt.setString(3, null);
                }
                insertMoHisSt.setString(4, moRecord.getProductCode());
                if (moRecord.getSubType() != null) {
                    insertMoHisSt.setInt(5, moRecord.getSubType());
                } else {
                    insertMoHisSt.setString(5, null);
                }
                insertMoHisSt.setString(6, moRecord.getCommand());
                insertMoHisSt.setString(7, moRecord.getParam());
                // The receive time is copied from the MO row, while the processing time is set by
                // sysdate in the statement.
                insertMoHisSt.setTimestamp(8, moRecord.getReceiveTime());
                if (moRecord.getActionType() != null) {
                    insertMoHisSt.setInt(9, moRecord.getActionType());
                } else {
                    insertMoHisSt.setString(9, null);
                }
                if (moRecord.getErrCode() != null) {
                    insertMoHisSt.setString(10, moRecord.getErrCode());
                } else {
                    insertMoHisSt.setString(10, null);
                }
                insertMoHisSt.setString(11, moRecord.getErrOcs());
                if (moRecord.getFee() != null) {
                    insertMoHisSt.setLong(12, moRecord.getFee());
                } else {
                    insertMoHisSt.setString(12, null);
                }
                insertMoHisSt.setString(13, moRecord.getNodeName());
                insertMoHisSt.setString(14, moRecord.getClusterName());
                insertMoHisSt.addBatch();
            }
            return insertMoHisSt.executeBatch();
        } catch (SQLException ex) {
            br.setLength(0);
            br.append(loggerLabel).append(new Date()).append("\nERROR iInsertQueueHis: ").append(sqlInsertMoHis).append("\n").append(listRecords);
            logger.error(br, ex);
        } finally {
            closeStatement(insertMoHisSt);
            closeConnection(connection);
            logTime("Time to iInsertQueueHis", timeSt);
        }
        return null;
    }
    private PreparedStatement deleteMoSt;
    private PreparedStatement insertMoHisSt;
    /**
     * MT_ID comes from MT_SEQ, RECEIVE_TIME from sysdate, and RETRY_NUM starts at 0; the four
     * placeholders are the MO id, the number, the message and the channel.
     */
    private static final String sqlInsertMt = "insert into MT(MT_ID,MO_HIS_ID,MSISDN,MESSAGE,RECEIVE_TIME,RETRY_NUM,CHANNEL) values(MT_SEQ.NEXTVAL, ?, ?, ?, sysdate, 0, ?)";
    private PreparedStatement insertMtSt;

    @Override
    public int[] insertQueueOutput(List<Record> listRecords) {
        int[] result = null;
        long timeSt = System.currentTimeMillis();
        while (true) {
            // Time-bounded retry around the MT insert; null after the loop means every attempt
            // failed.
            result = iInsertQueueOutput(listRecords);
            if (result != null) {
                return result;
            }
            if (TIME_BREAK <= 0 || (System.currentTimeMillis() - timeSt) > TIME_BREAK) {
                break;
            } else {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }
        }
        br.setLength(0);
        br.append(loggerLabel).append("BREAK insertQueueOutput ==> ERROR DATABASE\n").append(listRecords.toString());
        logger.error(br);
        return result;
    }

    private int[] iInsertQueueOutput(List<Record> listRecords) {
        long timeSt = System.currentTimeMillis();
        Connection connection = null;
        try {
            connection = getConnection(dbName);
            insertMtSt = connection.prepareStatement(sqlInsertMt);
            if (QUERY_TIMEOUT > 0) {
                insertMtSt.setQueryTimeout(QUERY_TIMEOUT);
            }

            for (Record record : listRecords) {
                MoRecord moRecord = (MoRecord) record;
                // Records with a null or empty message are logged and skipped, so the counts array
                // can be shorter than the list: three records with one empty message give a batch
                // of two.
                if (moRecord.getMessage() == null || moRecord.getMessage().length() == 0) {
                    br.setLength(0);
                    br.append(loggerLabel).append(new Date()).append("\nMessage is null, can't insertMt: ").append(moRecord);
                    logger.error(br);
                    continue;
                }
                insertMtSt.setLong(1, moRecord.getId());
                insertMtSt.setString(2, moRecord.getMsisdn());
                insertMtSt.setString(3, moRecord.getMessage());
                insertMtSt.setString(4, moRecord.getChannel());
                insertMtSt.addBatch();
            }
            return insertMtSt.executeBatch();
        } catch (SQLException ex) {
            br.setLength(0);
            br.append(loggerLabel).append(new Date()).append("\nERROR insertMt: ").append(sqlInsertMt).append("\n").append(listRecords);
            logger.error(br, ex);
        } finally {
            closeStatement(insertMtSt);
            closeConnection(connection);
            logTime("Time to insertQueueOutput", timeSt);
        }
        return null;
    }

    /**
     * Xu ly nhung mo qua lau ma chua xu ly xong
     *
     * @param listIdMo
     */
    public void processTimeoutRecord(List<String> listIdMo) {
        // Returns nothing, so a failed delete shows up only in the log.
        long timeSt = System.currentTimeMillis();
        br.setLength(0);
        br.append(loggerLabel).append("====> PROCESS RECORDS TIMEOUT: ").append(listIdMo);
        logger.warn(br);
        // Keeps calling deleteQueueTimeOut while it returns null. Retries come every 300 ms only
        // while TIME_BREAK_DELETE_RECORD_TIMEOUT is positive and not yet exceeded, so with the
        // default 0 one attempt is made before the error is logged.
        while (deleteQueueTimeOut(listIdMo) == null) {
            if (TIME_BREAK_DELETE_RECORD_TIMEOUT > 0 && (System.currentTimeMillis() - timeSt) <= TIME_BREAK_DELETE_RECORD_TIMEOUT) {
                try {
                    Thread.sleep(300);
                } catch (Exception ex) {
                }
            } else {
                br.setLength(0);
                br.append(loggerLabel).append("BREAK DELETE MO ==> ERROR DATABASE\n").append(listIdMo.toString());
                logger.error(br);
                break;
            }
        }
    }
    
    @Override
    public Record parse(ResultSet rs){
        // Fields are read by column name through the MoRecord constants, so the query given to
        // init must return those columns.
        MoRecord moRecord = new MoRecord();
        try {
            moRecord.setId(rs.getLong(MoRecord.MO_ID));
            moRecord.setMsisdn(rs.getString(MoRecord.MSISDN));
            moRecord.setCommand(rs.getString(MoRecord.COMMAND));
            moRecord.setParam(rs.getString(MoRecord.PARAM));
            moRecord.setReceiveTime(rs.getTimestamp(MoRecord.RECEIVE_TIME));
            moRecord.setChannel(rs.getString(MoRecord.CHANNEL));
            // Under JDBC getInt, a SQL NULL action type reads as 0.
            moRecord.setActionType(rs.getInt(MoRecord.ACTION_TYPE));
        }catch (Exception ex){
            br.setLength(0);
            br.append(loggerLabel).append("ERROR parse MoRecord");
            logger.error(br, ex);
        }
        // After a read error the partly filled record is still returned, so getRecords keeps the
        // row in its list.
        return moRecord;
    }

    /**
     * Xoa nhung record qua lau chua xu ly
     *
     * @param listMoId
     * @return
     */
    private int[] deleteQueueTimeOut(List<String> listMoId) {
        long timeSt = System.currentTimeMillis();
        // Null ids fail the attempt at once, which processTimeoutRecord treats as a database
        // error.
        if (listMoId == null) {
            br.setLength(0);
            br.append(loggerLabel).append("Time to deleteMo: ").append((System.currentTimeMillis() - timeSt)).append(" ms\n").append(listMoId);
            logger.info(br);
            return null;
        }
        Connection connection = null;
        try {
            connection = getConnection(dbName);
            // Reuses the same delete statement as deleteQueue, here keyed by raw id strings that
            // must parse as long.
            deleteMoSt = connection.prepareStatement(sqlDeleteMo);
            if (QUERY_TIMEOUT > 0) {
                deleteMoSt.setQueryTimeout(QUERY_TIMEOUT);
            }
            for (String moId : listMoId) {
                deleteMoSt.setLong(1, Long.parseLong(moId));
                deleteMoSt.addBatch();
            }
            // One count per id; the null below tells processTimeoutRecord to retry or stop.
            return deleteMoSt.executeBatch();
        } catch (SQLException ex) {
            br.setLength(0);
            br.append(loggerLabel).append(new Date()).append("\nERROR deleteMo: ").append(sqlDeleteMo).append("\n").append(listMoId);
            logger.error(br, ex);
        } finally {
            closeStatement(deleteMoSt);
            closeConnection(connection);
            logTime("Time to deleteMo", timeSt);
        }
        return null;
    }
    
}
