/*
 * Exposes methods to JavaScript in the menu WebView and forwards each UI action to MainActivity
 * with runOnUiThread, because WebView calls these methods off the main thread. Pack checks and
 * updates run on their own threads: they fetch the manifest from PackManager, compare it with
 * installed versions and send results back through cb, which evaluates JS in the menu.
 * doCheckPacks and markPackPrompted share one saved signature in Prefs, which lets the page tell
 * whether it has already shown the current set of pending packs.
 */
package com.ds.dspet;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** JS<->Java bridge for the main-menu panel. */
public class MenuBridge {
    /**
     * Owning activity; every UI action and every JS callback goes through it.
     */
    private final MainActivity act;
    MenuBridge(MainActivity a) { act = a; }

    /** Current menu state as JSON string. */
    @JavascriptInterface public String getState() { return act.menuStateJson(); }

    /** Toggle the pet (main thread). */
    @JavascriptInterface public void togglePet() { act.runOnUiThread(new Runnable() { public void run() { act.togglePetFromMenu(); } }); }

    /** Switch theme (main thread). */
    @JavascriptInterface public void setTheme(final int id) { act.runOnUiThread(new Runnable() { public void run() { act.setThemeFromMenu(id); } }); }

    /** Open the Pro panel (main thread). */
    @JavascriptInterface public void openPro() { act.runOnUiThread(new Runnable() { public void run() { act.openProFromMenu(); } }); }

    /** 已记录同意时间且同意的协议版本不低于 3 时返回 true。 */
    @JavascriptInterface public boolean proAgreed() {
        // Any exception while reading Prefs leaves the result false, so consent counts as not
        // given.
        boolean agreed = false;
        try {
            if (Prefs.getProConsent(act) > 0L && Prefs.getProConsentVer(act) >= Prefs.PRO_CONSENT_VER) agreed = true;
        } catch (Throwable t) {}
        return agreed;
    }

    /** Open an http(s) link in the system browser. */
    @JavascriptInterface public void openUrl(final String url) {
        // The outer try keeps any exception from reaching the JS caller; rejected input is dropped
        // silently, with no callback.
        try {
            if (url == null) return;
            final String u = url.trim();
            if (u.isEmpty() || u.length() > 512) return;
            String lc = u.toLowerCase();
            if (!lc.startsWith("http://") && !lc.startsWith("https://")) return;
            act.runOnUiThread(new Runnable() { public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                    // Starts the browser in its own task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    act.startActivity(i);
                } catch (Throwable ig) {}
            } });
        } catch (Throwable ig) {}
    }

    /** Show a brief Toast. */
    @JavascriptInterface public void toast(final String msg) {
        // A null or empty message shows nothing.
        if (msg == null || msg.length() == 0) return;
        act.runOnUiThread(new Runnable() { public void run() {
            try { Toast.makeText(act, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ig) {}
        } });
    }

    /** Open a panel by id. Runs on UI thread. */
    @JavascriptInterface public void openPanel(final int which) {
        // The id is passed through unchecked; MainActivity decides what each value opens.
        act.runOnUiThread(new Runnable() { public void run() { act.openPanelFromMenu(which); } });
    }

    /**
     * Ethernet also counts as "wifi". A missing service, network or capabilities, or any
     * exception, yields false.
     */
    private boolean isWifi() {
        try {
            ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network n = cm.getActiveNetwork(); if (n == null) return false;
            NetworkCapabilities c = cm.getNetworkCapabilities(n); if (c == null) return false;
            return c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } catch (Throwable t) { return false; }
    }

    /** Check server manifest for non-installed packs. Calls back window.__packCheck(json). */
    @JavascriptInterface public void checkPackUpdates() {
        // The manifest fetch needs network access, so it runs on a new thread. The returned JSON
        // text is spliced into the JS call as an object literal.
        new Thread(new Runnable() { public void run() {
            cb("window.__packCheck && window.__packCheck(" + doCheckPacks() + ")");
        } }).start();
    }
    /**
     * Returns {ok, packs, wifi, prompted, sig}. On any failure it returns only ok false and an
     * empty packs array.
     */
    private String doCheckPacks() {
        try {
            JSONObject out = new JSONObject();
            JSONArray manifest = PackManager.fetchManifest();
            JSONArray pending = new JSONArray();
            StringBuilder sig = new StringBuilder(); // "id:version," signature — anything not-installed or version-bumped changes it
            for (int i = 0; i < manifest.length(); i++) {
                JSONObject it = manifest.optJSONObject(i); if (it == null) continue;
                String pid = it.optString("id", ""); if (pid.length() == 0) continue;
                // A manifest entry with no version counts as version 1.
                int ver = it.optInt("version", 1);
                // 已装该版本的包直接跳过
                if (PackManager.isInstalled(act, pid, ver)) continue;
                JSONObject p = new JSONObject();
                // The name falls back to the id, the desc to empty and the size to 0.
                p.put("id", pid); p.put("name", it.optString("name", pid)); p.put("desc", it.optString("desc", ""));
                p.put("size", it.optLong("size", 0)); p.put("version", ver);
                p.put("installedVer", PackManager.installedVersion(act, pid));
                // True when some version of the pack is already installed, so the entry is an
                // upgrade rather than a first install.
                p.put("update", PackManager.isInstalled(act, pid));
                pending.put(p);
                // Pending a at v2 and b at v1 give "a:2,b:1,". The order follows the manifest.
                sig.append(pid).append(':').append(ver).append(',');
            }
            // 清掉清单里已没有的 id 的残留
            try {
                Set<String> live = new HashSet<String>();
                // The live set holds every manifest id, including the installed ones skipped
                // above.
                for (int i = 0; i < manifest.length(); i++) { JSONObject it = manifest.optJSONObject(i); if (it != null) live.add(it.optString("id", "")); }
                PackManager.cleanOrphans(act, live);
            } catch (Throwable g) {}
            out.put("ok", true); out.put("packs", pending);
            out.put("wifi", isWifi());
            String s = sig.toString();
            // True only when something is pending and the signature equals the stored one. A new
            // or version-bumped pack changes the signature, so the page gets prompted = false
            // again.
            boolean prompted = s.length() > 0 && s.equals(Prefs.getPackPrompted(act));
            out.put("prompted", prompted); out.put("sig", s);
            return out.toString();
        } catch (Throwable t) { return "{\"ok\":false,\"packs\":[]}"; }
    }

    /** 记下已提示过的包签名。 */
    @JavascriptInterface public void markPackPrompted(String sig) {
        // Stores whatever signature the page sends, normally the sig from __packCheck. Errors are
        // ignored.
        try { Prefs.setPackPrompted(act, sig); } catch (Throwable t) {}
    }

    /** Update all non-installed packs sequentially, reporting progress via window.__packUpd. Runs off the UI thread. */
    @JavascriptInterface public void updateAllPacks() {
        // Re-fetches the manifest instead of reusing the check result, so the list reflects the
        // server at update time.
        new Thread(new Runnable() { public void run() {
            try {
                JSONArray manifest = PackManager.fetchManifest();
                List<JSONObject> todo = new ArrayList<JSONObject>();
                for (int i = 0; i < manifest.length(); i++) {
                    JSONObject it = manifest.optJSONObject(i); if (it == null) continue;
                    String pid = it.optString("id", ""); if (pid.length() == 0) continue;
                    int ver = it.optInt("version", 1);
                    if (!PackManager.isInstalled(act, pid, ver)) todo.add(it); // 已装该版本则跳过
                }
                final int total = todo.size();
                // With nothing to do, the page gets a single 'done' callback with index 0 and
                // total 0.
                if (total == 0) { cb("window.__packUpd && window.__packUpd('done',100,0,0,'','没有需要更新的')"); return; }
                for (int i = 0; i < total; i++) {
                    final JSONObject it = todo.get(i);
                    final String name = it.optString("name", it.optString("id"));
                    final int idx = i;
                    // Arguments are stage, percent, index, total, name and message.
                    // JSONObject.quote turns the name into a double-quoted literal with escapes.
                    cb("window.__packUpd && window.__packUpd('start',0," + idx + "," + total + "," + JSONObject.quote(name) + ",'开始下载')");
                    String err = PackManager.install(act, it, new PackManager.Progress() {
                        public void on(String stage, int pct, String msg) {
                            // Progress from install reuses idx and total for the pack being
                            // installed.
                            cb("window.__packUpd && window.__packUpd('" + stage + "'," + pct + "," + idx + "," + total + "," + JSONObject.quote(name) + "," + JSONObject.quote(msg) + ")");
                        }
                    });
                    // A non-null error string from install means that pack failed. The loop still
                    // moves on to the next pack.
                    if (err != null) cb("window.__packUpd && window.__packUpd('fail',0," + idx + "," + total + "," + JSONObject.quote(name) + "," + JSONObject.quote(err) + ")");
                }
                // Sent after the loop even if some packs failed. The index is total - 1, so for 3
                // packs it is 2 of 3.
                cb("window.__packUpd && window.__packUpd('done',100," + (total - 1) + "," + total + ",'','全部完成')");
            } catch (Throwable t) {
                // Failures outside install, such as the manifest fetch, yield one 'fail' callback
                // with index and total 0.
                cb("window.__packUpd && window.__packUpd('fail',0,0,0,'','更新失败')");
            }
        } }).start();
    }

    /** Run a JS callback in the menu WebView on the UI thread; any error is swallowed. */
    private void cb(final String js) {
        // Posted to the UI thread because the WebView must be driven there. Posts from one worker
        // run in the order they were issued.
        try { act.runOnUiThread(new Runnable() { public void run() { try { act.menuEval(js); } catch (Throwable g) {} } }); } catch (Throwable t) {}
    }
}
