package org.pelnotra.core.web;

import com.alibaba.fastjson2.JSONObject;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A browser page's side of the service: connects to ws://127.0.0.1:8997 with its page's Origin and
 * reads the replies in order.
 */
public class TestClient extends WebSocketClient {

    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    TestClient(String origin) {
        super(URI.create("ws://127.0.0.1:8997"), Map.of("Origin", origin));
    }

    /**
     * Retries for up to 30 s while the service starts; the welcome stays the first reply.
     */
    public static TestClient open() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            TestClient client = new TestClient("http://localhost:8080");
            if (client.connectBlocking(2, TimeUnit.SECONDS)) {
                return client;
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("nothing answers on port 8997");
    }

    public String next() throws InterruptedException {
        return replies.poll(30, TimeUnit.SECONDS);
    }

    public JSONObject call(String request) throws InterruptedException {
        send(request);
        return JSONObject.parse(next());
    }

    @Override
    public void onMessage(String message) {
        replies.add(message);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
