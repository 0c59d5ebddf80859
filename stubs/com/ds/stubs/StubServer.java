/*
 * Stand-in for the outside services the app calls, run on this machine: the chat-completion
 * service (ChatStub), the speech-synthesis service (SpeechStub), the clock host that NetTime reads,
 * the pack site (PackStub) over HTTP on 127.0.0.1:18787, and the realtime dialogue service
 * (RealtimeStub) over WebSocket on 127.0.0.1:18788. The app reaches them through the dspet.*
 * system properties. Tests call start(); `main` runs it by itself.
 */
package com.ds.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StubServer {
    public static final int HTTP_PORT = 18787, WS_PORT = 18788;

    private static boolean started;

    /** Starts both servers once; a port already taken is taken to be this server, running. */
    public static synchronized void start() throws Exception {
        if (started) return;
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
            ChatStub.register(http);
            SpeechStub.register(http);
            PackStub.register(http);
            route(http, "/", ex -> {
                // The clock: NetTime sends HEAD / and reads the Date header.
                ex.getResponseHeaders().set("Date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
                ex.sendResponseHeaders("/".equals(ex.getRequestURI().getPath()) ? 200 : 404, -1);
            });
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            RealtimeStub.startOn(WS_PORT);
        } catch (BindException e) {
            // already up, in this process or another
        }
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-ins up: http://127.0.0.1:" + HTTP_PORT + "  ws://127.0.0.1:" + WS_PORT);
    }

    // ---- helpers shared by the stand-ins ----

    interface Handler { void handle(HttpExchange ex) throws Exception; }

    /** Serves path with h; an exception in h answers 500 with its message. */
    static void route(HttpServer s, String path, Handler h) {
        s.createContext(path, ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
    }

    static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    static void json(HttpExchange ex, int code, Object o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The key a request carries in the named header (minus prefix), or null after answering 401. */
    static String key(HttpExchange ex, String header, String prefix) throws Exception {
        String v = ex.getRequestHeaders().getFirst(header);
        String k = v != null && v.startsWith(prefix) ? v.substring(prefix.length()).trim() : "";
        if (k.length() > 8) return k;
        json(ex, 401, new JSONObject().put("error", new JSONObject()
                .put("message", k.isEmpty() ? "Missing API key" : "Authentication Fails, the API key is invalid")
                .put("type", "authentication_error")));
        return null;
    }
}
