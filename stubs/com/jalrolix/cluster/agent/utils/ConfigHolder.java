/*
 * Stand-in for the maker's cluster agent (no registry serves it): the agent settings of one
 * [id] section of agent.cfg.
 */
package com.jalrolix.cluster.agent.utils;

public class ConfigHolder {

    String nodeName;
    String clusterName;
    /** Seconds a handed-out record may stay unreported (record_timeout). */
    long recordTimeout = 300;

    public String getNodeName() {
        return nodeName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public long getRecordTimeout() {
        return recordTimeout;
    }
}
