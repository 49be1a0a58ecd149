/*
 * Tests the SMS web-service pool against two endpoints. The first is a port that was opened and
 * closed again, so nothing listens there. The second is a local gateway server that writes each
 * message it gets into a buffer. The config is written to a temporary dir before SmsWsManager is
 * first built, so the manager reads these two [SMSWS] sections in this order. The tests cover
 * failover, round-robin choice that skips locked endpoints, and a checker that unlocks an endpoint
 * after sending the test message.
 */
package com.jalrolix.smsfw.smsws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sendmt.SmsGatewayServer;
import utils.Config;

public class SmsWsManagerTest {

    @ClassRule
    public static TemporaryFolder configDir = new TemporaryFolder();
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static HttpServer gateway;

    @BeforeClass
    public static void setUp() throws Exception {
        int closedPort;
        // Port 0 lets the system pick a free port, and closing the socket at once leaves a port
        // that refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The gateway listens on a free port and expects user smsfw with password secret;
        // received() decodes the buffer as UTF-8, matching this stream.
        gateway = SmsGatewayServer.start(0, "smsfw", "secret", new PrintStream(received, true, "UTF-8"));
        String cfg = "MSISDN_TEST=84900000000\nMESSAGE_TEST=checker test\nCHANNEL_TEST=154\nPERIOD_CHECK=200\n"
                + "[SMSWS]\nURL=http://localhost:" + closedPort + "/\nUSERNAME=smsfw\nPASSWORD=\n"
                + "[SMSWS]\nURL=http://localhost:" + gateway.getAddress().getPort() + "/\nUSERNAME=smsfw\nPASSWORD=secret\n";
        File file = new File(configDir.getRoot(), "smsgateway.cfg");
        Files.write(file.toPath(), cfg.getBytes(StandardCharsets.UTF_8));
        Config.configDir = configDir.getRoot().getPath();
        // Builds the manager now, so it reads the file written above before any test runs.
        SmsWsManager.getInstance();
    }

    @AfterClass
    public static void tearDown() {
        gateway.stop(0);
    }

    private static String received() {
        return new String(received.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void sendFailsOverFromDeadEndpointAndKeepsUnicode() {
        SmsWs dead = SmsWsManager.getWebservice();
        // The round-robin may hand out either endpoint first, so one more call is made when the
        // first is not id 0, taken to be the first section, the closed port.
        if (dead.getId() != 0) {
            dead = SmsWsManager.getWebservice();
        }
        // 0 is expected even from the dead endpoint, since the send goes on to the live one, and
        // the dead endpoint is left locked with status 1.
        assertEquals(0, dead.sendSmsAll("hello", "84901234567", "154"));
        assertEquals(1, dead.getStatus());
        assertEquals(0, SmsWsManager.getWebservice().sendSmsUnicode("Xin chào Việt Nam", "84901234567", "154"));
        assertTrue(received().contains("to=84901234567 from=154 service=warning type=0 text=hello"));
        assertTrue(received().contains("type=1 text=Xin chào Việt Nam"));
        // Unlocks the dead endpoint so the other test starts with both at status 0.
        dead.setStatus(0);
    }

    @Test
    public void roundRobinSkipsLockedEndpointsAndCheckerUnlocks() throws Exception {
        SmsWs a = SmsWsManager.getWebservice();
        SmsWs b = SmsWsManager.getWebservice();
        assertNotSame(a, b);
        a.setStatus(1);
        // With a locked, both calls must return b.
        assertSame(b, SmsWsManager.getWebservice());
        assertSame(b, SmsWsManager.getWebservice());
        b.setStatus(1);
        // With both endpoints locked, this call is expected to unlock both.
        SmsWsManager.getWebservice();
        assertEquals(0, a.getStatus());
        assertEquals(0, b.getStatus());

        SmsWs live = a.getId() == 1 ? a : b;
        live.setStatus(1);
        live.startChecker();
        // Waits up to 50 × 100 ms for the checker to send the test message and reset the status to
        // 0.
        for (int i = 0; i < 50 && live.getStatus() != 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, live.getStatus());
        assertTrue(received().contains("text=checker test"));
    }
}
