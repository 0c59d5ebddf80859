/*
 * Keeps a process-wide clock offset, measured from a server's HTTP Date header, and adds it to the
 * device clock in now(). init loads the offset saved in Prefs once. syncAsync measures a fresh
 * offset in the background, keeps it in memory and persists it. calendar and ymd build on now(),
 * so every date they give already includes the offset.
 */
package com.ds.dspet;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

/**
 * 网络时间:用服务器响应的 Date 头与本机时间算出偏移,之后「本机时间 + 偏移」即为当前时间。
 * 未同步时沿用保存的偏移(默认 0)。
 */
public class NetTime {
    /**
     * Positive when the device clock is behind the server. Server 5000 ms ahead gives +5000.
     */
    private static volatile long offset = 0;   // 网络毫秒 - 本机毫秒
    /**
     * Set only by a successful sync in this process. Loading a saved offset does not set it.
     */
    private static volatile boolean synced = false;
    private static volatile boolean inited = false;

    /** 首次调用时读取持久化的偏移。 */
    public static void init(Context c) {
        // Runs once per process; now() calls it each time but only the first call reads Prefs. A
        // read failure falls back to offset 0.
        if (inited) return; inited = true;
        try { offset = Prefs.getTimeOffset(c); } catch (Throwable t) { offset = 0; }
    }
    public static long now(Context c) { init(c); return System.currentTimeMillis() + offset; }
    public static Calendar calendar(Context c) {
        // Uses the default time zone, applied to the corrected milliseconds.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now(c));
        return cal;
    }
    public static String ymd(Context c) { return ymd(calendar(c)); }
    public static String ymd(Calendar cal) {
        // Calendar months are zero-based, hence the + 1. Month index 0 prints as "01".
        return String.format(Locale.US, "%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /** 后台取一次网络时间校准偏移。 */
    public static void syncAsync(final Context c) {
        new Thread(new Runnable() { public void run() {
            try {
                HttpURLConnection cn = (HttpURLConnection) new URL(System.getProperty("dspet.clock_url", "https://clock-host.example/")).openConnection();
                // HEAD fetches only headers, and the 6 s timeouts bound how long the thread lives.
                cn.setConnectTimeout(6000); cn.setReadTimeout(6000); cn.setRequestMethod("HEAD");
                cn.setRequestProperty("Cache-Control", "no-cache");
                cn.connect();
                // Yields 0 when the header is missing or unparseable, which leaves everything
                // unchanged.
                long date = cn.getHeaderFieldDate("Date", 0);
                cn.disconnect();
                if (date > 0) {
                    // A Date header 2000 ms ahead of the device clock gives off = 2000.
                    long off = date - System.currentTimeMillis();
                    // 偏移超过 30 天视为异常,丢弃并沿用原有 offset
                    if (Math.abs(off) > 30L * 24 * 3600 * 1000) return;
                    offset = off; synced = true;
                    try { Prefs.setTimeOffset(c, off); } catch (Throwable t) {} // 持久化偏移
                }
            } catch (Throwable ig) { /* 离线就用本机时间 */ }
        } }).start();
    }
    public static boolean isSynced() { return synced; }
}
