/*
 * Runs a two-way voice session over a WebSocket. start() opens the socket, the open callback sends
 * session.create, and the session.created reply starts a microphone thread and a playback thread.
 * The microphone thread sends 20 ms frames of 16 kHz mono PCM16 as base64
 * input_audio_buffer.append events, and sends silence instead while micMuted is set. handleEvent
 * parses incoming events on the socket thread: audio deltas are queued for the playback thread,
 * transcript and text deltas are posted to the Callback, and state changes go through setState.
 * The running flag gates both worker loops, and stop() or a socket close tears down the socket,
 * recorder and track.
 */
package com.ds.dspet;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 豆包端到端实时语音客户端（模型 1.2.6.1），WebSocket 上走 JSON 文本事件。
 *
 * 协议层(文本)：
 *  - 上行：{type:input_audio_buffer.append, event_id, audio:<base64 PCM16@16k 20ms>}
 *  - 下行：{type:response.output_audio.delta, delta:<base64 音频>}，按小端 float32@24k 播放
 *  - session.create 带 extension.extra.enable_proactive_speak=true
 */
public class RealtimeVoice {

    /**
     * All three methods run on the main thread through the ui Handler, never directly on the
     * socket or worker threads.
     */
    public interface Callback {
        void onState(int state, String msg);
        void onUserText(String text);
        void onAiText(String text);
    }

    /**
     * SPEAKING is entered on the first audio delta of a reply. It returns to LISTENING on
     * response.done with an empty queue, or when the playback thread finds the queue drained.
     */
    public static final int STATE_IDLE = 0, STATE_CONNECTING = 1, STATE_LISTENING = 2,
            STATE_SPEAKING = 3, STATE_ERROR = 4;

    /**
     * The host can be overridden with the dspet.rt_host system property, which is read once at
     * class load.
     */
    private static final String HOST = System.getProperty("dspet.rt_host", "openspeech.bytedance.com");
    private static final String PATH = "/api/v3/duplex/realtime/dialogue";
    private static final String MODEL = "1.2.6.1";
    private static final int IN_RATE = 16000;
    private static final int OUT_RATE = 24000;
    /**
     * 16000 samples/s × 2 bytes × 0.020 s gives 640 bytes per frame.
     */
    private static final int FRAME_BYTES = 640; // 20ms @ 16kHz mono16

    private final Context ctx;
    private final Callback cb;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private volatile boolean running = false;
    /** Counts start() calls, so a socket can tell whether its session is still the current one. */
    private volatile int startCount = 0;
    /**
     * Replaced on each start() and set to null by stopInternal(), so senders check it for null
     * before every send.
     */
    private WSClient ws;
    private AudioRecord rec;
    private AudioTrack track;
    private Thread recThread, playThread;
    private AcousticEchoCanceler aec;
    /**
     * Unbounded queue of decoded downlink chunks. handleEvent offers them and the playback thread
     * polls them, so clearing it drops audio not yet written to the track.
     */
    private final LinkedBlockingQueue<byte[]> playQueue = new LinkedBlockingQueue<byte[]>();
    private int state = STATE_IDLE;
    private int dltCnt = 0, evCnt = 0, micCnt = 0;
    // 扬声器播报期间上行改发静音帧
    private volatile boolean micMuted = false;

    public RealtimeVoice(Context ctx, Callback cb) {
        this.ctx = ctx;
        this.cb = cb;
    }

    public boolean isRunning() { return running; }
    public int getState() { return state; }

    /**
     * state changes at once on the calling thread, but onState is delivered later on the main
     * thread, so getState() can run ahead of the last callback.
     */
    private void setState(final int st, final String msg) {
        state = st;
        if (cb != null) ui.post(new Runnable() { public void run() { cb.onState(st, msg); } });
    }

    public void start() {
        // A second start while a session is running is ignored.
        if (running) return;
        String key = Prefs.getVolcKey(ctx);
        // Without a key no socket is opened and running stays false, so a later stop() does
        // nothing.
        if (key == null || key.trim().length() == 0) {
            setState(STATE_ERROR, "没有火山 Key"); return;
        }
        running = true;
        final int sid = ++startCount;
        setState(STATE_CONNECTING, "连接中…");
        ws = new WSClient(HOST, PATH, key.trim(), new WSClient.Listener() {
            // The session is configured only after the socket opens. The audio threads wait until
            // the server confirms with session.created.
            public void onOpen() { sendSessionCreate(); }
            public void onMessage(String t) { handleEvent(t); }
            public void onError(Throwable e) {
                // An error only reports. It does not stop the mic or playback threads by itself.
                setState(STATE_ERROR, String.valueOf(e.getMessage()));
            }
            // A close while still running is reported as an error before cleanup. After stop() has
            // cleared running, the close is silent, and an earlier session's late close is ignored.
            public void onClose(int c, String r) {
                if (sid != startCount) return;
                if (running) setState(STATE_ERROR, "连接断开");
                stopInternal();
            }
        });
        ws.connect();
    }

    public void stop() {
        if (!running) return;
        // Clearing running ends both worker loops at their next check: the mic thread after its
        // current read, and the playback thread within its 200 ms poll.
        running = false;
        setState(STATE_IDLE, "已停止");
        stopInternal();
    }

    /**
     * Shared teardown for stop() and for a socket close. It clears running itself because the
     * close path reaches it while the session is still running.
     */
    private void stopInternal() {
        running = false;
        // 收尾：把暂存的 AI 文字最后推给 UI（节流可能让最后一段还没上屏）
        try {
            final String tail;
            // The buffer is copied and emptied under its lock because the socket thread may still
            // be appending to it. The next session starts with no text.
            synchronized (aiTextBuf) { tail = aiTextBuf.toString(); aiTextBuf.setLength(0); }
            if (cb != null && tail.length() > 0)
                ui.post(new Runnable() { public void run() { cb.onAiText(tail); } });
        } catch (Throwable ignored) { }
        // Errors from close are swallowed so that the recorder and track are still released.
        try { if (ws != null) ws.close(); } catch (Throwable ignored) { }
        ws = null;
        // Threads are not joined; each exits on its own once running is false.
        stopMic();
        stopPlay();
    }

    // ---------------- 会话 ----------------
    private void sendSessionCreate() {
        // A JSON failure in the main block reports STATE_ERROR and sends nothing. A failure while
        // adding the dialog extension only drops that part.
        try {
            JSONObject input = new JSONObject().put("format",
                    new JSONObject().put("type", "pcm").put("sample_rate", IN_RATE));
            JSONObject output = new JSONObject()
                    .put("format", new JSONObject().put("type", "pcm").put("sample_rate", OUT_RATE))
                    .put("voice", Prefs.getRtVoice(ctx))
                    .put("speed", 0).put("loudness", 0);
            JSONObject audio = new JSONObject().put("input", input).put("output", output);
            JSONObject session = new JSONObject()
                    .put("model", MODEL)
                    .put("instructions", buildInstructions())
                    .put("audio", audio)
                    .put("tools", new JSONArray());
            // 允许 AI 主动说话
            JSONObject extra = new JSONObject().put("enable_proactive_speak", true);
            JSONObject extension = new JSONObject().put("extra", extra);
            // 联网搜索与音乐（可选字段，失败不影响会话）
            try {
                JSONObject dx = new JSONObject();
                dx.put("enable_volc_websearch", true);
                dx.put("volc_websearch_type", "web_2.0");
                dx.put("enable_music", true);
                extension.put("dialog", new JSONObject().put("extra", dx));
            } catch (Throwable ignored) { }
            JSONObject create = new JSONObject()
                    .put("type", "session.create")
                    .put("session", session)
                    .put("extension", extension);
            // ws can already be null if the session was stopped before the socket opened, and then
            // nothing is sent.
            if (ws != null) ws.send(create.toString());
        } catch (Throwable e) {
            setState(STATE_ERROR, "构造会话失败");
        }
    }

    private String buildInstructions() {
        String base;
        // If the shared persona prompt throws or is empty, a fixed default persona is used. The
        // singing rule is appended in both cases.
        try { base = ChatSession.systemPrompt(ctx); } catch (Throwable e) { base = null; }
        if (base == null || base.length() == 0) base = "你是用户手机桌面上的小宠物，说话口语化、简短、可爱。";
        // 实时语音和文本模式共用人格，额外追加一条「唱歌不插话」规则
        return base + "\n"
                + "【唱歌时特别规则】用户让你唱歌时，请一口气把整首歌唱完；唱歌过程中不要插入任何说话、感叹、解释或性格化的台词。想说的话等唱完再说。";
    }

    // ---------------- 事件 ----------------
    private void handleEvent(String text) {
        // Malformed JSON or any exception inside a branch is swallowed, so a bad event is dropped
        // without affecting the session.
        try {
            JSONObject ev = new JSONObject(text);
            String type = ev.optString("type", "");
            // Both event types start the mic and playback. startMic and startPlay return early
            // when their thread already exists, so a later session.updated does not create
            // duplicates.
            if ("session.created".equals(type) || "session.updated".equals(type)) {
                try {
                    // 读取服务端回传的 audio 格式（目前不使用，仍按固定参数编解码）
                    JSONObject sess = ev.optJSONObject("session");
                    if (sess != null) {
                        JSONObject aSess = sess.optJSONObject("audio");
                        if (aSess != null) {
                            JSONObject os = (aSess.optJSONObject("output") != null)
                                    ? aSess.optJSONObject("output").optJSONObject("format") : null;
                            JSONObject is = (aSess.optJSONObject("input") != null)
                                    ? aSess.optJSONObject("input").optJSONObject("format") : null;
                        }
                    }
                } catch (Throwable ignored) { }
                setState(STATE_LISTENING, "在听了");
                startMic();
                startPlay();
            } else if ("conversation.item.input_audio_transcription.started".equals(type)) {
                // 用户开口（VAD 触发）：仅在没有待播音频且不在说话状态时，清掉旧 AI 文字并切到聆听
                if (playQueue.isEmpty() && state != STATE_SPEAKING) {
                    synchronized (aiTextBuf) { aiTextBuf.setLength(0); }
                    // Resetting lastAiPush lets the first text delta of the next reply be pushed
                    // immediately.
                    lastAiPush = 0;
                    interruptPlayback();
                    setState(STATE_LISTENING, "在听你说…");
                }
            } else if ("conversation.item.input_audio_transcription.completed".equals(type)
                    || "conversation.item.input_audio_transcription.delta".equals(type)) {
                // Partial and final transcripts both go to onUserText, each taken from its own
                // transcript field.
                final String t = ev.optString("transcript", "");
                if (t.length() > 0 && cb != null)
                    ui.post(new Runnable() { public void run() { cb.onUserText(t); } });
            } else if ("response.output_audio.delta".equals(type)) {
                // 扬声器开播即让上行改发静音帧，response.done 再恢复
                micMuted = true;
                // The payload is read from delta, with audio used when delta is absent.
                String b64 = ev.optString("delta", ev.optString("audio", ""));
                if (b64.length() > 0) {
                    byte[] pcm = Base64.decode(b64, Base64.DEFAULT);
                    if (pcm != null && pcm.length > 0) playQueue.offer(pcm);
                    // Only the first non-empty chunk of a reply changes the state; later chunks
                    // find STATE_SPEAKING already set.
                    if (state != STATE_SPEAKING) setState(STATE_SPEAKING, "在说话…");
                }
            } else if ("response.output_text.delta".equals(type)
                    || "response.output_audio_transcript.delta".equals(type)
                    || "response.audio_transcript.delta".equals(type)
                    || "response.output_text.done".equals(type)) {
                // AI 文字分片累积到缓冲，作为字幕推给 UI
                String d = ev.optString("delta", "");
                if (d.length() > 0) {
                    synchronized (aiTextBuf) { aiTextBuf.append(d); }
                    // 节流：最多每 120ms 推一次全文
                    long nowAi = System.currentTimeMillis();
                    // The whole accumulated text is pushed, not just this delta. Example: after a
                    // push at 1000 ms, a delta at 1050 is only buffered (gap 50), and a delta at
                    // 1130 pushes the text of both (gap 130 > 120).
                    if (nowAi - lastAiPush > 120) {
                        lastAiPush = nowAi;
                        final String full;
                        synchronized (aiTextBuf) { full = aiTextBuf.toString(); }
                        if (cb != null && full.length() > 0)
                            ui.post(new Runnable() { public void run() { cb.onAiText(full); } });
                    }
                }
            } else if ("response.done".equals(type)) {
                micMuted = false; // 播报结束，恢复麦克风上行
                if (playQueue.isEmpty()) setState(STATE_LISTENING, "在听了"); // 队列还有余则由 playThread 播完后切换
            } else if ("error".equals(type) || "session.closed".equals(type)) {
                // message is preferred, then error, then the event type itself. The session is not
                // closed here.
                setState(STATE_ERROR, ev.optString("message", ev.optString("error", type)));
            }
        } catch (Throwable ignored) { }
    }

    // 累积的 AI 文字
    private final StringBuilder aiTextBuf = new StringBuilder();
    // 上次推送 AI 文字的时间，用于节流
    private long lastAiPush = 0;

    // ---------------- 录音 → 上行 ----------------
    private void startMic() {
        // A non-null recThread means the mic is already running. stopMic clears it so the next
        // session can start again.
        if (recThread != null) return;
        try {
            int minBuf = AudioRecord.getMinBufferSize(IN_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // 录音缓冲至少 5120 字节
            int bufSize = Math.max(minBuf, 5120);
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, IN_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                // Only the state is reported; the socket stays open and playback still starts.
                setState(STATE_ERROR, "麦克风打不开（可能被占用）"); return;
            }
            rec.startRecording();
            // 回声抑制：设备支持就在录音会话上开启 AcousticEchoCanceler，不支持则不用
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    aec = AcousticEchoCanceler.create(rec.getAudioSessionId());
                    if (aec != null) aec.setEnabled(true);
                }
            } catch (Throwable ignored) { }
            // The thread keeps its own reference r, so it reads the same recorder even after
            // stopMic sets rec to null.
            final AudioRecord r = rec;
            recThread = new Thread(new Runnable() {
                public void run() {
                    byte[] buf = new byte[FRAME_BYTES];
                    long next = System.currentTimeMillis();
                    while (running) {
                        int n = r.read(buf, 0, buf.length);
                        // A zero or negative read waits 5 ms and retries without advancing the 20
                        // ms schedule.
                        if (n <= 0) { sleepMs(5); continue; }
                        // A short read is zero-padded into a new full-size buffer, which then
                        // replaces buf for later reads.
                        if (n < buf.length) { byte[] b2 = new byte[buf.length]; System.arraycopy(buf, 0, b2, 0, n); buf = b2; }
                        // 播报期间不上传麦克风声音，改送等长静音帧
                        String b64 = Base64.encodeToString(micMuted ? new byte[buf.length] : buf, Base64.NO_WRAP);
                        try {
                            JSONObject ap = new JSONObject();
                            ap.put("type", "input_audio_buffer.append");
                            // Each frame gets a fresh 32-character id: a random UUID with its four
                            // dashes removed.
                            ap.put("event_id", UUID.randomUUID().toString().replace("-", ""));
                            ap.put("audio", b64);
                            // Frames read while ws is null are dropped.
                            if (ws != null) ws.send(ap.toString());
                        } catch (Throwable ignored) { }
                        next += 20; // 20ms 节拍
                        long d = next - System.currentTimeMillis();
                        // next is an absolute schedule. If a send finishes 5 ms early, the loop
                        // sleeps 5 ms. Behind by up to 200 ms, it sends without sleeping to catch
                        // up. Beyond that, for example next=1000 at now=1230, the schedule
                        // restarts from now.
                        if (d > 0) sleepMs(d); else if (d < -200) next = System.currentTimeMillis();
                    }
                }
            }, "rt-mic");
            // As a daemon thread it does not keep the process alive.
            recThread.setDaemon(true);
            recThread.start();
        } catch (Throwable e) {
            setState(STATE_ERROR, "麦克风异常");
        }
    }

    private void stopMic() {
        // The canceler is released before the recorder it is attached to.
        try { if (aec != null) { aec.setEnabled(false); aec.release(); } } catch (Throwable ignored) { }
        aec = null;
        try { if (rec != null) rec.stop(); } catch (Throwable ignored) { }
        try { if (rec != null) rec.release(); } catch (Throwable ignored) { }
        rec = null;
        // Only the reference is dropped; the thread itself stops when it sees running false.
        recThread = null;
    }

    // ---------------- 播放 ← 下行 ----------------
    private void startPlay() {
        if (playThread != null) return;
        try {
            // 10240 bytes holds 2560 float samples, about 107 ms at 24 kHz.
            int minBuf = AudioTrack.getMinBufferSize(OUT_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // float32@24k 播放，缓冲至少 10240 字节
            track = new AudioTrack(AudioManager.STREAM_MUSIC, OUT_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT,
                    Math.max(minBuf, 10240), AudioTrack.MODE_STREAM);
            track.play();
            playThread = new Thread(new Runnable() {
                public void run() {
                    while (running) {
                        try {
                            // The 200 ms timeout lets the loop notice running turning false, and
                            // check for a drained queue, even when no audio arrives.
                            byte[] pcm = playQueue.poll(200, TimeUnit.MILLISECONDS);
                            if (pcm != null && track != null) {
                                // 下行字节按小端 float32 解读后写入
                                int nSamples = pcm.length / 4;
                                float[] f = new float[nSamples];
                                ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
                                        .asFloatBuffer().get(f);
                                // WRITE_BLOCKING makes this thread wait for room in the track, so
                                // bursts from the network pile up in the queue instead.
                                track.write(f, 0, f.length, AudioTrack.WRITE_BLOCKING);
                            } else if (pcm == null){
                                // Any 200 ms without a chunk while SPEAKING returns to LISTENING.
                                // This also covers a reply whose response.done arrived while audio
                                // was still queued.
                                if (state == STATE_SPEAKING && playQueue.isEmpty())
                                    setState(STATE_LISTENING, "在听了");
                            }
                        } catch (Throwable ignored) { }
                    }
                }
            }, "rt-play");
            playThread.setDaemon(true);
            playThread.start();
        } catch (Throwable e) { /* 无播放能力也不致命 */ }
    }

    /** 只清空待播队列，不停播放线程和 AudioTrack */
    private void interruptPlayback() {
        playQueue.clear();
    }

    private void stopPlay() {
        playQueue.clear();
        // pause then flush discards audio already written to the track before it is released.
        try { if (track != null) { track.pause(); track.flush(); track.release(); } } catch (Throwable ignored) { }
        track = null;
        playThread = null;
    }

    /**
     * Interrupts are swallowed, so only running turning false ends the loops that sleep here.
     */
    private static void sleepMs(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { } }
}
