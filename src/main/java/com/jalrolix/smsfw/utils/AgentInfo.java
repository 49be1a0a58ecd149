/*
 * Mutable holder of one agent's settings: its id, address, cluster and node names, SQL strings,
 * class names, instance count, db name and a per-process record limit. It does no parsing or
 * checking of its own; another class fills it through the setters and reads it through the
 * getters.
 */
package com.jalrolix.smsfw.utils;

/**
 * One agent section of agent.cfg, as ProcessRecordManager parses it.
 */
public class AgentInfo {

    /**
     * Every String field is null until its setter runs, and each setter stores the value as
     * passed, with no trimming or check.
     */
    private String id;
    private String ip;
    private String clusterName;
    private String nodeName;
    private String sql;
    private String sqlCountQueueSize;
    private String processClass;
    private String dbProcessClass;
    /**
     * 0 until setInstances runs, as for any int field; any int is accepted, including zero and
     * negative values.
     */
    private int instances;
    private String dbName;
    private String sqlDeleteMo;
    private String config;
    /**
     * Also 0 when never set; no range is enforced here.
     */
    private int maxRecordProcess;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getSqlCountQueueSize() {
        return sqlCountQueueSize;
    }

    public void setSqlCountQueueSize(String sqlCountQueueSize) {
        this.sqlCountQueueSize = sqlCountQueueSize;
    }

    public String getProcessClass() {
        return processClass;
    }

    public void setProcessClass(String processClass) {
        this.processClass = processClass;
    }

    public String getDbProcessClass() {
        return dbProcessClass;
    }

    public void setDbProcessClass(String dbProcessClass) {
        this.dbProcessClass = dbProcessClass;
    }

    public int getInstances() {
        return instances;
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setSqlDeleteMo(String sqlDeleteMo) {
        this.sqlDeleteMo = sqlDeleteMo;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public int getMaxRecordProcess() {
        return maxRecordProcess;
    }

    public void setMaxRecordProcess(int maxRecordProcess) {
        this.maxRecordProcess = maxRecordProcess;
    }
}
