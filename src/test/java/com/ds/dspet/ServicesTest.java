/*
 * Calls the app's network helpers directly against the stub servers: ChatApi for models, chat with
 * tools, search, balance, speech and fact extraction, NetTime sync, the StudioBridge key tests,
 * PackManager install, update and removal, and the MenuBridge pack checks. Direct calls return a
 * ChatApi.Result, or a value, read at once. Bridge calls report back by evaluating JavaScript on a
 * WebView shadow, which the test polls with waitFor and parses with args. In the pack test,
 * PackStub.raiseVersion changes the manifest the stub serves, so its steps must run in order.
 */
package com.ds.dspet;

import static com.ds.dspet.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ds.stubs.PackStub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The app's network code against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static final String KEY = "sk-services-0123456789";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void up() throws Exception {
        TestSupport.stubs();
    }

    /**
     * Builds a two-message conversation: a system message, then a user message.
     */
    private static JSONArray msgs(String system, String user) throws Exception {
        return new JSONArray().put(new JSONObject().put("role", "system").put("content", system))
                .put(new JSONObject().put("role", "user").put("content", user));
    }

    @Test
    public void listModelsAndShortKey() {
        ChatApi.Result r = ChatApi.listModels(KEY);
        assertTrue(r.ok);
        assertArrayEquals(new String[]{"deepseek-chat", "deepseek-reasoner"}, r.models);
        ChatApi.Result bad = ChatApi.listModels("short");
        assertFalse(bad.ok);
        // brief() joins the HTTP status and the service's message with " · ".
        assertEquals("HTTP 401 · Authentication Fails, the API key is invalid", bad.brief());
    }

    @Test
    public void chatAnswersTextOrCallsTool() throws Exception {
        ChatApi.Result r = ChatApi.chat(KEY, "deepseek-chat", msgs("你称呼用户为「阿明」。", "今天好累"));
        assertTrue(r.ok);
        assertEquals("阿明，你说「今天好累」，我都听到啦～", r.text);
        // No tool call gives an empty toolName rather than null.
        assertEquals("", r.toolName);

        // Only set_alarm is offered.
        JSONArray tools = new JSONArray().put(new JSONObject().put("type", "function")
                .put("function", new JSONObject().put("name", "set_alarm")));
        ChatApi.Result t = ChatApi.chat(KEY, "deepseek-chat", msgs("", "明天早上 7 点 30 分定个闹钟"), 200, tools);
        assertTrue(t.ok);
        assertEquals("set_alarm", t.toolName);
        // toolArgs is JSON text with the hour and minute taken from the user's words.
        JSONObject args = new JSONObject(t.toolArgs);
        assertEquals(7, args.getInt("hour"));
        assertEquals(30, args.getInt("minute"));
        assertTrue(t.toolCallId.startsWith("call_"));
        // a tool that was not offered is not called
        ChatApi.Result plain = ChatApi.chat(KEY, "deepseek-chat", msgs("", "帮我搜一下猫"), 200, tools);
        assertEquals("", plain.toolName);
    }

    @Test
    public void searchGivesTextAndSourceAndChatsCostBalance() throws Exception {
        String key = "sk-balance-0123456789";
        ChatApi.Result s = ChatApi.search(key, "猫 狗");
        assertTrue(s.ok);
        // Each space-separated query word gives a numbered result line, "[1] 猫" then "[2] 狗".
        assertTrue(s.text.startsWith("[1] 猫 - 搜索结果\n"));
        assertTrue(s.text.contains("[2] 狗"));
        assertTrue(s.sourceUrl.startsWith("http://127.0.0.1:18787/"));
        // A blank query fails.
        assertFalse(ChatApi.search(key, " ").ok);

        // One-element arrays let balanceText hand back the numeric balance alongside its formatted
        // text.
        double[] before = new double[1], after = new double[1];
        assertEquals("¥10.00（赠金 2.00）  可用", ChatApi.balanceText(ChatApi.balance(key), before));
        assertTrue(ChatApi.chat(key, "deepseek-chat", msgs("你称呼用户为「阿明」。", "你好")).ok);
        ChatApi.balanceText(ChatApi.balance(key), after);
        // The chat with this key lowered its balance.
        assertTrue(after[0] < before[0]);
    }

    @Test
    public void ttsReturnsAudioOrTheServiceError() {
        ChatApi.Result r = ChatApi.tts(KEY, Prefs.DEFAULT_VOICE, "你好。再见！");
        assertTrue(r.ok);
        // Six characters in, 6 × 640 × 2 = 7,680 bytes of audio out.
        assertEquals(6 * 640 * 2, r.audio.length);
        ChatApi.Result bad = ChatApi.tts(KEY, "nobody", "你好");
        assertFalse(bad.ok);
        // An unknown voice fails with the service's own error code; a bad key fails earlier with
        // HTTP 401.
        assertTrue(bad.error.startsWith("code=55000001"));
        assertTrue(ChatApi.tts("short", Prefs.DEFAULT_VOICE, "你好").error.startsWith("HTTP 401"));
    }

    @Test
    public void extractFactsKeepsWhatTheUserSaidOfThemselves() throws Exception {
        JSONArray f = ChatApi.extractFacts(KEY, "deepseek-chat", "我下周三考试，好紧张。我不吃香菜", "加油呀");
        // Facts come back in order as a JSON array of strings; "好紧张" is not kept.
        assertEquals(new JSONArray(Arrays.asList("我下周三考试", "我不吃香菜")).toString(), f.toString());
        // A message with nothing about the user yields an empty array.
        assertEquals(0, ChatApi.extractFacts(KEY, "deepseek-chat", "今天下雨", "嗯").length());
    }

    @Test
    public void netTimeSyncStoresOffset() throws Exception {
        NetTime.syncAsync(app);
        // syncAsync returns at once, so the test waits for the stored time_offset.
        waitFor(() -> app.getSharedPreferences("ds_pet_prefs", 0).contains("time_offset"));
        assertTrue(NetTime.isSynced());
        // The stub and the test share one machine clock, so the offset stays under 5 seconds.
        assertTrue(Math.abs(Prefs.getTimeOffset(app)) < 5000);
    }

    @Test
    public void proTestsStoreKeysOnlyWhenPassed() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView wv = new WebView(act);
        ShadowWebView sw = shadowOf(wv);
        // A StudioBridge on its own WebView reports results by calling __proTest in the page.
        StudioBridge ds = new StudioBridge(act, wv);

        ds.proTestDeepSeek("short");
        waitFor(() -> String.valueOf(sw.getLastEvaluatedJavascript()).contains("__proTest('ds',{\"ok\":false"));
        // A failed test stores no key.
        assertEquals("", Prefs.getDsKey(act));
        // The surrounding spaces are trimmed before storing, and a passing key is saved as both
        // the entered and the accepted key.
        ds.proTestDeepSeek(" " + KEY + " ");
        waitFor(() -> String.valueOf(sw.getLastEvaluatedJavascript()).contains("__proTest('ds',{\"ok\":true"));
        assertTrue(sw.getLastEvaluatedJavascript().contains("\"models\":[\"deepseek-chat\",\"deepseek-reasoner\"]"));
        assertEquals(KEY, Prefs.getDsKey(act));
        assertEquals(KEY, Prefs.getDsOkKey(act));

        ds.proTestVolc(KEY, "nobody");
        waitFor(() -> String.valueOf(sw.getLastEvaluatedJavascript()).contains("__proTest('volc',{\"ok\":false"));
        // The voice "nobody" makes the test fail, and no key is stored.
        assertEquals("", Prefs.getVolcKey(act));
        ds.proTestVolc(KEY, "");
        waitFor(() -> String.valueOf(sw.getLastEvaluatedJavascript()).contains("__proTest('volc',{\"ok\":true"));
        assertEquals(KEY, Prefs.getVolcKey(act));
    }

    @Test
    public void packsInstallUpdateRemoveAndClean() throws Exception {
        JSONObject meta = PackManager.findPack(PackManager.fetchManifest(), "stickers");
        int v = meta.getInt("version");
        List<String> stages = new ArrayList<>();
        // install returns null on success and reports each stage, often many times; LinkedHashSet
        // collapses the repeats and keeps first-seen order.
        assertNull(PackManager.install(app, meta, (stage, pct, msg) -> stages.add(stage)));
        assertEquals(Arrays.asList("download", "unzip", "done"), new ArrayList<>(new java.util.LinkedHashSet<>(stages)));
        File dir = new File(app.getFilesDir(), "packs/stickers");
        assertTrue(new File(dir, "readme.txt").isFile());
        assertTrue(PackManager.isInstalled(app, "stickers", v));

        PackStub.raiseVersion("stickers");
        JSONObject next = PackManager.findPack(PackManager.fetchManifest(), "stickers");
        assertFalse(PackManager.isInstalled(app, "stickers", v + 1));
        // The update installs over the same directory and adds the new version's items file.
        assertNull(PackManager.install(app, next, (s, p, m) -> { }));
        assertEquals(v + 1, PackManager.installedVersion(app, "stickers"));
        assertTrue(new File(dir, "items/stickers_" + (v + 1) + ".txt").isFile());

        JSONObject scenes = PackManager.findPack(PackManager.fetchManifest(), "scenes");
        // With the manifest's sha256 replaced, install returns an error, the pack stays
        // uninstalled and no directory is left behind.
        JSONObject corrupt = new JSONObject(scenes.toString()).put("sha256", String.join("", Collections.nCopies(64, "0")));
        assertNotNull(PackManager.install(app, corrupt, (s, p, m) -> { }));
        assertFalse(PackManager.isInstalled(app, "scenes"));
        assertEquals(Collections.singletonList("stickers"), Arrays.asList(new File(app.getFilesDir(), "packs").list()));
        // installedBytes totals the files under the packs directory.
        long one = PackManager.installedBytes(app);
        assertTrue(one > 0);

        assertNull(PackManager.install(app, scenes, (s, p, m) -> { }));
        assertTrue(PackManager.installedBytes(app) > one);
        // cleanOrphans removes every pack not in the keep set.
        PackManager.cleanOrphans(app, new HashSet<>(Collections.singletonList("stickers")));
        assertFalse(PackManager.isInstalled(app, "scenes"));
        assertTrue(PackManager.remove(app, "stickers"));
        assertEquals(0, PackManager.installedBytes(app));
        // An unknown id gives null.
        assertNull(PackManager.findPack(PackManager.fetchManifest(), "nope"));
    }

    private static JSONArray args(String js, String fn) throws Exception {
        // Takes the text between the last "fn(" and the last ')', turns single quotes into double
        // quotes and parses it as a JSON array, so "__packUpd('a',1)" becomes ["a",1].
        String a = js.substring(js.lastIndexOf(fn + "(") + fn.length() + 1, js.lastIndexOf(')'));
        return new JSONArray("[" + a.replace('\'', '"') + "]");
    }

    @Test
    public void menuChecksAndUpdatesPacks() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView menu = shadowOf((WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0));
        MenuBridge ds = (MenuBridge) menu.getJavascriptInterface("DS");

        ds.checkPackUpdates();
        waitFor(() -> String.valueOf(menu.getLastEvaluatedJavascript()).contains("__packCheck("));
        JSONObject res = args(menu.getLastEvaluatedJavascript(), "__packCheck").getJSONObject(0);
        assertTrue(res.getBoolean("ok"));
        assertEquals(2, res.getJSONArray("packs").length());
        // prompted stays false until this update set's signature is marked.
        assertFalse(res.getBoolean("prompted"));

        // The sig from the check identifies the current set of updates; after marking it, the next
        // check reports prompted as true.
        ds.markPackPrompted(res.getString("sig"));
        ds.checkPackUpdates();
        waitFor(() -> String.valueOf(menu.getLastEvaluatedJavascript()).contains("\"prompted\":true"));

        ds.updateAllPacks();
        waitFor(() -> String.valueOf(menu.getLastEvaluatedJavascript()).contains("全部完成"));
        JSONArray done = args(menu.getLastEvaluatedJavascript(), "__packUpd");
        // The final __packUpd call has six arguments: the fifth is empty and the sixth is the done
        // text.
        assertEquals(6, done.length());
        assertEquals("", done.getString(4));
        assertEquals("全部完成", done.getString(5));
        JSONArray m = PackManager.fetchManifest();
        // After updateAllPacks, every pack in the manifest is installed at its manifest version.
        for (int i = 0; i < m.length(); i++)
            assertTrue(PackManager.isInstalled(act, m.getJSONObject(i).getString("id"), m.getJSONObject(i).getInt("version")));
    }
}
