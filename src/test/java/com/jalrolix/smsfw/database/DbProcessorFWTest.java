/*
 * Tests a db processor against the unitdb database: deleting MO rows by id on timeout, writing MT
 * rows only for records that carry a message, and logging call times at a level taken from the
 * logger_db thresholds. setUp runs once for the class. It loads the settings and builds the
 * schema, attaches an appender that collects every log event into a list, and then creates the
 * single processor that all the tests share.
 */
package com.jalrolix.smsfw.database;

import static com.jalrolix.smsfw.TestDb.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalrolix.cluster.agent.integration.Record;
import com.jalrolix.smsfw.TestDb;
import com.jalrolix.smsfw.manager.AppManager;
import com.jalrolix.smsfw.utils.MoRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

import utils.Config;

public class DbProcessorFWTest {

    private static final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
    private static DbProcessorFW fw;

    @BeforeClass
    public static void setUp() throws Exception {
        // Set before loadConfig, which reads app.cfg from this dir.
        Config.configDir = "src/test/etc";
        AppManager.loadConfig();
        TestDb.createSchema("unitdb");
        Logger logger = Logger.getLogger("unitdb");
        // Collects the events of the logger handed to the processor, so tests can read their
        // levels and messages; the list is static and shared by every test.
        logger.addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                events.add(event);
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        fw = new DbProcessorFW("unitdb", logger);
    }

    @Test
    public void processTimeoutRecordDeletesListedMoRows() throws Exception {
        // The ids 11 to 13 are used by no other test here, so the range count below sees only
        // these rows.
        for (long id = 11; id <= 13; id++) {
            TestDb.insertMo("unitdb", id, "DK");
        }
        fw.processTimeoutRecord(Arrays.asList("11", "13"));
        // Of the three rows, 11 and 13 are deleted, leaving one, and the next check shows it is
        // 12.
        assertEquals(1, count("unitdb", "select count(*) from MO where MO_ID between 11 and 13"));
        assertEquals(1, count("unitdb", "select count(*) from MO where MO_ID=12"));
    }

    @Test
    public void insertQueueOutputSkipsRecordWithoutMessage() throws Exception {
        MoRecord answered = new MoRecord();
        answered.setId(21);
        answered.setMessage("answer");
        MoRecord silent = new MoRecord();
        silent.setId(22);
        // Record 22 has no message, so only record 21 is expected in MT, with its id in MO_HIS_ID.
        assertNotNull(fw.insertQueueOutput(Arrays.<Record>asList(answered, silent)));
        assertEquals(1, count("unitdb", "select count(*) from MT where MO_HIS_ID=? and MESSAGE=?", 21, "answer"));
        assertEquals(0, count("unitdb", "select count(*) from MT where MO_HIS_ID=?", 22));
    }

    @Test
    public void slowCallIsWarnedWithItsTimeLevel() {
        // These checks pin the test config's levels: 999 ms is SLOW_DB and 1000 ms VERY_SLOW_DB,
        // so the call started 1500 ms back is expected to be labelled VERY_SLOW_DB.
        assertEquals("SLOW_DB", AppManager.getTimeLevelDb(999));
        assertEquals("VERY_SLOW_DB", AppManager.getTimeLevelDb(1000));
        // Cleared so that events 0 and 1 are the two logTime calls below: the fast one at info and
        // the slow one at warn.
        events.clear();
        fw.logTime("fast call", System.currentTimeMillis());
        fw.logTime("slow call", System.currentTimeMillis() - 1500);
        assertEquals(Level.INFO, events.get(0).getLevel());
        assertEquals(Level.WARN, events.get(1).getLevel());
        assertTrue(events.get(1).getRenderedMessage().contains("VERY_SLOW_DB: slow call"));
    }
}
