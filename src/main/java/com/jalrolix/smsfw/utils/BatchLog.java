/*
 * Mutable holder for one batch's identity, timing, size and pending-queue counts, filled through
 * setters after construction. No setter validates or converts its input, so values such as a
 * negative size or a null id are kept as given.
 */
package com.jalrolix.smsfw.utils;

public class BatchLog {
    private String nodeName;
    private String clusterName;
    private String batchId;
    private long batchDuration;
    /**
     * Timestamp is mutable, and the setter and getter pass the same object, so changing it outside
     * this class also changes this log.
     */
    private java.sql.Timestamp startProcessTime;
    private int batchSize;
    private int queueDbPending;
    private int queueMemPending;

    /**
     * Leaves strings and the timestamp null and numbers zero until each setter is called.
     */
    public BatchLog(){

    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public long getBatchDuration() {
        return batchDuration;
    }

    public void setBatchDuration(long batchDuration) {
        this.batchDuration = batchDuration;
    }

    public java.sql.Timestamp getStartProcessTime() {
        return startProcessTime;
    }

    public void setStartProcessTime(java.sql.Timestamp startProcessTime) {
        this.startProcessTime = startProcessTime;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getQueueDbPending() {
        return queueDbPending;
    }

    public void setQueueDbPending(int queueDbPending) {
        this.queueDbPending = queueDbPending;
    }

    public int getQueueMemPending() {
        return queueMemPending;
    }

    public void setQueueMemPending(int queueMemPending) {
        this.queueMemPending = queueMemPending;
    }

    @Override
    public String toString() {
        // The node and cluster names are left out of this text, and null fields print as "null".
        return "BatchLog{" +
                "batchId=" + batchId +
                ", batchDuration=" + batchDuration +
                ", startProcessTime=" + startProcessTime +
                ", batchSize=" + batchSize +
                ", queueDbPending=" + queueDbPending +
                ", queueMemPending=" + queueMemPending +
                '}';
    }
}
