/*
 * Supplies the shared JDBC plumbing for a queue loader. init records the database name, the record
 * query and the count query, and setPolicy or updatePolicy then fills the policy's member count
 * and order into both queries. getRecords and getRecordDbSize each borrow a pooled connection, run
 * one of those filled queries, hand rows to the subclass's parse, and close everything in finally.
 * Batch-log inserts go through a wrapper that repeats a single attempt until it succeeds or
 * TIME_BREAK runs out. Log messages are built in the shared buffer br, and logTime records how
 * long each call took.
 */
package com.jalrolix.smsfw.database;

import com.jalrolix.cluster.agent.integration.Record;
import com.jalrolix.cluster.agent.utils.PolicyInfo;
import com.jalrolix.smsfw.manager.AppManager;
import com.jalrolix.smsfw.utils.AgentInfo;
import com.jalrolix.smsfw.utils.BatchLog;
import com.jalrolix.vas.util.ConnectionPoolManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class DbProcessorAbstract extends LoaderAbstract {

    public String dbName;
    public Logger logger;
    private String loggerLabel = "DbProcessorAbstract: ";
    public static int SUCCESS = 0;
    public static int FAIL = -1;
    /**
     * Reused message buffer; every writer clears it with setLength(0) before appending, so text
     * from an earlier message never ends up in a new log line.
     */
    public StringBuffer br = new StringBuffer();
    /**
     * Per-statement timeout in seconds, as JDBC setQueryTimeout takes it; zero or less leaves the
     * driver's default in place.
     */
    public static int QUERY_TIMEOUT = 300;
    /**
     * Retry window for the batch-log insert wrapper: at 0 the insert is tried once, otherwise it
     * is repeated every 10 ms until this many ms have passed.
     */
    public static int TIME_BREAK = 0; // unit: ms
    /**
     * Same kind of window, in ms, for the timed-out record delete in the subclass; 0 means a
     * single attempt.
     */
    public static int TIME_BREAK_DELETE_RECORD_TIMEOUT = 0;
    public static int MAX_RETRY = 3;
    private String sqlStatement;
    /**
     * Record query after placeholder substitution; it stays empty until a policy is applied, and
     * getRecords prepares whatever it holds.
     */
    private String sqlMo = "";
    /**
     * Count query after substitution; init seeds it with the raw text, placeholders included.
     */
    private String sqlQueueDbSize = "";
    // count query with its placeholders, kept so every policy change starts from it
    private String sqlQueueDbSizeTemplate = "";
    private PreparedStatement getQueueDbSizeSt;

    @Override
    public void init(AgentInfo agentInfo, Logger logger) {
        try {
            this.logger = logger;
            dbName = agentInfo.getDbName();
            sqlStatement = agentInfo.getSql();
            sqlQueueDbSize = agentInfo.getSqlCountQueueSize();
            sqlQueueDbSizeTemplate = sqlQueueDbSize;
        } catch (Exception ex) {
            logger.error(loggerLabel + new Date() + "\nLoi khoi tao DbProcessor() Framework", ex);
        }
    }

    @Override
    public void setPolicy(PolicyInfo newPolicy) {
        policy = newPolicy;
        // Each policy change starts again from the untouched sqlStatement, so earlier values never
        // linger: with 4 members and order 2, every NB_MEMBERS token becomes "4" and every ORDER
        // token becomes "2".
        sqlMo = sqlStatement.replace(NB_MEMBERS, Integer.toString(newPolicy.getNumMembers()));
        sqlMo = sqlMo.replace(ORDER, Integer.toString(newPolicy.getOrder()));


        // Rebuilt from the template rather than from sqlQueueDbSize, because the previous policy
        // already replaced the placeholders there and its old numbers would otherwise remain.
        sqlQueueDbSize = sqlQueueDbSizeTemplate.replace(NB_MEMBERS, Integer.toString(newPolicy.getNumMembers()));
        sqlQueueDbSize = sqlQueueDbSize.replace(ORDER, Integer.toString(newPolicy.getOrder()));
    }

    @Override
    public PolicyInfo getPolicy() {
        return policy;
    }
    private PolicyInfo policy;

    @Override
    public void updatePolicy(PolicyInfo newPolicy) {
        policy = newPolicy;
        sqlMo = sqlStatement.replace(NB_MEMBERS, Integer.toString(newPolicy.getNumMembers()));
        sqlMo = sqlMo.replace(ORDER, Integer.toString(newPolicy.getOrder()));


        sqlQueueDbSize = sqlQueueDbSizeTemplate.replace(NB_MEMBERS, Integer.toString(newPolicy.getNumMembers()));
        sqlQueueDbSize = sqlQueueDbSize.replace(ORDER, Integer.toString(newPolicy.getOrder()));
    }

    /**
     * Returns 0 without touching the database or the ids.
     */
    public int updateProcessedRecord(List<String> ids){
        return 0;
    }

    public Connection getConnection(String dbName) {
        return ConnectionPoolManager.getConnection(dbName);

    }

    public void logTime(String strLog, long timeSt) {
        // The elapsed ms since timeSt decides the level. With minTimeDb 500, a 750 ms call is
        // logged as a warning tagged by AppManager.getTimeLevelDb. A 200 ms call, or any call
        // while loggerDbMap is null, is logged at info.
        long timeEx = System.currentTimeMillis() - timeSt;
        if (timeEx >= AppManager.minTimeDb && AppManager.loggerDbMap != null) {
            br.setLength(0);
            br.append(loggerLabel).append(AppManager.getTimeLevelDb(timeEx)).append(": ").append(strLog).append(": ").append(timeEx).append(" ms");
            logger.warn(br);
        } else {
            br.setLength(0);
            br.append(loggerLabel).append(strLog).append(": ").append(timeEx).append(" ms");
            logger.info(br);
        }
    }
    private PreparedStatement getMoSt;

    /**
     * get list of records for this node
     *
     * @return
     */
    public List<Record> getRecords() {
        ResultSet rs = null;
        Connection connection = null;
        List<Record> listRecord = new ArrayList<Record>();
        try {

            connection = getConnection(dbName);
            // The query text comes from the last policy applied, so setPolicy must have run first.
            getMoSt = connection.prepareStatement(sqlMo);
            if (QUERY_TIMEOUT > 0) {
                getMoSt.setQueryTimeout(QUERY_TIMEOUT);
            }
            rs = getMoSt.executeQuery();
            while (rs.next()) {
                // Each row becomes one Record through the subclass's parse, in result-set order.
                listRecord.add(parse(rs));
            }
        } catch (SQLException ex) {
            br.setLength(0);
            br.append(loggerLabel).append(new Date()).append("\nERROR getRecords: ").append(sqlMo).append("\n");
            logger.error(br + ex.toString());
            // On failure the rows already read are returned, so an empty list can mean either an
            // empty queue or an error; finally still closes everything.
            return listRecord;
        } finally {
            // Closed in the reverse of the order they were opened; each close ignores null, so a
            // failure before prepare or execute needs no special handling.
            closeResultSet(rs);
            closeStatement(getMoSt);
            closeConnection(connection);
        }
        return listRecord;
    }

    /**
     * Null is ignored and a close failure is only logged, so callers can use this in finally
     * without another try.
     */
    public void closeConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
                conn = null;
            } catch (SQLException ex) {
                logger.warn(loggerLabel + "Close Statement: " + ex);
                conn = null;
            }
        }
    }

    /**
     * Same null-tolerant, log-only close, for statements.
     */
    public void closeStatement(PreparedStatement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
                stmt = null;
            } catch (SQLException ex) {
                logger.warn(loggerLabel + "ERROR close Statement: " + ex.getMessage());
                stmt = null;
            }
        }
    }

    /**
     * Same null-tolerant, log-only close, for result sets.
     */
    public void closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
                rs = null;
            } catch (SQLException ex) {
                logger.warn(loggerLabel + "ERROR close ResultSet: " + ex.getMessage());
                rs = null;
            }
        }
    }

    /**
     * 
     * @param rs ResultSet
     * @return Record
     */
    public abstract Record parse(ResultSet rs);

    /**
     * The key comes from BATCH_LOG_SEQ. The nine placeholders follow the remaining columns in
     * order, with CREATED_AT bound from the application clock.
     */
    private static final String sqlInsertBatchLog = "INSERT INTO batch_log (BATCH_LOG_ID,NODE_NAME, CLUSTER_NAME,BATCH_ID,BATCH_DURATION, "
            + "START_PROCESS_TIME,BATCH_SIZE,QUEUE_DB_PENDING,CREATED_AT,QUEUE_MEM_PENDING) VALUES(BATCH_LOG_SEQ.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    @Override
    public int[] insertQueueBatchLog(BatchLog batchLog) {
        int[] result = null;
        long timeSt = System.currentTimeMillis();
        // Repeats single attempts. At TIME_BREAK 0 only one attempt is made. At 100, attempts
        // continue every 10 ms until more than 100 ms have passed since the first one, so slow
        // attempts lower the count.
        while (true) {
            result = iInsertQueueBatchLog(batchLog);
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
        br.append(loggerLabel).append("BREAK insertQueueBatchLog ==> ERROR DATABASE\n").append(batchLog.toString());
        logger.error(br);
        // Null here means every attempt failed.
        return result;
    }

    private int[] iInsertQueueBatchLog(BatchLog batchLog) {
        long timeSt = System.currentTimeMillis();
        Connection connection = null;
        try {
            connection = getConnection(dbName);
            insertBatchLogSt = connection.prepareStatement(sqlInsertBatchLog);
            if (QUERY_TIMEOUT > 0) {
                insertBatchLogSt.setQueryTimeout(QUERY_TIMEOUT);
            }

            insertBatchLogSt.setString(1, batchLog.getNodeName());
            insertBatchLogSt.setString(2, batchLog.getClusterName());
            insertBatchLogSt.setString(3, batchLog.getBatchId());
            insertBatchLogSt.setLong(4, batchLog.getBatchDuration());
            insertBatchLogSt.setTimestamp(5, batchLog.getStartProcessTime());
            insertBatchLogSt.setInt(6, batchLog.getBatchSize());
            insertBatchLogSt.setInt(7, batchLog.getQueueDbPending());
            insertBatchLogSt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
            insertBatchLogSt.setInt(9, batchLog.getQueueMemPending());
            insertBatchLogSt.addBatch();
            // A one-row batch, so success yields one update count; the null returned below tells
            // the retry loop that the attempt failed.
            return insertBatchLogSt.executeBatch();
        } catch (SQLException ex) {
            br.setLength(0);
            br.append(loggerLabel).append(new Date()).append("\nERROR insertBatchLog: ").append(sqlInsertBatchLog).append("\n").append(batchLog);
            logger.error(br, ex);
        } finally {
            closeStatement(insertBatchLogSt);
            closeConnection(connection);
            // Timing is logged even when the insert fails.
            logTime("Time to insertQueueBatchLog", timeSt);
        }
        return null;
    }
    private PreparedStatement insertBatchLogSt;

    public int getRecordDbSize() {
        ResultSet rs = null;
        Connection connection = null;
        // -1 stays the result when the query fails or returns no row.
        int size = -1;
        try {

            connection = getConnection(dbName);
            getQueueDbSizeSt = connection.prepareStatement(sqlQueueDbSize);
            if (QUERY_TIMEOUT > 0) {
                getQueueDbSizeSt.setQueryTimeout(QUERY_TIMEOUT);
            }
            rs = getQueueDbSizeSt.executeQuery();
            // If several rows come back, only the last row's count is kept.
            while (rs.next()) {
                size = parseQueueDbSize(rs);
            }
        } catch (SQLException ex) {
            br.setLength(0);
            br.append(loggerLabel).append(new Date()).append("\nERROR getRecordDbSize: ").append(sqlQueueDbSize).append("\n");
            logger.error(br + ex.toString());
            return size;
        } finally {
            closeResultSet(rs);
            closeStatement(getQueueDbSizeSt);
            closeConnection(connection);
        }
        return size;
    }

    public int parseQueueDbSize(ResultSet rs) {
        int size = -1;
        try {
            // Reads the first column as an int; under JDBC a SQL NULL reads as 0, and a read error
            // leaves -1.
            size = rs.getInt(1);
        } catch (Exception ex) {
            br.setLength(0);
            br.append(loggerLabel).append("ERROR parseQueueDbSize");
            logger.error(br, ex);
        }
        return size;
    }
}
