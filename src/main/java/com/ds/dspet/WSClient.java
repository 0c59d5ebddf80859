package com.ds.dspet;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 文本 WebSocket 客户端：连 wss://host+path（host 自带协议头时照用），Key 放在 X-Api-Key 头里。
 * 回调都在 socket 线程上。
 */
public class WSClient {

    public interface Listener {
        void onOpen();
        void onMessage(String text);
        void onError(Throwable e);
        void onClose(int code, String reason);
    }

    private final WebSocketClient client;

    public WSClient(String host, String path, String key, final Listener l) {
        String base = host.contains("://") ? host : "wss://" + host;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Api-Key", key);
        client = new WebSocketClient(URI.create(base + path), headers) {
            @Override public void onOpen(ServerHandshake h) { l.onOpen(); }
            @Override public void onMessage(String text) { l.onMessage(text); }
            @Override public void onError(Exception e) { l.onError(e); }
            @Override public void onClose(int code, String reason, boolean remote) { l.onClose(code, reason); }
        };
    }

    public void connect() { client.connect(); }

    public void send(String text) { client.send(text); }

    public void close() { client.close(); }
}
