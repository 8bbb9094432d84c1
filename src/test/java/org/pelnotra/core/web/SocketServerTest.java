/*
 * Starts saned's socket and the WebSocket service in this JVM, then drives the service with JSON
 * requests made of a function code and optional params, checking each reply's code, msg and data.
 * One client is opened for all tests, and its first message is kept as the welcome.
 * OrderAnnotation runs the single @Order(1) test first, before the shared client has selected or
 * scanned anything. The unannotated tests run after it, and that test's final check expects the
 * shared client's scan to fail once the other client has disconnected.
 */
package org.pelnotra.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.codec.Base64;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.pelnotra.core.sane.utils.SaneSessionUtils;
import org.pelnotra.core.utils.CommandUtils;

/**
 * The service as the windows start it, against saned with the test backend (devices test:0 and
 * test:1). One client is shared, since every client's disconnect releases the shared SANE state.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SocketServerTest {

    private static TestClient client;

    /**
     * The welcome arrives as soon as the client connects, so it is read once here; otherwise the
     * first call would read it instead of its own reply.
     */
    private static String welcome;

    @BeforeAll
    static void start() throws InterruptedException {
        // Called before the service starts; SocketFactory.start must report true, or no test runs.
        CommandUtils.initSanedSocket();
        assertTrue(SocketFactory.start());
        client = TestClient.open();
        welcome = client.next();
    }

    @AfterAll
    static void stop() throws InterruptedException {
        // The client is closed before the service stops, so its disconnect is handled by a running
        // server.
        client.closeBlocking();
        SocketFactory.stop();
    }

    @Test
    void welcomesAndAnswersBadAndNoOpRequests() throws InterruptedException {
        assertEquals("Welcome to the scan-server!", welcome);
        // Text that is not JSON still gets a JSON reply, with code 500 and a fixed msg.
        JSONObject notJson = client.call("scan please");
        assertEquals(500, notJson.getIntValue("code"));
        assertEquals("Illegal parameters, not of json type", notJson.getString("msg"));
        // 001002 without params fails with code 500.
        assertEquals(500, client.call("{\"function\":\"001002\"}").getIntValue("code"));
        // Each of these codes, sent without params, must answer 200. The code is passed as the
        // assertion message so that a failure names it.
        for (String function : new String[]{"001004", "001007", "001012", "001013", "001015", "001016", "009999"}) {
            assertEquals(200, client.call("{\"function\":\"" + function + "\"}").getIntValue("code"), function);
        }
    }

    @Test
    void refusesPagesFromOtherHostsAndTheNetwork() throws InterruptedException {
        // The server is bound to a loopback address, so only the local machine can reach it.
        assertTrue(SocketFactory.getSocketServer().getAddress().getAddress().isLoopbackAddress());
        // A page origin that is not among the configured origins must have its handshake refused
        // within 5 s.
        assertFalse(new TestClient("http://pages.example").connectBlocking(5, TimeUnit.SECONDS));
    }

    @Test
    void listsSelectsAndDescribesScanners() throws InterruptedException {
        // data is the array of device names, which must include both test devices.
        JSONArray names = client.call("{\"function\":\"001001\"}").getJSONArray("data");
        assertTrue(names.containsAll(List.of("test:0", "test:1")), names.toString());
        // Selection takes scannerId, while the option listing below takes name.
        assertEquals(200, client.call("{\"function\":\"001002\",\"params\":{\"scannerId\":\"test:1\"}}").getIntValue("code"));
        JSONObject options = client.call("{\"function\":\"001003\",\"params\":{\"name\":\"test:1\"}}");
        String optionNames = options.getJSONArray("data").stream().map(o -> ((JSONObject) o).getString("name")).toList().toString();
        assertTrue(optionNames.contains("mode") && optionNames.contains("resolution"), optionNames);
        // An unknown device name gets code 500 and the generic msg 调用失败.
        JSONObject unknown = client.call("{\"function\":\"001003\",\"params\":{\"name\":\"no-such-scanner\"}}");
        assertEquals(500, unknown.getIntValue("code"));
        assertEquals("调用失败", unknown.getString("msg"));
    }

    @Test
    void scansAfterListingOptions() throws Exception {
        // Selects the device and lists its options first; neither reply is checked.
        client.call("{\"function\":\"001002\",\"params\":{\"scannerId\":\"test:0\"}}");
        client.call("{\"function\":\"001003\",\"params\":{\"name\":\"test:0\"}}");
        // Scanning with empty params returns data as a one-element array of a map from file name
        // to Base64 image.
        JSONArray data = client.call("{\"function\":\"001008\",\"params\":{}}").getJSONArray("data");
        assertNotNull(data, "no image in the reply");
        assertEquals(1, data.size());
        Map.Entry<String, Object> file = data.getJSONObject(0).entrySet().iterator().next();
        assertTrue(file.getKey().endsWith(".png"), file.getKey());
        // Decodes the Base64 value and checks that it is a real image larger than 1×1.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.decode((String) file.getValue())));
        assertTrue(image.getWidth() > 1 && image.getHeight() > 1);
    }

    @Test
    @Order(1)
    void disconnectAfterScanReleasesDeviceAndSession() throws Exception {
        TestClient other = TestClient.open();
        // Reads and discards this client's welcome, so that call reads the reply to its own
        // request.
        other.next();
        other.call("{\"function\":\"001002\",\"params\":{\"scannerId\":\"test:0\"}}");
        assertNotNull(other.call("{\"function\":\"001008\",\"params\":{}}").getJSONArray("data"));
        other.closeBlocking();
        // Polls up to 50 times at 100 ms for the shared device to be cleared after the disconnect.
        for (int i = 0; i < 50 && SaneSessionUtils.getDevice() != null; i++) {
            Thread.sleep(100);
        }
        assertNull(SaneSessionUtils.getDevice());
        // The session is closed right after the device.
        Thread.sleep(500);
        // The shared client's scan now fails with 500, while listing devices still answers 200.
        assertEquals(500, client.call("{\"function\":\"001008\",\"params\":{}}").getIntValue("code"));
        assertEquals(200, client.call("{\"function\":\"001001\"}").getIntValue("code"));
    }
}
