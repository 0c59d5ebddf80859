/*
 * Runs RealtimeVoice sessions against the socket server started by TestSupport.stubs(). The
 * microphone is fed by a ShadowAudioRecord source, and the FloatTrack shadow counts playback. The
 * Callback records every state, message and transcript in thread-safe lists, because events arrive
 * from the session's own threads while the test thread polls with waitFor. played is static
 * because the shadow method runs without a test instance. up resets it and installs the tone
 * source; down removes the source so later tests do not hear it.
 */
package com.ds.dspet;

import static com.ds.dspet.TestSupport.byText;
import static com.ds.dspet.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioTrack;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** Realtime voice through RealtimeVoice and WSClient against the stand-in's socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealtimeTest.FloatTrack.class)
public class RealtimeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * onState appends to states and msgs together, so msgs.get(i) is the message for
     * states.get(i).
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<String> msgs = new CopyOnWriteArrayList<>(), user = new CopyOnWriteArrayList<>(),
            ai = new CopyOnWriteArrayList<>();
    private static final AtomicInteger played = new AtomicInteger();

    /** The track as Robolectric gives it, also taking the float samples RealtimeVoice writes. */
    @Implements(AudioTrack.class)
    public static class FloatTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_float(float[] data, int off, int size, int format, boolean blocking) {
            played.addAndGet(size);
            return size;
        }
    }
    private final RealtimeVoice.Callback cb = new RealtimeVoice.Callback() {
        public void onState(int state, String msg) { states.add(state); msgs.add(msg); }
        public void onUserText(String text) { user.add(text); }
        public void onAiText(String text) { ai.add(text); }
    };

    @Before
    public void up() throws Exception {
        TestSupport.stubs();
        // the microphone hears a steady tone
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                // i counts bytes and each sample takes two, so i % 64 < 32 gives 16 samples of
                // +3000 and then 16 of -3000: a square wave with a 32-sample period. The i + 1 <
                // size check skips an odd trailing byte.
                for (int i = 0; i + 1 < size; i += 2) {
                    short v = (short) (i % 64 < 32 ? 3000 : -3000);
                    // 16-bit little-endian: low byte first, then high byte.
                    b[off + i] = (byte) v;
                    b[off + i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
        played.set(0);
    }

    @After
    public void down() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void sessionListensSpeaksAndStops() throws Exception {
        Prefs.setVolcKey(app, "volc-key-123456");
        RealtimeVoice rv = new RealtimeVoice(app, cb);
        rv.start();
        // Waits for the whole exchange: listening, speaking, listening again, with AI text
        // received and samples played.
        waitFor(() -> states.lastIndexOf(RealtimeVoice.STATE_LISTENING) > states.indexOf(RealtimeVoice.STATE_SPEAKING)
                && states.contains(RealtimeVoice.STATE_SPEAKING) && !ai.isEmpty() && played.get() > 0);
        assertEquals(RealtimeVoice.STATE_CONNECTING, (int) states.get(0));
        assertEquals(RealtimeVoice.STATE_LISTENING, (int) states.get(1));
        assertFalse(states.contains(RealtimeVoice.STATE_ERROR));
        // The server's transcript describes what it heard: 0.5 s of sound at volume 9.
        assertEquals("（0.5 秒的声音，音量 9）", user.get(0));
        assertTrue(ai.get(ai.size() - 1).startsWith("我听到你"));
        // 0.5 s heard comes back as 0.5 s of 24 kHz samples
        assertTrue(played.get() >= 12_000);
        rv.stop();
        ShadowLooper.idleMainLooper();
        assertFalse(rv.isRunning());
        // States and messages share one index, so this finds the message sent with STATE_IDLE.
        assertEquals("已停止", msgs.get(states.indexOf(RealtimeVoice.STATE_IDLE)));
    }

    @Test
    public void restartedSessionStartsCleanAndKeepsTheMic() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on session threads are collected instead of crashing the run, so the
        // test can assert that there were none; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            Prefs.setVolcKey(app, "volc-key-123456");
            RealtimeVoice rv = new RealtimeVoice(app, cb);
            rv.start();
            waitFor(() -> !ai.isEmpty());
            // quick stops and starts, while the last session's mic thread sleeps between frames
            for (int i = 0; i < 10; i++) {
                rv.stop();
                rv.start();
                Thread.sleep(30);
            }
            // Gives the earlier sessions' sockets time to close and their posted events time to
            // run on the main looper.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            // the earlier sessions' sockets closing late leave the last session running
            assertTrue(rv.isRunning());
            assertFalse(states.contains(RealtimeVoice.STATE_ERROR));
            rv.stop();
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            // Cleared so that only words from the next session count.
            ai.clear();
            // a new session stopped before its first reply has no words to show
            rv.start();
            rv.stop();
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            assertEquals(List.of(), ai);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    public void noSpeechKeyIsAnError() {
        new RealtimeVoice(app, cb).start();
        // The error is checked after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(RealtimeVoice.STATE_ERROR, (int) states.get(0));
        assertEquals("没有火山 Key", msgs.get(0));
    }

    @Test
    public void petVoiceButtonStartsAndStopsSession() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Turning on the realtime setting makes the card show the voice button.
        Prefs.setRtOn(app, true);
        Prefs.setVolcKey(app, "volc-key-123456");
        PetService svc = Robolectric.buildService(PetService.class).create().get();
        svc.pet.performClick();
        View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> seen = new CopyOnWriteArrayList<>();
        // Records every bubble text, because lines replace each other faster than a single poll
        // could catch.
        svc.bubble.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int a, int b, int c) { }
            public void onTextChanged(CharSequence t, int a, int b, int c) { seen.add(t.toString()); }
            public void afterTextChanged(Editable e) { }
        });

        byText(card, "语音").performClick();
        // Without RECORD_AUDIO no session is created, and the bubble asks for the microphone.
        assertNull(svc.rt);
        assertEquals("要先在「高级版」里允许麦克风，才能和我语音哦", svc.bubble.getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        byText(card, "语音").performClick();
        // The user's transcript is shown with a "你：" prefix, and the AI reply follows it.
        waitFor(() -> seen.stream().anyMatch(t -> t.startsWith("你：（0.5 秒"))
                && seen.stream().anyMatch(t -> t.startsWith("我听到你")));
        assertTrue(svc.rt.isRunning());
        // Pressing the same button again stops the running session.
        byText(card, "语音").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(svc.rt.isRunning());
        // the closing socket's last events land here, not in the next test
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
    }
}
