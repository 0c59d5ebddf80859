package com.ds.dspet;

import static com.ds.dspet.TestSupport.find;
import static com.ds.dspet.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowWebView;

/** The studio panel's jobs, called on its bridge as studio.html calls them. */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {
    private MainActivity act;
    /**
     * The panel's own bridge, distinct from the MenuBridge that the main activity's web view also
     * exposes under the name DS.
     */
    private StudioBridge ds;
    /**
     * Shadow of the panel's web view: its last loaded URL names the tab, and its last evaluated
     * script carries the results of asynchronous jobs such as __packDone.
     */
    private ShadowWebView web;

    @Before
    public void up() throws Exception {
        TestSupport.stubs();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the first child of the content frame as the main web view. openPanel(1) on its
        // menu bridge shows the panel as the newest dialog, whose web view is then found
        // depth-first.
        MenuBridge menu = (MenuBridge) shadowOf((WebView) ((ViewGroup) act.findViewById(android.R.id.content))
                .getChildAt(0)).getJavascriptInterface("DS");
        menu.openPanel(1);
        Dialog panel = ShadowDialog.getLatestDialog();
        web = shadowOf((WebView) find(panel.getWindow().getDecorView(), v -> v instanceof WebView));
        ds = (StudioBridge) web.getJavascriptInterface("DS");
    }

    /**
     * Builds a data URL from a 64×64 bitmap filled with one opaque colour. NO_WRAP keeps the
     * base64 on one line, and tests recover the exact bytes by decoding everything after the first
     * comma.
     */
    private static String dataUrl(Bitmap.CompressFormat f, String mime) {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF4A9BE8);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.compress(f, 90, bos);
        return "data:" + mime + ";base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    private static byte[] read(ContentResolver cr, Uri u) throws Exception {
        try (InputStream in = cr.openInputStream(u)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies until read returns -1 at end of stream; the try block closes the stream
            // afterwards.
            for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
            return bos.toByteArray();
        }
    }

    @Test
    public void panelLoadsItsTabWithBridge() {
        // Panel 1 opens the sign tab in single-tab mode.
        assertEquals("file:///android_asset/studio.html?tab=sign&single=1", web.getLastLoadedUrl());
        assertNotNull(ds);
        act.openProFromMenu();
        WebView pro = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof WebView);
        assertEquals("file:///android_asset/studio.html?tab=pro&single=1", shadowOf(pro).getLastLoadedUrl());
        Dialog before = ShadowDialog.getLatestDialog();
        // Asking for panel 7 leaves the same dialog on top, so no new dialog is shown for that
        // index.
        act.openPanelFromMenu(7);
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void soulAndStyleCountRealChanges() throws Exception {
        Prefs.setChatHistory(act, "[{\"role\":\"user\",\"content\":\"hi\"}]");
        // The two saves differ only in the call. The counter ends at 1 and the call stays 阿明, so
        // the empty call of the second save neither counts nor replaces the stored one.
        ds.saveSoul("团团", "阿明", 2);
        ds.saveSoul("团团", "", 2);
        assertEquals(1, Prefs.getCounter(act, "name_changes"));
        assertEquals("阿明", Prefs.getSoulCall(act));
        // The state reports personality 2 under the name 元气, and saving the soul has wiped the
        // chat history set above.
        assertEquals("元气", new JSONObject(ds.getState()).getJSONObject("soul").getString("personName"));
        assertEquals("", Prefs.getChatHistory(act));

        // With 2, 1, 1 only the frame and note counters move, so the border argument 1 has to
        // equal the value already in effect.
        ds.saveStyle(2, 1, 1);
        assertEquals(1, Prefs.getCounter(act, "frame_changes"));
        assertEquals(0, Prefs.getCounter(act, "border_changes"));
        assertEquals(1, Prefs.getCounter(act, "note_changes"));
    }

    @Test
    public void checkInMarksTodayOnce() throws Exception {
        JSONObject first = new JSONObject(ds.checkIn());
        assertTrue(first.getBoolean("fresh"));
        assertEquals(1, first.getInt("streak"));
        // Today comes from NetTime.calendar. Calendar.MONTH is zero-based, hence the +1 for the
        // bridge's 1..12 months.
        Calendar c = NetTime.calendar(act);
        JSONObject m = new JSONObject(ds.getCheckInMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1));
        int d = c.get(Calendar.DAY_OF_MONTH);
        // Bit d−1 marks day d: on the 5th the mask is 1 << 4 = 16.
        assertEquals(1 << (d - 1), m.getInt("mask"));
        assertEquals(d, m.getInt("today"));
        assertTrue(m.getBoolean("todayChecked"));
        // A second check-in on the same day is not fresh and leaves the total at 1.
        assertFalse(new JSONObject(ds.checkIn()).getBoolean("fresh"));
        assertEquals(1, Prefs.getCheckInCount(act));
        // An out-of-range month gives an empty object rather than an error.
        assertEquals("{}", ds.getCheckInMonth(c.get(Calendar.YEAR), 13));
    }

    @Test
    public void achievementUnlocksWhenItsCounterIsReached() throws Exception {
        // Counter values are set directly in Prefs and the achievement list reads them. Index 9 is
        // unlocked at 1000 taps while index 10 is not, which pins the list's order.
        Prefs.setCounter(act, "tap", 1000);
        JSONArray all = new JSONArray(ds.getAchievements());
        assertEquals(Achievements.COUNT, all.length());
        JSONObject tapper = all.getJSONObject(9);
        assertTrue(tapper.getBoolean("unlocked"));
        assertEquals(1000, tapper.getInt("cur"));
        assertFalse(all.getJSONObject(10).getBoolean("unlocked"));
        assertEquals(4, new JSONArray(ds.getCatNames()).length());
    }

    @Test
    public void saveImageWritesPngToMediaStore() throws Exception {
        ContentResolver cr = act.getContentResolver();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Robolectric numbers inserted rows from 1, so the first insert returns this URI, and the
        // stream registered for it captures what the bridge writes.
        Uri expected = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        shadowOf(cr).registerOutputStream(expected, saved);
        String png = dataUrl(Bitmap.CompressFormat.PNG, "image/png");
        assertEquals(expected.toString(), ds.saveImage(png, "我的卡片"));
        // The stored file holds exactly the bytes carried in the data URL.
        assertArrayEquals(Base64.decode(png.substring(png.indexOf(',') + 1), Base64.DEFAULT), saved.toByteArray());
        assertEquals("image/png", shadowOf(cr).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.MIME_TYPE));
        // A saved image counts as one share.
        assertEquals(1, Prefs.getCounter(act, "share_count"));
    }

    @Test
    public void shareImageSendsProviderUriThroughChooser() throws Exception {
        // Registers ShareProvider so that read() below can open the content URI handed to the
        // chooser.
        Robolectric.setupContentProvider(ShareProvider.class, ShareProvider.AUTHORITY);
        String png = dataUrl(Bitmap.CompressFormat.PNG, "image/png");
        ds.shareImage(png, "card", "");
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, whose stream extra is the provider URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ShareProvider.AUTHORITY, u.getAuthority());
        assertArrayEquals(Base64.decode(png.substring(png.indexOf(',') + 1), Base64.DEFAULT),
                read(act.getContentResolver(), u));
    }

    @Test
    public void shortVideoIsEncodedAndShared() throws Exception {
        // The fake AVC encoder uses 6144-byte buffers (64 × 64 × 3 / 2, one 64×64 frame in a 4:2:0
        // YUV layout) and copies each input straight to its output.
        ShadowMediaCodec.addEncoder("video/avc",
                new ShadowMediaCodec.CodecConfig(64 * 64 * 3 / 2, 64 * 64 * 3 / 2, (in, out) -> out.put(in)));
        // A frame sent before videoBegin is refused with no-session. The same answer at the end
        // shows that videoEnd closed the session.
        assertEquals("no-session", ds.videoFrame("data:,"));
        assertEquals("ok", ds.videoBegin(64, 64, 10, 1));
        String jpg = dataUrl(Bitmap.CompressFormat.JPEG, "image/jpeg");
        for (int i = 0; i < 5; i++) assertEquals("ok", ds.videoFrame(jpg));
        // After five JPEG frames, a result starting with ok: comes with a share intent for the
        // finished file.
        String r = ds.videoEnd(500, "");
        assertTrue(r, r.startsWith("ok:"));
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared video sits under the share provider's authority with a dspet_ name prefix.
        assertTrue(u.toString().startsWith("content://com.ds.dspet.share/dspet_"));
        assertEquals("no-session", ds.videoFrame(jpg));
    }

    @Test
    public void memoryItemsDeleteAndClear() throws Exception {
        Prefs.setMemory(act, "[{\"t\":\"a\",\"at\":1},{\"t\":\"b\",\"at\":2},{\"t\":\"c\",\"at\":3}]");
        // Deleting index 1 removes b and shifts c down to index 1; an index past the end, such as
        // 9, changes nothing.
        ds.deleteMemory(1);
        JSONArray m = new JSONArray(ds.getMemory());
        assertEquals(2, m.length());
        assertEquals("c", m.getJSONObject(1).getString("t"));
        ds.deleteMemory(9);
        assertEquals(2, new JSONArray(ds.getMemory()).length());
        ds.clearMemory();
        // Cleared memory and cleared chat history read back as an empty string, not an empty JSON
        // array.
        assertEquals("", ds.getMemory());
        Prefs.setChatHistory(act, "[{\"role\":\"user\",\"content\":\"hi\"}]");
        ds.clearChatHistory();
        assertEquals("", ds.getChatHistory());
    }

    @Test
    public void proSaveBranches() throws Exception {
        // A rejected key stores nothing.
        JSONObject shortKey = new JSONObject(ds.proSave("12345678", "deepseek-chat", "volc-key-123456", ""));
        assertFalse(shortKey.getBoolean("ok"));
        assertEquals("", Prefs.getDsKey(act));

        JSONObject good = new JSONObject(ds.proSave("sk-good-0123456789", "deepseek-reasoner", "volc-key-123456", ""));
        assertTrue(good.getBoolean("ok"));
        assertTrue(good.getBoolean("chatOn"));
        assertTrue(good.getBoolean("hasVoice"));
        assertTrue(Prefs.isChatOn(act));
        assertEquals("deepseek-reasoner", Prefs.getDsModel(act));
        // A successful save also records pro agreement, seen through a new MenuBridge over the
        // same activity.
        assertTrue(new MenuBridge(act).proAgreed());

        Prefs.setChatHistory(act, "[{\"role\":\"user\",\"content\":\"hi\"}]");
        // A blank key with empty fields still succeeds: it turns chat off, drops the voice key and
        // clears the chat history.
        JSONObject cleared = new JSONObject(ds.proSave(" ", "", "", ""));
        assertTrue(cleared.getBoolean("ok"));
        assertFalse(Prefs.isChatOn(act));
        assertEquals("", Prefs.getVolcKey(act));
        assertEquals("", Prefs.getChatHistory(act));
    }

    @Test
    public void packDownloadOnMobileDataAsksThenInstallsAndRemoves() throws Exception {
        // The confirmation dialog appears asynchronously, hence the waitFor before its positive
        // button is pressed.
        ds.packDownload("scenes");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Completion is reported by script evaluated into the panel's web view, so the test polls
        // the last evaluated script for __packDone with true.
        waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("__packDone(\"scenes\",true"));
        assertTrue(PackManager.isInstalled(act, "scenes"));

        assertEquals("{\"ok\":true}", ds.packRemove("scenes"));
        assertFalse(PackManager.isInstalled(act, "scenes"));
        // After removal, no pack space is counted.
        assertEquals("0 B", ds.packUsed());

        ds.packDownload("nope");
        waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("__packDone(\"nope\",false,'云端没有这个包')"));
    }
}
