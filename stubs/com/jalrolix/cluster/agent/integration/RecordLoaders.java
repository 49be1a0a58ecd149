/*
 * Stand-in for the maker's cluster agent (no registry serves it): the calls the agent makes on a
 * loader of queue records.
 */
package com.jalrolix.cluster.agent.integration;

import com.jalrolix.cluster.agent.utils.PolicyInfo;

import java.util.List;

public interface RecordLoaders {

    void setPolicy(PolicyInfo newPolicy);

    PolicyInfo getPolicy();

    void updatePolicy(PolicyInfo newPolicy);

    List<Record> getRecords();

    int getRecordDbSize();

    int updateProcessedRecord(List<String> ids);

    void processTimeoutRecord(List<String> ids);
}
