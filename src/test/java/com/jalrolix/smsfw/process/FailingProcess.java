package com.jalrolix.smsfw.process;

import com.jalrolix.cluster.agent.integration.Record;

import java.util.List;

/**
 * A process class whose processing always throws, for the error path.
 */
public class FailingProcess extends ProcessTest {

    @Override
    public List<Record> processListRecord(List<Record> listRecord) throws Exception {
        throw new IllegalStateException("processing failed");
    }
}
