/*
 * End-to-end test on the smsfw db. It queues five MO rows, starts the processing stack from the
 * src/test/etc config, and waits until batch_log accounts for all five before stopping it. It then
 * checks where each row went. DK rows are expected in MO_HIS with ERR_CODE 0 from node1, and FAIL
 * rows with ERR_CODE -5 from nodefail, each with its own MT message.
 */
package com.jalrolix.smsfw.process;

import static com.jalrolix.smsfw.TestDb.count;
import static org.junit.Assert.assertEquals;

import com.jalrolix.smsfw.TestDb;

import org.junit.Test;

import utils.Config;

public class ScanProcessManagerTest {

    @Test
    public void processesMoQueueAndErrorPath() throws Exception {
        Config.configDir = "src/test/etc";
        TestDb.createSchema("smsfw");
        for (long id = 1; id <= 5; id++) {
            // Ids 1 to 3 get DK and ids 4 and 5 get FAIL, which gives the counts of 3 and 2 below.
            TestDb.insertMo("smsfw", id, id <= 3 ? "DK" : "FAIL");
        }
        ScanProcessManager manager = ScanProcessManager.getInstance();
        manager.start();
        long deadline = System.currentTimeMillis() + 30000;
        // Polls every 200 ms for up to 30 s; if the deadline passes first, the asserts run on
        // whatever was processed by then.
        while (count("smsfw", "select nvl(sum(BATCH_SIZE),0) from batch_log") < 5
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        manager.stop();

        // Both successful and failed rows must be gone from MO.
        assertEquals(0, count("smsfw", "select count(*) from MO"));
        assertEquals(3, count("smsfw", "select count(*) from MO_HIS where ERR_CODE=? and NODE_NAME=? and CLUSTER_NAME=?",
                "0", "node1", "cluster1"));
        assertEquals(3, count("smsfw", "select count(*) from MT where MESSAGE=?", "Tester01 is testting ..........jo jo"));
        assertEquals(3, count("smsfw", "select sum(BATCH_SIZE) from batch_log where NODE_NAME=?", "node1"));
        assertEquals(2, count("smsfw", "select count(*) from MO_HIS where ERR_CODE=? and NODE_NAME=? and COMMAND=?",
                "-5", "nodefail", "FAIL"));
        assertEquals(2, count("smsfw", "select count(*) from MT where MESSAGE=?", "Thao tac that bai!"));
        assertEquals(2, count("smsfw", "select sum(BATCH_SIZE) from batch_log where NODE_NAME=?", "nodefail"));
    }
}
