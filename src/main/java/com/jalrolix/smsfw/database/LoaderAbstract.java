/*
 * Abstract base for record loaders. It holds a PolicyInfo and declares the init and persistence
 * calls that ProcessRecordAbstract makes for each batch, in this order: delete from queue, insert
 * history, insert output, insert batch log. The caller treats a null result from any int[] call as
 * a failure and retries it until AppManager.breakQuery ms have passed.
 */
package com.jalrolix.smsfw.database;

import com.jalrolix.cluster.agent.integration.Record;
import com.jalrolix.cluster.agent.integration.RecordLoaders;
import com.jalrolix.cluster.agent.utils.PolicyInfo;
import com.jalrolix.smsfw.utils.AgentInfo;
import com.jalrolix.smsfw.utils.BatchLog;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class LoaderAbstract implements RecordLoaders {

    public static final String NB_MEMBERS = "%nbMembers%";
    public static final String ORDER = "%order%";
    protected PolicyInfo policy;

    public void setPolicy(PolicyInfo newPolicy) {
        this.policy = newPolicy;
    }

    public PolicyInfo getPolicy() {
        return this.policy;
    }

    public void updatePolicy(PolicyInfo newPolicy) {
        this.policy = newPolicy;
    }

    public abstract void init(AgentInfo agentInfo, Logger logger);

    public abstract int[] deleteQueue(List<Record> listRecord);

    public abstract int[] insertQueueHis(List<Record> listRecord);

    public abstract int[] insertQueueOutput(List<Record> listRecord);

    public abstract int[] insertQueueBatchLog(BatchLog batchLog);
}
