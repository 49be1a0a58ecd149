/*
 * Stand-in for the maker's com.jalrolix.vas.util.ConnectionPoolManager, which no registry serves.
 * One HikariCP pool per db name, made on first use from database.cfg in the config dir, which
 * gives NAME.url, NAME.user and NAME.password. Auto-commit stays on.
 */
package com.jalrolix.vas.util;

import com.jalrolix.utility.PropertiesUtils;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import utils.Config;

public class ConnectionPoolManager {

    private static final Map<String, HikariDataSource> pools = new HashMap<String, HikariDataSource>();

    public static Connection getConnection(String dbName) {
        try {
            return getPool(dbName).getConnection();
        } catch (Exception ex) {
            throw new IllegalStateException("No connection to db " + dbName, ex);
        }
    }

    private static synchronized HikariDataSource getPool(String dbName) throws Exception {
        HikariDataSource pool = pools.get(dbName);
        if (pool == null) {
            PropertiesUtils prop = new PropertiesUtils();
            prop.loadProperties(Config.getConfigDir() + File.separator + "database.cfg", false);
            HikariConfig config = new HikariConfig();
            config.setPoolName(dbName);
            config.setJdbcUrl(prop.getProperty(dbName + ".url", null));
            config.setUsername(prop.getProperty(dbName + ".user", null));
            config.setPassword(prop.getProperty(dbName + ".password", null));
            pool = new HikariDataSource(config);
            pools.put(dbName, pool);
        }
        return pool;
    }
}
