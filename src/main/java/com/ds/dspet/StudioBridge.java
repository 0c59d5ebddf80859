/*
 * Exposes methods to a WebView page through @JavascriptInterface so the studio page can read
 * companion state, achievements and check-in calendars, save persona and style choices, save or
 * share images and encoded videos, manage downloadable packs, and edit premium settings. Quick
 * queries return a JSON string directly. Slow work (manifest fetch, pack install, key tests) runs
 * on a new Thread and reports back through cb, which calls named window functions and only works
 * when a WebView was passed to the two-argument constructor. Video recording is stateful:
 * videoBegin creates the encoder kept in enc, videoFrame feeds it, videoEnd or saveVideo finalizes
 * it, and videoCancel discards it. Most methods catch Throwable and return "{}", "[]" or an empty
 * string, so the page must treat missing fields as a failure.
 */
package com.ds.dspet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工作室页面的原生桥：拿状态、存人设/风格、打卡、存图、分享、编视频、收成就、包管理、高级版设置。
 *
 * 传值用 JSON 字符串；异步结果用 evaluateJavascript 推回网页。
 */
public class StudioBridge {

    private static final String TAG = "DSHPet";

    /**
     * Handed to the page as siteUrl inside getState's result.
     */
    private static final String SITE_URL = "https://companion-site.example/";
    /**
     * Used for every Prefs call, for posting work to the UI thread, for the content resolver, for
     * dialogs and permission requests, and for finish() in close.
     */
    private final Activity act;
    /**
     * May be null. In that case cb drops every asynchronous result, so packList, pack downloads
     * and the premium key tests never answer the page.
     */
    private final WebView wv;

    /**
     * With this constructor wv is null: synchronous getters and setters still work, but
     * callback-based methods reach nothing.
     */
    public StudioBridge(Activity act) { this(act, null); }

    public StudioBridge(Activity act, WebView wv) {
        this.act = act;
        this.wv = wv;
    }

    /* ==================== 状态 ==================== */

    /** 打开工作室时一次拿全：人设、情况、打卡状态、风格。 */
    @JavascriptInterface
    public String getState() {
        // Builds one object with soul, stats, sign and style groups plus the person arrays. A
        // failure anywhere, in Prefs or NetTime, yields "{}" instead of a partial object.
        try {
            JSONObject o = new JSONObject();

            JSONObject soul = new JSONObject();
            soul.put("name", Prefs.getSoulName(act));
            soul.put("hasName", Prefs.hasSoulName(act));
            soul.put("call", Prefs.getSoulCall(act));
            soul.put("hasCall", Prefs.hasSoulCall(act));
            soul.put("person", Prefs.getSoulPerson(act));
            soul.put("personName", Prefs.getSoulPersonName(act));
            soul.put("done", Prefs.getSoulDone(act));
            o.put("soul", soul);

            JSONObject st = new JSONObject();
            st.put("days", Prefs.getCompanionDays(act));
            st.put("interact", Prefs.getTotalInteract(act));
            st.put("streak", Prefs.getStreakDays(act));
            st.put("affection", Prefs.getAffection(act));
            st.put("level", Prefs.getAffectionLevel(act));
            st.put("toNext", Prefs.getAffectionToNext(act));
            st.put("achv", Prefs.getAchvCount(act));
            st.put("checkin", Prefs.getCheckInCount(act));
            st.put("sceneCount", Prefs.getSceneCount(act));
            o.put("stats", st);

            JSONObject sign = new JSONObject();
            // The sign text, yi and ji are added only after today's check-in. Otherwise the page
            // sees just checked=false and the date.
            boolean today = Prefs.hasCheckInToday(act);
            sign.put("checked", today);
            if (today) {
                sign.put("text", Prefs.getSignText(act));
                sign.put("yi", Prefs.getSignYi(act));
                sign.put("ji", Prefs.getSignJi(act));
            }
            // Calendar.MONTH is zero-based, so +1 gives 1..12. For example MONTH 0 and
            // DAY_OF_MONTH 5 render as "1 月 5 日". getCheckInMonth uses the same NetTime calendar
            // to decide "today".
            Calendar cal = NetTime.calendar(act);
            sign.put("date", (cal.get(Calendar.MONTH) + 1) + " 月 " + cal.get(Calendar.DAY_OF_MONTH) + " 日");
            o.put("sign", sign);

            o.put("personNames", new JSONArray(Prefs.PERSON_NAMES));
            o.put("personDescs", new JSONArray(Prefs.PERSON_DESCS));
            o.put("siteUrl", SITE_URL);

            o.put("frameStyle", Prefs.getFrameStyle(act));
            o.put("borderStyle", Prefs.getBorderStyle(act));
            o.put("noteStyle", Prefs.getNoteStyle(act));
            return o.toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    /** 成就列表全拿——含锁着的。目标值带出来，前端画进度条要用。 */
    @JavascriptInterface
    public String getAchievements() {
        // Three steps, each guarded separately: run Achievements.check, run a catch-up unlock
        // pass, then build the list. A failure in either of the first two still lets the list be
        // returned.
        try {
            // 先跑一遍成就判定
            try { Achievements.check(act); } catch (Throwable t) {
                Log.e("DSPetAchv", "check failed: " + t, t);
            }
            // 计数已达到目标但还锁着的，这里补解锁；补判出错就停下，照样出列表
            try {
                // Achievements.COUNT must match the length of every Achievements array indexed
                // below. A larger value would throw partway through and return an empty list.
                for (int i = 0; i < Achievements.COUNT; i++) {
                    // Unlocked entries are skipped, so each unlock happens at most once in this
                    // pass.
                    if (Prefs.isAchvUnlocked(act, i)) continue;
                    int target = Achievements.TARGET[i];
                    // Entries whose target is 0 or less are never unlocked here; only
                    // Achievements.check can unlock them. Example: target 10 and progress 12
                    // unlocks; progress 9 leaves the entry locked.
                    if (target > 0 && Achievements.progressOf(act, i) >= target) {
                        Prefs.unlockAchv(act, i);
                    }
                }
            } catch (Throwable ignored) {}
            // This loop sits inside the outer try, so an exception on any single entry discards
            // the whole list and the page receives "[]".
            JSONArray arr = new JSONArray();
            for (int i = 0; i < Achievements.COUNT; i++) {
                JSONObject o = new JSONObject();
                o.put("id", i);
                o.put("cat", Achievements.CAT[i]);
                o.put("name", Achievements.NAME[i]);
                o.put("desc", Achievements.DESC[i]);
                o.put("badge", Achievements.BADGE[i]);
                o.put("move", Achievements.moveOf(i));
                o.put("unlocked", Prefs.isAchvUnlocked(act, i));
                int kind = Achievements.kindOf(i);
                o.put("kind", kind);
                o.put("target", Achievements.TARGET[i]);
                // kind 为 0 的不算计数进度
                o.put("cur", kind == 0 ? 0 : Achievements.progressOf(act, i));
                arr.put(o);
            }
            return arr.toString();
        } catch (Throwable t) {
            Log.e("DSPetAchv", "getAchievements failed: " + t, t);
            return "[]";
        }
    }

    /** 某月的打卡情况：返回 28~31 天里哪几天打了，给日历画小点用。month 是 1~12。 */
    @JavascriptInterface
    public String getCheckInMonth(int year, int month) {
        // Rejects an impossible year or month before touching Prefs, returning "{}" just as a
        // failure would.
        if (year < 1970 || year > 9999 || month < 1 || month > 12) return "{}";
        try {
            // Bit d-1 of the mask marks day d. Example: mask 5 (binary 101) means days 1 and 3 are
            // checked, giving count 2.
            int mask = Prefs.getCheckInMask(act, year, month);
            int days = daysInMonth(year, month);
            int count = 0;
            // Counting stops at the month's length, so any bits set past it (for example bit 29 in
            // a 28-day February) are not counted. Day 31 uses 1<<30, which is still a positive
            // int.
            for (int d = 1; d <= days; d++) if ((mask & (1 << (d - 1))) != 0) count++;
            // 当天高亮：只有查的是当前月，才给"今天是几号"
            Calendar cal = NetTime.calendar(act);
            boolean cur = cal.get(Calendar.YEAR) == year && (cal.get(Calendar.MONTH) + 1) == month;
            // -1 tells the page not to highlight any day when the month shown is not the current
            // one.
            int today = cur ? cal.get(Calendar.DAY_OF_MONTH) : -1;

            JSONObject o = new JSONObject();
            o.put("year", year);
            o.put("month", month);
            o.put("mask", mask);
            o.put("days", days);
            o.put("count", count);
            o.put("today", today);
            // The same && makes todayChecked false for every month other than the current one,
            // even if today has been checked.
            o.put("todayChecked", cur && Prefs.hasCheckInToday(act));
            o.put("streak", Prefs.getStreakDays(act));
            o.put("total", Prefs.getCheckInCount(act));
            return o.toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    /**
     * Gregorian lengths. February uses the leap rule: 2024 and 2000 give 29, 1900 and 2023 give
     * 28. Callers pass only months 1..12, so the default branch is February.
     */
    private static int daysInMonth(int y, int m) {
        switch (m) {
            case 1: case 3: case 5: case 7: case 8: case 10: case 12: return 31;
            case 4: case 6: case 9: case 11: return 30;
            default:
                boolean leap = (y % 4 == 0 && y % 100 != 0) || (y % 400 == 0);
                return leap ? 29 : 28;
        }
    }

    /** 分类名，按进度页的分组顺序。 */
    @JavascriptInterface
    public String getCatNames() {
        // Arrays.asList lets JSONArray copy the category names in array order, which the page uses
        // as its grouping order.
        return new JSONArray(Arrays.asList(Achievements.CAT_NAMES)).toString();
    }

    /** 分享目标：包名 + 显示名；装了的带上应用图标。 */
    private static final String[][] SHARE_APPS = {
            {"com.tencent.mm", "微信"},
            {"com.ss.android.ugc.aweme", "抖音"},
            {"com.xingin.xhs", "小红书"},
            {"", "更多"},   // 走系统分享面板
    };

    /**
     * Emits pkg, label and icon for each SHARE_APPS row, in row order. The row with an empty
     * package never gets an icon; shareImage and shareUri treat an empty pkg as "open the system
     * chooser".
     */
    @JavascriptInterface
    public String getShareTargets() {
        try {
            JSONArray arr = new JSONArray();
            PackageManager pm = act.getPackageManager();
            for (String[] app : SHARE_APPS) {
                JSONObject o = new JSONObject();
                o.put("pkg", app[0]);
                o.put("label", app[1]);
                String icon = "";
                if (app[0].length() > 0) {
                    try {
                        // PackageManager.getApplicationIcon throws NameNotFoundException when the
                        // package is absent. The catch below turns that into an empty icon string.
                        Drawable d = pm.getApplicationIcon(app[0]);
                        icon = iconToDataUrl(d);
                    } catch (Throwable notInstalled) {
                        // 没装——不带图标
                    }
                }
                o.put("icon", icon);
                arr.put(o);
            }
            return arr.toString();
        } catch (Throwable t) {
            return "[]";
        }
    }

    /** 应用图标转 PNG data URL。 */
    private static String iconToDataUrl(Drawable d) {
        // Rasterizes any drawable into a fixed 108x108 ARGB bitmap, whatever its intrinsic size,
        // and encodes it as PNG. The quality argument has no effect for lossless PNG.
        try {
            Bitmap bmp = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            d.setBounds(0, 0, 108, 108);
            d.draw(canvas);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
            // The PNG bytes are already in bos, so the bitmap's pixel memory can be released
            // before encoding.
            bmp.recycle();
            // NO_WRAP keeps the base64 on one line, so the data URL contains no line breaks.
            return "data:image/png;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) {
            return "";
        }
    }

    /** 在主线程把一段 JS 推给 WebView 执行；没有 WebView 就不推。 */
    private void cb(final String js) {
        // Results are dropped silently without a WebView. evaluateJavascript must run on the
        // WebView's UI thread, so the script is posted there. Each script guards with "window.__x
        // && …", so a page lacking the handler does not throw.
        if (wv == null) return;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try { wv.evaluateJavascript(js, null); } catch (Throwable ignored) {}
            }
        });
    }

    /* ==================== 记忆 ==================== */

    @JavascriptInterface
    public String getMemory() {
        try {
            // Returns the stored string unparsed; deleteMemory expects it to be a JSON array.
            return Prefs.getMemory(act);
        } catch (Throwable t) {
            return "";
        }
    }

    /** 聊天记录。 */
    @JavascriptInterface
    public String getChatHistory() {
        try {
            return Prefs.getChatHistory(act);
        } catch (Throwable t) {
            return "";
        }
    }

    /** 清空聊天记录。 */
    @JavascriptInterface
    public void clearChatHistory() {
        // An empty string is what getChatHistory then returns.
        try { Prefs.setChatHistory(act, ""); } catch (Throwable ignored) {}
    }

    /** 删掉一条记忆。index 是前端拿到的下标。 */
    @JavascriptInterface
    public void deleteMemory(int index) {
        // Rebuilds the stored array without one position. Example: ["a","b","c"] with index 1
        // becomes ["a","c"]. An out-of-range or negative index copies everything unchanged.
        // Unparseable JSON throws and leaves storage untouched.
        try {
            String s = Prefs.getMemory(act);
            // Nothing stored means nothing to delete. This matches the empty string written by
            // clearMemory.
            if (s == null || s.length() == 0) return;
            JSONArray old = new JSONArray(s);
            JSONArray keep = new JSONArray();
            // opt copies each kept element whatever its JSON type, so objects and strings survive
            // alike.
            for (int i = 0; i < old.length(); i++) if (i != index) keep.put(old.opt(i));
            Prefs.setMemory(act, keep.toString());
        } catch (Throwable ignored) {}
    }

    /** 清空记忆。 */
    @JavascriptInterface
    public void clearMemory() {
        try { Prefs.setMemory(act, ""); } catch (Throwable ignored) {}
    }

    /**
     * Ethernet also counts as Wi-Fi, so only other transports, such as cellular, trigger
     * packDownload's data-usage dialog. Every missing piece along the way (service, active
     * network, capabilities) returns false, which means "ask first".
     */
    private boolean isWifiNet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return false;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } catch (Throwable t) {
            return false;  // 判不准就按非 Wi-Fi 处理，只是多弹一句
        }
    }

    /* ==================== 包管理 ==================== */

    /** 在线包清单：云端 JSON + 本机装着没，整合一起返回。 */
    @JavascriptInterface
    public void packList() {
        // 在后台线程拉清单，结果经回调交给前端
        new Thread(new Runnable() {
            // doPackList returns JSON text, which is spliced into the script unquoted as an object
            // literal argument.
            @Override public void run() {
                cb("window.__packListResult && window.__packListResult(" + doPackList() + ")");
            }
        }).start();
    }

    /**
     * Merges the cloud manifest with local install state into {ok, packs, used}. A manifest fetch
     * failure returns ok=false with a message and an empty packs array, so the page always gets a
     * packs field.
     */
    private String doPackList() {
        try {
            JSONArray cloud;
            try {
                cloud = PackManager.fetchManifest();
            } catch (Throwable e) {
                JSONObject err = new JSONObject();
                err.put("ok", false);
                err.put("msg", "网络不通，稍后再试");
                err.put("packs", new JSONArray());
                return err.toString();
            }
            JSONArray out = new JSONArray();
            for (int i = 0; i < cloud.length(); i++) {
                JSONObject p = cloud.optJSONObject(i);
                // Non-object manifest entries are skipped instead of failing the whole list.
                if (p == null) continue;
                JSONObject o = new JSONObject();
                String id = p.optString("id");
                o.put("id", id);
                // When the manifest has no name, the id doubles as the display name.
                o.put("name", p.optString("name", id));
                o.put("desc", p.optString("desc", ""));
                o.put("size", p.optLong("size", 0));
                o.put("version", p.optInt("version", 1));
                // A missing version defaults to 1, matching the "version" field written just
                // above.
                int cloudVer = p.optInt("version", 1);
                boolean has = PackManager.isInstalled(act, id);
                boolean isNew = PackManager.isInstalled(act, id, cloudVer);
                o.put("installed", has);
                // updatable is true only when the two-argument check reports the pack installed
                // and the three-argument check with cloudVer reports false.
                o.put("updatable", has && !isNew);
                o.put("cloudVer", cloudVer);
                o.put("localVer", PackManager.installedVersion(act, id));
                out.put(o);
            }
            JSONObject res = new JSONObject();
            res.put("ok", true);
            res.put("packs", out);
            res.put("used", PackManager.installedBytes(act));
            return res.toString();
        } catch (Throwable t) {
            // A hand-written literal, because building a JSONObject may be what failed.
            return "{\"ok\":false,\"packs\":[]}";
        }
    }

    /**
     * Installs on a new thread, since the dialog button that calls this runs on the UI thread and
     * PackManager.install returns only when it finishes. A null return means success; any other
     * string is the error shown to the page.
     */
    private void startPackDownload(final String id, final JSONObject meta) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // JSONObject.quote emits a double-quoted, escaped string, so any id or message
                    // stays a valid JS string literal inside the script.
                    cb("window.__packProgress && window.__packProgress(" + JSONObject.quote(id) + ",'download',0,'开始下载')");
                    String err = PackManager.install(act, meta, new PackManager.Progress() {
                        @Override
                        public void on(final String stage, final int pct, final String msg) {
                            // Each install stage is forwarded as __packProgress(id, stage, pct,
                            // msg), with pct passed as a bare number.
                            cb("window.__packProgress && window.__packProgress("
                                    + JSONObject.quote(id) + "," + JSONObject.quote(stage) + "," + pct + "," + JSONObject.quote(msg) + ")");
                        }
                    });
                    if (err == null) cb("window.__packDone && window.__packDone(" + JSONObject.quote(id) + ",true,'')");
                    else cb("window.__packDone && window.__packDone(" + JSONObject.quote(id) + ",false," + JSONObject.quote(err) + ")");
                } catch (Throwable t) {
                    // The exception text goes into the failure message here, unlike the generic
                    // message at the end of packDownload.
                    cb("window.__packDone && window.__packDone(" + JSONObject.quote(id) + ",false," + JSONObject.quote("下载出错：" + t) + ")");
                }
            }
        }).start();
    }

    /** 异步下载包：非 Wi-Fi 先问一句，提醒会耗流量。 */
    @JavascriptInterface
    public void packDownload(final String id) {
        // Fetches the manifest again and looks the pack up by id, so the install uses cloud
        // metadata rather than anything supplied by the page. Off Wi-Fi this thread only posts a
        // dialog and ends; the install then starts from the dialog's button.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONArray manifest = PackManager.fetchManifest();
                    final JSONObject meta = PackManager.findPack(manifest, id);
                    if (meta == null) {
                        cb("window.__packDone && window.__packDone(" + JSONObject.quote(id) + ",false,'云端没有这个包')");
                        return;
                    }
                    // Size is shown in MiB with one decimal. Example: 5242880 bytes / 1048576
                    // gives "5.0". A missing size shows "0.0".
                    if (!isWifiNet()) {
                        final String tip = "当前不是 Wi-Fi，这个包约 "
                                + String.format("%.1f", meta.optLong("size", 0) / 1048576.0)
                                + " MB，用流量下载会消耗流量，确定继续吗？";
                        // AlertDialog must be built and shown on the UI thread, so the prompt is
                        // posted there.
                        act.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                try {
                                    new AlertDialog.Builder(act)
                                            .setTitle("当前不是 Wi-Fi")
                                            .setMessage(tip)
                                            .setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
                                                @Override public void onClick(DialogInterface d, int w) {
                                                    startPackDownload(id, meta);
                                                }
                                            })
                                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                @Override public void onClick(DialogInterface d, int w) {
                                                    cb("window.__packDone && window.__packDone("
                                                            + JSONObject.quote(id) + ",false,'已取消')");
                                                }
                                            })
                                            .show();
                                } catch (Throwable t) { startPackDownload(id, meta); }
                            }
                        });
                        return;
                    }
                    // On Wi-Fi or Ethernet the install runs directly on this background thread,
                    // sending the same callbacks as startPackDownload.
                    cb("window.__packProgress && window.__packProgress(" + JSONObject.quote(id) + ",'download',0,'开始下载')");
                    String err = PackManager.install(act, meta, new PackManager.Progress() {
                        @Override
                        public void on(final String stage, final int pct, final String msg) {
                            cb("window.__packProgress && window.__packProgress("
                                    + JSONObject.quote(id) + "," + JSONObject.quote(stage) + "," + pct + "," + JSONObject.quote(msg) + ")");
                        }
                    });
                    if (err == null) cb("window.__packDone && window.__packDone(" + JSONObject.quote(id) + ",true,'')");
                    else cb("window.__packDone && window.__packDone(" + JSONObject.quote(id) + ",false," + JSONObject.quote(err) + ")");
                } catch (Throwable t) {
                    // Any failure here, including the manifest fetch, ends in one generic failure
                    // callback.
                    cb("window.__packDone && window.__packDone(" + JSONObject.quote(id) + ",false,'下载出错')");
                }
            }
        }).start();
    }

    @JavascriptInterface
    public String packRemove(String id) {
        // Runs synchronously on the calling thread and reports only PackManager.remove's boolean.
        try {
            boolean ok = PackManager.remove(act, id);
            JSONObject o = new JSONObject();
            o.put("ok", ok);
            return o.toString();
        } catch (Throwable t) {
            return "{\"ok\":false}";
        }
    }

    @JavascriptInterface
    public String packUsed() {
        try {
            // Thresholds at 1024 and 1048576 bytes. Examples: 512 gives "512 B", 1536 gives "1.5
            // KB", and 3145728 gives "3.0 MB".
            long b = PackManager.installedBytes(act);
            if (b < 1024) return b + " B";
            if (b < 1048576) return String.format("%.1f KB", b / 1024.0);
            return String.format("%.1f MB", b / 1048576.0);
        } catch (Throwable t) {
            return "0 B";
        }
    }

    /* ==================== 存东西：图 / 人设 / 风格 ==================== */

    @JavascriptInterface
    public void saveSoul(String name, String call, int person) {
        // The old name is read before the setters run, so the rename check compares against the
        // previous value. The name is stored as given, but the comparison uses trimmed text: prev
        // "Mimi" and name " Mimi " is not a rename.
        String prev = Prefs.getSoulName(act);
        String newName = (name == null) ? "" : name.trim();
        Prefs.setSoulName(act, name);
        // A blank or null call keeps the stored call, while name and person are always
        // overwritten.
        if (call != null && call.trim().length() > 0) Prefs.setSoulCall(act, call);
        Prefs.setSoulPerson(act, person);
        Prefs.setSoulDone(act, true);
        // 人设改了，旧的聊天记录清掉
        try { Prefs.setChatHistory(act, ""); } catch (Throwable ignored) {}
        // 本来叫啥现在还叫啥就不算改名
        if (newName.length() > 0 && prev != null && !newName.equals(prev.trim())) {
            // An empty new name never counts as a rename, even when it replaces a real one.
            Prefs.bumpCounter(act, "name_changes");
        }
        // Runs after the counter bump, so a rename achievement can unlock in the same call.
        try { Achievements.check(act); } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public void saveStyle(int frame, int border, int note) {
        // 只有真改了的那项才计数
        if (Prefs.getFrameStyle(act) != frame) Prefs.bumpCounter(act, "frame_changes");
        if (Prefs.getBorderStyle(act) != border) Prefs.bumpCounter(act, "border_changes");
        if (Prefs.getNoteStyle(act) != note) Prefs.bumpCounter(act, "note_changes");
        Prefs.setFrameStyle(act, frame);
        Prefs.setBorderStyle(act, border);
        Prefs.setNoteStyle(act, note);
        try { Achievements.check(act); } catch (Throwable ignored) {}
    }

    /**
     * 每日打卡：返回今日签语和当前连续天数。
     * 前端拿到 fresh==false 就是今天已打过。
     */
    @JavascriptInterface
    public String checkIn() {
        try {
            // The sign fields are read after doCheckIn, so a first check-in of the day already
            // returns the new sign. A repeat call returns the same sign with fresh=false.
            boolean fresh = Prefs.doCheckIn(act);
            JSONObject o = new JSONObject();
            o.put("fresh", fresh);
            o.put("text", Prefs.getSignText(act));
            o.put("yi", Prefs.getSignYi(act));
            o.put("ji", Prefs.getSignJi(act));
            o.put("streak", Prefs.getStreakDays(act));
            o.put("days", Prefs.getCompanionDays(act));
            try { Achievements.check(act); } catch (Throwable ignored) {}
            return o.toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    /* ==================== 存图 ==================== */

    /** 把图存到相册。返回 uri 字符串（存失败或旧系统给空串）。 */
    @JavascriptInterface
    public String saveImage(String dataUrl, String name) {
        // Returns "" on a bad data URL, a failed insert or write, and also after a successful save
        // on older systems. Only the Android 10+ path returns a usable uri string.
        try {
            byte[] png = decode(dataUrl);
            if (png == null) return "";
            // Example: name "My Pet!" becomes "MyPet_" + current millis + ".png".
            String fname = safeName(name) + "_" + System.currentTimeMillis() + ".png";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+：走 MediaStore，不用读写存储权限，图也进得了相册 App。
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, fname);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DS桌宠");
                // IS_PENDING=1 hides the entry from other apps while bytes are written. It is
                // cleared to 0 afterwards, and a failure in between removes the entry.
                cv.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                // ContentResolver.insert can return null, for example when the volume is
                // unavailable. Nothing has been written in that case.
                if (uri == null) return "";
                try (OutputStream os = act.getContentResolver().openOutputStream(uri)) {
                    os.write(png);
                    os.flush();
                } catch (Throwable t) { act.getContentResolver().delete(uri, null, null); throw t; }
                cv.clear();
                cv.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Clearing IS_PENDING makes the finished image visible to gallery apps.
                act.getContentResolver().update(uri, cv, null, null);
                // Saving counts toward share_count just like sharing does.
                Prefs.bumpCounter(act, "share_count");
                Achievements.check(act);
                toast("已保存到相册 Pictures/DS桌宠");
                return uri.toString();
            } else {
                File dir = act.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // Falls back to internal storage when external storage is unavailable.
                if (dir == null) dir = act.getFilesDir();
                // The mkdirs result is not checked. If the directory is missing, FileOutputStream
                // throws and the method returns "".
                dir.mkdirs();
                File f = new File(dir, fname);
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(png);
                    fos.flush();
                }
                Prefs.bumpCounter(act, "share_count");
                Achievements.check(act);
                toast("已保存到 " + f.getAbsolutePath());
                return "";
            }
        } catch (Throwable t) {
            return "";
        }
    }

    /** 把图直接分享出去。pkg 要分享的目标 App（空串 = 系统挑）。 */
    @JavascriptInterface
    public void shareImage(String dataUrl, final String name, final String pkg) {
        // 在调用线程解码，写文件和发意图放主线程
        final byte[] png;
        // Decoding happens on the calling bridge thread. A failure leaves png null, which the
        // UI-thread runnable reports with a toast. The temporary d exists because png must be
        // final for the inner class.
        byte[] d = null;
        try { d = decode(dataUrl); } catch (Throwable ignored) {}
        png = d;
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (png == null || png.length == 0) {
                    toast("生成图片失败了");
                    return;
                }
                // ShareProvider.writePng returns null on failure, which gets the same toast as a
                // decode failure.
                Uri uri = ShareProvider.writePng(act, png, safeName(name) + "_" + System.currentTimeMillis() + ".png");
                if (uri == null) {
                    toast("生成图片失败了");
                    return;
                }
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType("image/png");
                it.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content uri without holding storage permission
                // itself.
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // 分享意图发出去就记一次分享
                Prefs.bumpCounter(act, "share_count");
                try { Achievements.check(act); } catch (Throwable ignored) {}
                if (pkg != null && pkg.length() > 0) {
                    try {
                        it.setPackage(pkg);
                        // startActivity throws ActivityNotFoundException when the package is
                        // missing or cannot take the intent. The catch clears the package and
                        // falls through to the chooser.
                        act.startActivity(it);
                        return;
                    } catch (Throwable notInstalled) {
                        it.setPackage(null);   // 点的时候没装——退系统面板，别死路
                    }
                }
                try {
                    // The chooser throws only when no app at all can receive image/png, which
                    // leads to the toast.
                    act.startActivity(Intent.createChooser(it, "分享到"));
                } catch (Throwable t) {
                    toast("没有可用的分享应用");
                }
            }
        });
    }

    @JavascriptInterface
    public void toastMsg(String msg) { toast(msg); }

    @JavascriptInterface
    public void close() {
        // finish() is posted to the UI thread because bridge calls arrive on another thread.
        act.runOnUiThread(new Runnable() { @Override public void run() { act.finish(); } });
    }

    /* ==================== 录视频 ==================== */

    private VideoEncoder enc;
    /**
     * Overwritten with the output file name at each videoBegin.
     */
    private String videoName;

    /** 开始录。前端逐帧推 JPEG 进来，这里增量喂编码器。 */
    @JavascriptInterface
    public String videoBegin(int w, int h, int fps, int seconds) {
        // Any earlier session is released first, so only one encoder exists. ShareProvider.clear
        // runs before the new file is created in ShareProvider.dir. Returns "ok" or "err:" plus
        // the exception text.
        try {
            if (enc != null) { enc.release(); enc = null; }
            ShareProvider.clear(act);
            videoName = "dspet_" + System.currentTimeMillis() + ".mp4";
            File out = new File(ShareProvider.dir(act), videoName);
            enc = new VideoEncoder(w, h, fps, out);
            enc.start();
            return "ok";
        } catch (Throwable t) {
            // On failure enc ends null, so later videoFrame calls answer "no-session" rather than
            // feeding a broken encoder.
            try { if (enc != null) enc.release(); } catch (Throwable ignored) {}
            enc = null;
            return "err:" + t;
        }
    }

    @JavascriptInterface
    public String videoFrame(String dataUrl) {
        // "no-session" means videoBegin never succeeded, or the session was already ended or
        // cancelled. "bad-frame" covers a missing comma or empty bytes.
        if (enc == null) return "no-session";
        try {
            byte[] jpg = decode(dataUrl);
            if (jpg == null || jpg.length == 0) return "bad-frame";
            enc.addJpeg(jpg);
            return "ok";
        } catch (Throwable t) {
            return "err:" + t;
        }
    }

    /**
     * enc is nulled even when finish throws, so each session is finalized at most once. Only an
     * existing, non-empty file is returned.
     */
    private File finalizeVideo() {
        if (enc == null) return null;
        File f = null;
        try { f = enc.finish(); } catch (Throwable ignored) {}
        enc = null;
        return (f != null && f.exists() && f.length() > 0) ? f : null;
    }

    /** 编完直接叫出分享面板（或直发指定应用）。 */
    @JavascriptInterface
    public String videoEnd(int ms, String pkg) {
        // The session is consumed here, so a later saveVideo or videoEnd finds no encoder and
        // fails.
        File f = finalizeVideo();
        if (f == null) return "err:empty";
        // Looks the file up by name inside ShareProvider's directory, where videoBegin created it.
        Uri u = ShareProvider.uriFor(act, f.getName());
        if (u == null) return "err:uri";
        Prefs.bumpCounter(act, "share_count");
        try { Achievements.check(act); } catch (Throwable ignored) {}
        // shareUri only posts the intent, so this returns before the share sheet appears.
        shareUri(u, "video/mp4", pkg);
        // Size uses integer division. Example: 2560000 bytes gives "ok:2500KB".
        return "ok:" + (f.length() / 1024) + "KB";
    }

    /** 或者存相册。 */
    @JavascriptInterface
    public String saveVideo(String name) {
        // Also consumes the recording session, so the same clip cannot then go through videoEnd.
        try {
            File f = finalizeVideo();
            if (f == null) return "";
            String fname = safeName(name) + "_" + System.currentTimeMillis() + ".mp4";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Video.Media.DISPLAY_NAME, fname);
                cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                cv.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/DS桌宠");
                cv.put(MediaStore.Video.Media.IS_PENDING, 1);
                Uri uri = act.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                // A null insert returns "" after the session is already finalized, so the encoded
                // file stays in ShareProvider's directory.
                if (uri == null) return "";
                try (OutputStream os = act.getContentResolver().openOutputStream(uri);
                     FileInputStream fis = new FileInputStream(f)) {
                    // Copies in 64 KiB chunks. read returns -1 at end of stream, which ends the
                    // loop.
                    byte[] b = new byte[65536];
                    int n;
                    while ((n = fis.read(b)) > 0) os.write(b, 0, n);
                    os.flush();
                } catch (Throwable t) { act.getContentResolver().delete(uri, null, null); throw t; }
                cv.clear();
                cv.put(MediaStore.Video.Media.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the video only after every byte is copied.
                act.getContentResolver().update(uri, cv, null, null);
                Prefs.bumpCounter(act, "share_count");
                Achievements.check(act);
                toast("动图已存到相册 Movies/DS桌宠");
                return uri.toString();
            } else {
                // Falls back to internal storage when external storage is unavailable, matching
                // saveImage.
                File dir = act.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                if (dir == null) dir = act.getFilesDir();
                dir.mkdirs();
                File to = new File(dir, fname);
                try (FileInputStream fis = new FileInputStream(f);
                     FileOutputStream fos = new FileOutputStream(to)) {
                    byte[] b = new byte[65536];
                    int n;
                    while ((n = fis.read(b)) > 0) fos.write(b, 0, n);
                    fos.flush();
                }
                toast("动图已存到 " + to.getAbsolutePath());
                // On this path the copied file's location appears only in the toast.
                return "";
            }
        } catch (Throwable t) {
            return "";
        }
    }

    @JavascriptInterface
    public void videoCancel() {
        // Safe to call with no session. enc always ends null, so a stray videoFrame afterwards
        // answers "no-session".
        try { if (enc != null) enc.release(); } catch (Throwable ignored) {}
        enc = null;
    }

    /**
     * Same targeting rule as shareImage: try the named package first, then the system chooser,
     * then a toast if nothing can receive the mime type.
     */
    private void shareUri(final Uri uri, final String mime, final String pkg) {
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType(mime);
                it.putExtra(Intent.EXTRA_STREAM, uri);
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // 指定了目标应用就直发，没装再退面板
                if (pkg != null && pkg.length() > 0) {
                    try {
                        it.setPackage(pkg);
                        act.startActivity(it);
                        return;
                    } catch (Throwable notInstalled) {
                        it.setPackage(null);
                    }
                }
                try {
                    act.startActivity(Intent.createChooser(it, "分享到"));
                } catch (Throwable t) {
                    toast("没有可用的分享应用");
                }
            }
        });
    }

    /* ==================== 小工具 ==================== */

    /** data URL 取逗号后的 base64 解码；没有逗号就不认。 */
    private static byte[] decode(String dataUrl) {
        // Everything before the first comma is ignored. Example: "data:image/png;base64,<b64>"
        // decodes only <b64>. Base64.decode throws IllegalArgumentException on bad input, which
        // every caller catches.
        if (dataUrl == null) return null;
        int comma = dataUrl.indexOf(',');
        if (comma < 0) return null;
        return Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
    }

    /**
     * Keeps only ASCII letters, digits, '_' and '-', stopping once 40 are kept. Example: "小猫
     * Cat-1!" gives "Cat-1", while "小猫" keeps nothing and falls back to "dspet".
     */
    private static String safeName(String s) {
        if (s == null || s.length() == 0) return "dspet";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length() && b.length() < 40; i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-') b.append(c);
        }
        return b.length() == 0 ? "dspet" : b.toString();
    }

    /**
     * Posted to the UI thread so bridge-thread and background-thread callers can all use it.
     */
    private void toast(final String s) {
        act.runOnUiThread(new Runnable() {
            @Override public void run() { Toast.makeText(act, s, Toast.LENGTH_SHORT).show(); }
        });
    }

    /* ==================== Pro 高级版功能 ==================== */

    /** 高级版当前配置，连同音色分组一起给前端。 */
    @JavascriptInterface
    public String proGetConfig() {
        // Returns the stored key and token strings as they are, along with flags and the voice
        // catalogue, in one object for the settings page.
        try {
            JSONObject o = new JSONObject();
            o.put("dsKey", Prefs.getDsKey(act));
            o.put("dsModel", Prefs.getDsModel(act));
            o.put("volcKey", Prefs.getVolcKey(act));
            o.put("volcVoice", Prefs.getVolcVoice(act));
            o.put("rtAppId", Prefs.getRtAppId(act));
            o.put("rtToken", Prefs.getRtToken(act));
            o.put("rtOn", Prefs.isRtOn(act));
            o.put("ready", Prefs.getProReady(act));
            o.put("defaultVoice", Prefs.DEFAULT_VOICE);
            o.put("chatOn", Prefs.isChatOn(act));
            o.put("hasVoice", Prefs.hasChatVoice(act));
            o.put("consentTime", Prefs.getProConsent(act));
            o.put("consentVer", Prefs.getProConsentVer(act));
            o.put("volcVoiceOn", Prefs.getVolcVoiceOn(act));
            o.put("rtVoice", Prefs.getRtVoice(act));
            // 音色按组给：每组第一项是组名，后面是 id、显示名成对排列
            JSONArray groups = new JSONArray();
            for (String[] g : Prefs.VOICE_GROUPS) {
                JSONObject grp = new JSONObject();
                grp.put("name", g[0]);
                JSONArray items = new JSONArray();
                // Reads pairs after the group name. The i + 1 < g.length test drops a trailing
                // unpaired entry. Example: {"G","v1","One","v2"} yields one item, v1/One.
                for (int i = 1; i + 1 < g.length; i += 2) {
                    JSONObject item = new JSONObject();
                    item.put("id", g[i]);
                    item.put("label", g[i + 1]);
                    items.put(item);
                }
                grp.put("items", items);
                groups.put(grp);
            }
            o.put("voiceGroups", groups);
            // 当前所用音色的显示名
            o.put("voiceLabel", Prefs.voiceLabel(Prefs.getVolcVoice(act)));
            return o.toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    /**
     * 测 DeepSeek：后台拉一次模型列表验 key，通了就存住。结果经 window.__proTest 回调给前端。
     */
    @JavascriptInterface
    public void proTestDeepSeek(String key) {
        // Trims the key, then calls ChatApi.listModels on a new thread because it is a network
        // call. The key is stored with both setters only when r.ok. The result reaches the page
        // tagged 'ds'.
        final String k = (key == null) ? "" : key.trim();
        new Thread(new Runnable() {
            @Override public void run() {
                ChatApi.Result r = ChatApi.listModels(k);
                JSONObject o = new JSONObject();
                try {
                    o.put("ok", r.ok);
                    // A null models array counts as zero instead of throwing.
                    o.put("msg", r.ok ? ("已连通，拿到 " + (r.models == null ? 0 : r.models.length) + " 个模型") : r.brief());
                    JSONArray ms = new JSONArray();
                    if (r.ok && r.models != null) {
                        for (String m : r.models) ms.put(m);
                    }
                    o.put("models", ms);
                } catch (Throwable ignored) {}
                if (r.ok) {
                    Prefs.setDsKey(act, k);
                    Prefs.setDsOkKey(act, k);
                }
                cb("window.__proTest&&window.__proTest('ds'," + o.toString() + ")");
            }
        }).start();
    }

    /**
     * 试音色：后台合成一句试音，通了就存住 key。结果经 window.__proTest 回调给前端。
     */
    @JavascriptInterface
    public void proTestVolc(String apiKey, String voice) {
        final String k = (apiKey == null) ? "" : apiKey.trim();
        // A blank voice falls back to Prefs.DEFAULT_VOICE for the test. Only the key is stored on
        // success, never the voice.
        final String v = (voice == null || voice.trim().length() == 0) ? Prefs.DEFAULT_VOICE : voice.trim();
        new Thread(new Runnable() {
            @Override public void run() {
                ChatApi.Result r = ChatApi.tts(k, v, "能听到吗");
                JSONObject o = new JSONObject();
                try {
                    o.put("ok", r.ok);
                    o.put("msg", r.ok ? "已连通，语音合成成功" : r.brief());
                } catch (Throwable ignored) {}
                if (r.ok) {
                    Prefs.setVolcKey(act, k);
                    Prefs.setVolcOkKey(act, k);
                }
                cb("window.__proTest&&window.__proTest('volc'," + o.toString() + ")");
            }
        }).start();
    }

    /** 高级版设置保存入口，交给 proSave2。 */
    @JavascriptInterface
    public String proSave(String dsKey, String dsModel, String volcKey, String volcVoice) {
        // Keeps the older entry point working with the same arguments and result.
        return proSave2(dsKey, dsModel, volcKey, volcVoice);
    }

    /** 存实时语音引擎凭据。空也放行。 */
    @JavascriptInterface
    public String proSaveRt(String appId, String token) {
        // Blank or null values are stored as empty strings. hasKey reports whatever Prefs.hasRtKey
        // concludes from them.
        try {
            Prefs.setRtAppId(act, appId == null ? "" : appId.trim());
            Prefs.setRtToken(act, token == null ? "" : token.trim());
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("hasKey", Prefs.hasRtKey(act));
            return o.toString();
        } catch (Throwable t) { return "{\"ok\":false,\"msg\":\"保存失败\"}"; }
    }

    /** 单独存自动出声开关。 */
    @JavascriptInterface
    public String setVolcVoiceOn(boolean on) {
        try {
            Prefs.setVolcVoiceOn(act, on);
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("on", on);
            return o.toString();
        } catch (Throwable t) {
            return "{\"ok\":false}";
        }
    }

    /** 存实时语音音色。 */
    @JavascriptInterface
    public void setRtVoice(String voice) {
        // Stores the value exactly as passed, without trimming or a null check, unlike the other
        // setters.
        Prefs.setRtVoice(act, voice);
    }

    @JavascriptInterface
    public String proSetRtOn(boolean on) {
        try {
            // The flag is stored before the permission prompt, so it persists whatever the user
            // answers.
            Prefs.setRtOn(act, on);
            // 要开就顺手在主线程要麦克风权限；同意不同意都把开关存住
            if (on) {
                act.runOnUiThread(new Runnable() { @Override public void run() {
                    try {
                        if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED) {
                            // The request is asynchronous and posted to the UI thread, so the mic
                            // field below reflects the permission before the user has answered.
                            act.requestPermissions(
                                    new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                        }
                    } catch (Throwable ignored) {}
                } });
            }
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("on", on);
            // True only if RECORD_AUDIO was granted before this call.
            o.put("mic", act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED);
            return o.toString();
        } catch (Throwable t) { return "{\"ok\":false}"; }
    }

    /**
     * 测实时语音：只看 AppID/Token 填没填，不真连，结果总是 ok=false 加一句说明。
     */
    @JavascriptInterface
    public String proTestRt(String appId, String token) {
        // Both branches return ok=false; only the message tells the page whether both fields were
        // filled in.
        try {
            JSONObject r = new JSONObject();
            String a = appId == null ? "" : appId.trim();
            String t = token == null ? "" : token.trim();
            if (a.length() == 0 || t.length() == 0) {
                r.put("ok", false);
                r.put("msg", "AppID 和 Access Token 都要填");
            } else {
                r.put("ok", false);
                r.put("msg", "凭证格式看起来没问题，但实时语音引擎还在接入中（下一版可用）");
            }
            return r.toString();
        } catch (Throwable t) { return "{\"ok\":false}"; }
    }

    /**
     * 高级版设置保存。两个 key 都空就是清空并退出；否则 DeepSeek key 必须像样才存。
     * 返回 {ok, chatOn, hasVoice, msg}。
     */
    @JavascriptInterface
    public String proSave2(String dsKey, String dsModel, String volcKey, String volcVoice) {
        // Both keys blank means log out. Otherwise the trimmed chat key must be longer than 8
        // characters: "abcd1234" is rejected and "abcd12345" accepted. A rejection stores nothing,
        // even when the voice key is filled in.
        try {
            String ds = (dsKey == null) ? "" : dsKey.trim();
            String vk = (volcKey == null) ? "" : volcKey.trim();
            JSONObject o = new JSONObject();
            if (ds.length() == 0 && vk.length() == 0) {
                // 清空并退出，连同聊天记录
                Prefs.setDsKey(act, ""); Prefs.setDsOkKey(act, "");
                Prefs.setVolcKey(act, ""); Prefs.setVolcOkKey(act, "");
                Prefs.setProReady(act, false);
                // Logging out also wipes the chat history, so no conversation outlives its key.
                Prefs.setChatHistory(act, "");
                o.put("ok", true);
                o.put("chatOn", false);
                o.put("msg", "已清空并退出");
                return o.toString();
            }
            // 不做联通校验，只把 8 位及以下的当作没填
            if (ds.length() <= 8) {
                o.put("ok", false);
                o.put("msg", "DeepSeek 的 Key 还没填 —— 只填火山是不能聊天的");
                return o.toString();
            }
            Prefs.setDsKey(act, ds);
            // The model and voice are stored as passed, without trimming.
            Prefs.setDsModel(act, dsModel);
            Prefs.setVolcKey(act, vk);
            Prefs.setVolcVoice(act, volcVoice);
            Prefs.setProReady(act, true);
            // Consent time and version are rewritten on every accepted save, not just the first.
            Prefs.setProConsent(act, System.currentTimeMillis());
            Prefs.setProConsentVer(act, Prefs.PRO_CONSENT_VER);
            o.put("ok", true);
            o.put("chatOn", Prefs.isChatOn(act));
            o.put("hasVoice", Prefs.hasChatVoice(act));
            // The message follows Prefs.hasChatVoice after the new values are stored.
            o.put("msg", Prefs.hasChatVoice(act) ? "已保存 · 她会出声" : "已保存 · 只有文字气泡");
            return o.toString();
        } catch (Throwable t) {
            return "{\"ok\":false,\"msg\":\"保存失败\"}";
        }
    }

    /**
     * 打开外链。只放 http/https，拦掉 javascript:/file:/intent: 之类，长度也限在 512 以内。
     */
    @JavascriptInterface
    public void openUrl(String url) {
        if (url == null) return;
        try {
            String u = url.trim();
            if (u.isEmpty() || u.length() > 512) return;
            String lu = u.toLowerCase();
            if (!lu.startsWith("http://") && !lu.startsWith("https://")) return;
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
            // FLAG_ACTIVITY_NEW_TASK opens the link as its own task rather than inside this
            // activity's stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.runOnUiThread(new Runnable() { @Override public void run() {
                // startActivity throws ActivityNotFoundException when no app handles the link; it
                // is ignored silently.
                try { act.startActivity(intent); } catch (Throwable ignored) {}
            } });
        } catch (Throwable ignored) {}
    }
}
