/*
 * Test helper that runs SQL with bound parameters against a named pool db. update executes any
 * statement, and count returns the first column of the first row as a long. createSchema and
 * insertMo are thin wrappers around update, and each call opens and closes its own connection.
 */
package com.jalrolix.smsfw;

import com.jalrolix.vas.util.ConnectionPoolManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Runs SQL with parameters on a db of the test config dir, through the program's own pool.
 */
public class TestDb {

    public static void createSchema(String dbName) throws Exception {
        update(dbName, "RUNSCRIPT FROM 'etc/schema.sql'");
    }

    public static void insertMo(String dbName, long moId, String command) throws Exception {
        // MSISDN is "8490000000" followed by the id, so moId 12 gives 849000000012; channel '154'
        // and action type 1 are fixed.
        update(dbName, "insert into MO(MO_ID,MSISDN,COMMAND,CHANNEL,ACTION_TYPE) values(?,?,?,'154',1)",
                moId, "8490000000" + moId, command);
    }

    public static void update(String dbName, String sql, Object... params) throws Exception {
        try (Connection conn = ConnectionPoolManager.getConnection(dbName);
                PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] binds the first ?.
                st.setObject(i + 1, params[i]);
            }
            st.execute();
        }
    }

    public static long count(String dbName, String sql, Object... params) throws Exception {
        try (Connection conn = ConnectionPoolManager.getConnection(dbName);
                PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                // Meant for queries that always return a row, such as count or sum.
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
