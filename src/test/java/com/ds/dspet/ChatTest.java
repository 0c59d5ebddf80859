/*
 * Drives chat turns end to end through a PetService built by Robolectric, with TestSupport.stubs()
 * supplying the network endpoints that ChatApi calls. start stores one key as both the entered and
 * the accepted chat key, then builds the service. card opens the pet's dialog, and say types into
 * it, presses the send button and blocks until the bubble text changes. Each test then checks what
 * the turn left behind: history, reminders and memory in Prefs, plus the animation, started
 * intents and media player on the service.
 */
package com.ds.dspet;

import static com.ds.dspet.TestSupport.byText;
import static com.ds.dspet.TestSupport.find;
import static com.ds.dspet.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.AlarmClock;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import java.io.File;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

/** Talking to the pet: a chat turn through PetService, ChatSession and ChatApi against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * A key the chat endpoint accepts, unlike "short", which ServicesTest sees rejected with HTTP
     * 401.
     */
    private static final String KEY = "sk-chat-0123456789";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built anew by start in each test; tests read its pet, bubble, card, rt and player fields
     * directly.
     */
    private PetService svc;

    @Before
    public void up() throws Exception {
        TestSupport.stubs();
        // Granted so the service may put the pet window on screen.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void start(String key) {
        // Written before create(), so the service starts with chat already configured.
        Prefs.setDsKey(app, key);
        Prefs.setDsOkKey(app, key);
        svc = Robolectric.buildService(PetService.class).create().get();
    }

    private View card() {
        // The pet is clicked only when no card is up, so calling card() again does not click it a
        // second time; either way the latest dialog's decor view is returned for searching.
        if (svc.card == null || !svc.card.isShowing()) svc.pet.performClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Types text into the pet's card, sends it and waits for the bubble to change. */
    private String say(String text) throws Exception {
        View card = card();
        // Captured before sending, because waitFor detects the reply only as a change from this
        // text; a reply equal to the previous bubble would time out.
        String before = svc.bubble.getText().toString();
        EditText input = find(card, v -> v instanceof EditText);
        input.setText(text);
        byText(card, "发送").performClick();
        // The reply arrives asynchronously, so the test polls instead of asserting right after the
        // click.
        waitFor(() -> !svc.bubble.getText().toString().equals(before));
        return svc.bubble.getText().toString();
    }

    @Test
    public void textTurnRepliesAndKeepsHistory() throws Exception {
        start(KEY);
        Prefs.setSoulCall(app, "阿明");
        // The reply echoes the user text and the call name set by setSoulCall, so that name must
        // reach the chat request.
        assertEquals("阿明，你说「今天好累」，我都听到啦～", say("今天好累"));
        JSONArray h = new JSONArray(Prefs.getChatHistory(app));
        // One turn stores two entries, the user message first and the assistant reply second.
        assertEquals(2, h.length());
        assertEquals("今天好累", h.getJSONObject(0).getString("content"));
        assertEquals("assistant", h.getJSONObject(1).getString("role"));
        assertTrue(ChatSession.systemPrompt(app).contains("｜答案："));
        // a blank message sends nothing
        EditText input = find(card(), v -> v instanceof EditText);
        // Whitespace-only input sends nothing, so history keeps the two entries from the first
        // turn; there is no waitFor because nothing should change.
        input.setText("   ");
        byText(card(), "发送").performClick();
        assertEquals(2, new JSONArray(Prefs.getChatHistory(app)).length());
    }

    @Test
    public void actionAndReminderTools() throws Exception {
        start(KEY);
        assertEquals("好啦～done", say("跳个舞给我看"));
        // The dance request is answered through an action tool that animates the pet, seen here as
        // a TranslateAnimation.
        assertTrue(shadowOf(svc.pet).getAnimations().get(0) instanceof TranslateAnimation);

        assertEquals("好啦～已记下，0 分钟后提醒：喝水", say("0 分钟后提醒我喝水"));
        JSONObject r = new JSONArray(Prefs.getReminders(app)).getJSONObject(0);
        assertEquals("喝水", r.getString("text"));
        // Advancing the main looper 30 seconds runs the 0-minute reminder, which shows in the
        // bubble and is removed from the stored list.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("⏰ 喝水", svc.bubble.getText().toString());
        assertEquals(0, new JSONArray(Prefs.getReminders(app)).length());
    }

    @Test
    public void alarmAndSearchTools() throws Exception {
        start(KEY);
        assertEquals("好啦～闹钟已定在 7:30", say("明早 7 点 30 分定个闹钟"));
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        // The alarm message is the user text with its spaces removed.
        assertEquals("明早7点30分定个闹钟", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        // NEW_TASK is required because the activity is started from a service context, not from an
        // Activity.
        assertTrue((alarm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        String reply = say("帮我搜一下猫");
        assertTrue(reply.startsWith("好啦～[1] 猫 - 搜索结果"));
        // The source URL follows the "🔗 " marker; 3 skips the emoji's two UTF-16 chars plus the
        // space.
        String url = reply.substring(reply.indexOf("🔗 ") + 3);
        assertTrue(url.startsWith("http://127.0.0.1:18787/"));
        // Tapping the bubble opens the last search source with ACTION_VIEW.
        svc.bubble.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(url, open.getDataString());
    }

    @Test
    public void factsAreRememberedOnce() throws Exception {
        start(KEY);
        JSONArray old = new JSONArray();
        // Seeds 99 old facts whose at values run 0 to 98.
        for (int i = 0; i < 99; i++) old.put(new JSONObject().put("t", "旧事 " + i).put("at", i));
        Prefs.setMemory(app, old.toString());
        say("我下周三考试，我不吃香菜");
        // Facts are extracted and saved after the reply, so the test waits on memory rather than
        // on the bubble.
        waitFor(() -> Prefs.getMemory(app).contains("我不吃香菜"));
        // "我不吃香菜" comes again and is not stored twice; only "我喜欢猫" is added. That gives 99 + 2 + 1
        // = 102 facts, trimmed to the newest 100, so "旧事 0" and "旧事 1" drop and "旧事 2" comes
        // first.
        say("记得哦，我不吃香菜，我喜欢猫");
        waitFor(() -> Prefs.getMemory(app).contains("我喜欢猫"));
        // the newest 100 stay, oldest first
        JSONArray mem = new JSONArray(Prefs.getMemory(app));
        assertEquals(100, mem.length());
        assertEquals("旧事 2", mem.getJSONObject(0).getString("t"));
        assertEquals("我下周三考试", mem.getJSONObject(97).getString("t"));
        assertEquals("我不吃香菜", mem.getJSONObject(98).getString("t"));
        assertEquals("我喜欢猫", mem.getJSONObject(99).getString("t"));
        // New facts carry a real timestamp, above every seeded value.
        assertTrue(mem.getJSONObject(99).getLong("at") > 99);
    }

    @Test
    public void voicePlaysOnlyWithChatVoice() throws Exception {
        start(KEY);
        say("你好");
        // The sleep and the idle let any late playback step run before the test checks that no
        // player was made without a speech key.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(svc.player);

        Prefs.setVolcKey(app, KEY);
        File f = new File(svc.getCacheDir(), "chat_voice.mp3");
        // ShadowMediaPlayer needs media info registered for a data source before it can play it:
        // 1000 ms duration, 0 preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        say("再说一次");
        waitFor(() -> svc.player != null);
        assertTrue(svc.player.isPlaying());
        assertTrue(f.length() > 0);
    }

    @Test
    public void chatOffShowsHintAndNoInput() throws Exception {
        start("short");
        View card = card();
        assertNotNull(byText(card, "聊天要先在「高级版」里填好 Key"));
        assertNull(find(card, v -> v instanceof EditText));
        assertNull(byText(card, "发送"));
    }

    @Test
    public void failedTurnShowsBriefAndKeepsNoMessage() throws Exception {
        String key = "sk-broke-0123456789";
        // 100,000 characters.
        String big = String.join("", Collections.nCopies(100_000, "钱"));
        // This large chat is sent with the key before the service starts, and the next turn with
        // the same key is expected to fail with HTTP 402.
        ChatApi.chat(key, "deepseek-chat", new JSONArray().put(new JSONObject().put("role", "user").put("content", big)));
        start(key);
        assertEquals("HTTP 402 · Insufficient Balance", say("你好"));
        // A failed turn stores nothing, not even the user's message.
        assertEquals("", Prefs.getChatHistory(app));
    }
}
