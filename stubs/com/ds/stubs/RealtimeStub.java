/*
 * Stand-in for the realtime dialogue service (WebSocket, JSON text events). No speech model is
 * rebuilt: every 25 microphone frames (0.5 s) make a turn whose transcript reports what was heard
 * (its length and loudness), whose text answers it, and whose audio is the heard audio played back
 * as 24 kHz little-endian float32.
 */
package com.ds.stubs;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

class RealtimeStub extends WebSocketServer {
    static final String PATH = "/api/v3/duplex/realtime/dialogue";
    private static final int FRAMES_PER_TURN = 25;
    private final CountDownLatch up = new CountDownLatch(1);

    private RealtimeStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    static void startOn(int port) throws Exception {
        RealtimeStub s = new RealtimeStub(port);
        s.start();
        if (!s.up.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("realtime stand-in did not start");
    }

    /** Heard audio of one connection and its frame count. */
    private static class Turn {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int frames;
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                                                                        ClientHandshake req) throws InvalidDataException {
        if (!req.getResourceDescriptor().startsWith(PATH))
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no such path");
        if (req.getFieldValue("X-Api-Key").trim().isEmpty())
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "missing X-Api-Key");
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, req);
    }

    @Override public void onStart() { up.countDown(); }
    @Override public void onOpen(WebSocket conn, ClientHandshake h) { conn.setAttachment(new Turn()); }
    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
    @Override public void onError(WebSocket conn, Exception e) { }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JSONObject ev = new JSONObject(text);
            String type = ev.optString("type");
            if ("session.create".equals(type)) {
                JSONObject audio = ev.getJSONObject("session").getJSONObject("audio");
                conn.send(new JSONObject().put("type", "session.created").put("session", new JSONObject()
                        .put("id", "sess_" + Integer.toHexString(conn.hashCode()))
                        .put("audio", audio)
                        .put("voice", audio.getJSONObject("output").optString("voice"))).toString());
            } else if ("input_audio_buffer.append".equals(type)) {
                Turn t = conn.getAttachment();
                byte[] frame = Base64.getMimeDecoder().decode(ev.getString("audio"));
                t.pcm.write(frame, 0, frame.length);
                if (++t.frames % FRAMES_PER_TURN == 0) {
                    byte[] heard = t.pcm.toByteArray();
                    t.pcm.reset();
                    turn(conn, heard);
                }
            } else {
                conn.send(new JSONObject().put("type", "error").put("message", "unknown event type: " + type).toString());
            }
        } catch (Exception e) {
            conn.send("{\"type\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    private static void turn(WebSocket conn, byte[] pcm16) throws Exception {
        int n = pcm16.length / 2;
        short[] in = new short[n];
        ByteBuffer.wrap(pcm16).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(in);
        double sum = 0;
        for (short s : in) sum += (double) s * s;
        int loud = (int) Math.round(100 * Math.sqrt(sum / Math.max(1, n)) / 32768);
        double secs = n / 16000.0;
        conn.send(new JSONObject().put("type", "conversation.item.input_audio_transcription.started").toString());
        conn.send(new JSONObject().put("type", "conversation.item.input_audio_transcription.completed")
                .put("transcript", String.format("（%.1f 秒的声音，音量 %d）", secs, loud)).toString());
        String reply = String.format("我听到你 %.1f 秒的声音，%s", secs, loud > 0 ? "音量 " + loud + "。" : "好安静呀。");
        for (int i = 0; i < reply.length(); i += 6)
            conn.send(new JSONObject().put("type", "response.output_text.delta")
                    .put("delta", reply.substring(i, Math.min(reply.length(), i + 6))).toString());
        // 16 kHz → 24 kHz by linear interpolation, as float32 in -1..1
        int m = n * 3 / 2;
        ByteBuffer out = ByteBuffer.allocate(m * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < m; i++) {
            double x = i * 2 / 3.0;
            int a = Math.min((int) x, n - 1), b = Math.min(a + 1, n - 1);
            out.putFloat((float) ((in[a] + (in[b] - in[a]) * (x - (int) x)) / 32768.0));
        }
        conn.send(new JSONObject().put("type", "response.output_audio.delta")
                .put("delta", Base64.getEncoder().encodeToString(out.array())).toString());
        conn.send(new JSONObject().put("type", "response.done").toString());
    }
}
