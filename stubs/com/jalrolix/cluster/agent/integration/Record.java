/*
 * Stand-in for the maker's cluster agent (no registry serves it): a record of the queue.
 */
package com.jalrolix.cluster.agent.integration;

public interface Record {

    String getID();

    void setBatchId(String batchId);
}
