/*
 * Persists the pet's settings, stats, streaks, calendars, achievements and cloud credentials as
 * static accessors over two private SharedPreferences files. The main file holds settings and
 * progress; the secret file holds user-entered keys, chat history, memory, reminders and consent.
 * Getters read straight from storage and clamp or default the value, and setters write through an
 * asynchronous apply(). Days are stored as fixed-width yyyyMMdd strings, and per-month day bitmaps
 * are keyed by yyyyMM, all taken from the calendar NetTime returns. The migrate methods are
 * one-shot upgrades guarded by a stored version stamp or flag, so calling them again does nothing.
 */
package com.ds.dspet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Every member is static and uses the Context only to open a prefs file. The only in-memory state
 * is cornerMaskCache.
 */
public class Prefs {

    private static final String NAME = "ds_pet_prefs";
    private static final String NAME_SECRET = "ds_pet_secret";

    /**
     * One stamp is shared by migrate, migrate13 and migrate131. Each of them only raises it and
     * returns early once it is at or above its own target, so a later migration also switches off
     * the earlier ones.
     */
    private static final String KEY_LAST_VER = "last_ver";
    private static final int VER_1_2 = 2;

    /**
     * migrate must run before migrate13 or migrate131, because either of those lifts the stamp to
     * 3 or more and this method then returns early without touching the scale.
     */
    public static void migrate(Context context) {
        SharedPreferences sp = sp(context);
        int last = sp.getInt(KEY_LAST_VER, 0);
        // A missing scale reads back as SCALE_DEF, 0.5, so only an explicitly stored 1.0 (within
        // 0.001) is rewritten.
        if (last >= VER_1_2) return;
        // 旧默认大小 1.0 归到新默认 0.5
        if (Math.abs(sp.getFloat(KEY_SCALE, SCALE_DEF) - 1.0f) < 0.001f) {
            sp.edit().putFloat(KEY_SCALE, SCALE_DEF).apply();
        }
        // This is a separate edit from the scale write, but both go to the same file and are
        // applied in order.
        sp.edit().putInt(KEY_LAST_VER, VER_1_2).apply();
    }

    private static final int VER_1_3 = 3;
    /**
     * This only raises the stamp to 3. On a stamp of 2 or less that also keeps migrate from
     * running afterwards.
     */
    public static void migrate13(Context context) {
        SharedPreferences sp = sp(context);
        int last = sp.getInt(KEY_LAST_VER, 0);
        if (last >= VER_1_3) return;
        sp.edit().putInt(KEY_LAST_VER, VER_1_3).apply();
    }

    // 只跑一次：把"省电少动"归为关闭，用标志位防重复执行
    private static final String KEY_PS_OFF_MIGRATED = "power_save_default_off_149";
    public static void migrate149(Context context) {
        SharedPreferences sp = sp(context);
        // This migration is guarded by its own flag rather than the version stamp, so it runs once
        // even on installs whose stamp is already high.
        if (sp.getBoolean(KEY_PS_OFF_MIGRATED, false)) return;
        // This forces power save off whatever its current value. It is one edit, so the flag and
        // the value are stored together.
        sp.edit().putBoolean(KEY_POWER_SAVE, false)
           .putBoolean(KEY_PS_OFF_MIGRATED, true).apply();
    }

    private static final int VER_1_31 = 4;
    private static final int VER_1_31B = 6;
    /**
     * With a stamp below 6 it runs. The streak repair runs only for stamps below 4, and the bitmap
     * backfill always runs because this point is only reached below 6. After that the stamp is set
     * to 6.
     */
    public static void migrate131(Context context) {
        SharedPreferences sp = sp(context);
        int last = sp.getInt(KEY_LAST_VER, 0);
        if (last >= VER_1_31B) return;
        // 有 checkin_day 却没有 streak_days 的老数据：最后签到是今天或昨天时，把连续天数接上为 1
        if (last < VER_1_31) try {
            int st = sp.getInt(KEY_STREAK, 0);
            String chk = sp.getString(KEY_CHECKIN_DAY, "");
            // A length of exactly 8 is the yyyyMMdd form. Streak repair is attempted only when no
            // positive streak count exists.
            if ((st <= 0) && chk != null && chk.length() == 8) {
                Calendar now = NetTime.calendar(context);
                String today = ymd(now);
                // add(DATE, -1) rolls back across month and year boundaries, so yesterday is
                // correct on the first day of a month.
                Calendar y = NetTime.calendar(context); y.add(Calendar.DATE, -1);
                String yesterday = ymd(y);
                if (chk.equals(today) || chk.equals(yesterday)) {
                    // The streak day is set to the check-in day itself, so getStreakDays and
                    // touchStreak treat that day as the last one recorded.
                    sp.edit().putString(KEY_STREAK_DAY, chk).putInt(KEY_STREAK, 1).apply();
                }
            }
        } catch (Throwable ignored) {}
        // Any exception in the backfill is swallowed, so a malformed value cannot stop the stamp
        // from advancing below. The repair is therefore not retried.
        if (last < VER_1_31B) try { backfillCheckInMasks(context); } catch (Throwable ignored) {}
        // The stamp is written last, after both repairs have been attempted.
        sp.edit().putInt(KEY_LAST_VER, VER_1_31B).apply();
    }

    // 补签到位图：先把最后签到日写进所在月；累计签到数比位图天数多时，
    // 再用有互动的日子从近到远补齐（最多回看 24 个月）。
    private static void backfillCheckInMasks(Context context) {
        SharedPreferences sp = sp(context);
        String chk = sp.getString(KEY_CHECKIN_DAY, "");
        // Step one sets the bit for the last check-in day in its own month. For example, a stored
        // day ending in 12 sets bit 1 << 11, which is 2048, in that month's cinday_ map.
        if (chk != null && chk.length() == 8) try {
            String mo = chk.substring(0, 6);
            int d = Integer.parseInt(chk.substring(6, 8));
            // Days outside 1..31 are ignored, so the shift stays inside an int.
            if (d >= 1 && d <= 31) {
                int old = sp.getInt(KEY_CHECKIN_PREFIX + mo, 0);
                sp.edit().putInt(KEY_CHECKIN_PREFIX + mo, old | (1 << (d - 1))).apply();
            }
        } catch (Throwable ignored) {}

        // getCheckInCount may itself store 1 when a check-in day exists but the count is missing.
        int wanted = getCheckInCount(context);
        // This counts check-in bits across every month from first meeting to now. The count
        // includes the bit just written above and the checkin_day fallback.
        int marked = getCheckInDayCount(context);
        int leftover = wanted - marked;
        // When the bitmaps already hold at least as many days as the cumulative count, nothing is
        // backfilled.
        if (leftover <= 0) return;

        // The backfill walks back from the current month for at most 24 months, stopping early
        // once leftover reaches zero.
        Calendar cur = NetTime.calendar(context);
        for (int i = 0; i < 24 && leftover > 0; i++) {
            // This is the same yyyyMM form that ym() builds, so the keys match those written by
            // noteInteract and doCheckIn.
            String mo = String.format("%04d%02d",
                    cur.get(Calendar.YEAR), cur.get(Calendar.MONTH) + 1);
            int interacted = sp.getInt(KEY_DAY_PREFIX + mo, 0);
            int checked = sp.getInt(KEY_CHECKIN_PREFIX + mo, 0);
            // 从月底往月初扫有互动、但还没签到位的日子
            int hits = 0;
            // getActualMaximum gives 28 to 31 for the month, so no bit past the month's end is
            // set. Scanning from the end fills the most recent days first. For example, with
            // leftover 3, interactions on days 2, 5 and 9, and day 9 already checked in, days 5
            // and 2 are marked and one day is carried into the previous month.
            for (int d = cur.getActualMaximum(Calendar.DAY_OF_MONTH); d >= 1 && leftover > 0; d--) {
                int bit = (1 << (d - 1));
                // Only days that had an interaction and are not yet checked in are counted.
                if ((interacted & bit) != 0 && (checked & bit) == 0) {
                    checked |= bit;
                    leftover--;
                    hits++;
                }
            }
            // The month is written only when at least one bit was added.
            if (hits > 0) sp.edit().putInt(KEY_CHECKIN_PREFIX + mo, checked).apply();
            // Only the month field matters here. Calendar clamps the day of month when it steps
            // into a shorter month, which does not change the key.
            cur.add(Calendar.MONTH, -1);
        }
    }

    /**
     * The platform keeps one instance per file name within a process, so opening the file on every
     * access reuses the same object.
     */
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * This is a separate file from NAME. Values stored here are invisible to sp() readers and the
     * other way round.
     */
    private static SharedPreferences spsec(Context c) {
        return c.getSharedPreferences(NAME_SECRET, Context.MODE_PRIVATE);
    }

    /**
     * These strings are the storage keys. Renaming one orphans every value already saved under it.
     */
    private static final String KEY_SCALE = "scale";
    private static final String KEY_ACTION = "action_freq";
    private static final String KEY_TALK = "talk_freq";
    private static final String KEY_EDGE = "edge_hide";
    private static final String KEY_ALPHA = "alpha";
    private static final String KEY_THROUGH = "click_through";
    private static final String KEY_BOOT = "boot_start";
    private static final String KEY_SOUL_NAME = "soul_name";
    private static final String KEY_SOUL_CALL = "soul_call";
    private static final String KEY_SOUL_PERSON = "soul_person";
    private static final String KEY_SOUL_DONE = "soul_done";
    private static final String KEY_NOTI_ON = "noti_on";
    private static final String KEY_NOTI_ALL = "noti_all";
    private static final String KEY_NOTI_MUTE = "noti_mute_self";
    private static final String KEY_NOTI_PKGS = "noti_pkgs";

    /**
     * Each slider has a min, max and default. Getters clamp on read and setters clamp on write, so
     * callers never see a value outside the range even if storage holds one.
     */
    public static final float SCALE_MIN = 0.4f, SCALE_MAX = 1.4f, SCALE_DEF = 0.5f;
    public static final float ACT_MIN = 0.3f, ACT_MAX = 2.5f, ACT_DEF = 1.0f;
    public static final float TALK_MIN = 0.0f, TALK_MAX = 3.0f, TALK_DEF = 1.0f;
    public static final float ALPHA_MIN = 0.2f, ALPHA_MAX = 1.5f, ALPHA_DEF = 1.0f;

    /**
     * The stored value is clamped on every read. For example, a stored 2.0 returns 1.4.
     */
    public static float getScale(Context c) {
        return clamp(sp(c).getFloat(KEY_SCALE, SCALE_DEF), SCALE_MIN, SCALE_MAX);
    }

    public static void setScale(Context c, float v) {
        sp(c).edit().putFloat(KEY_SCALE, clamp(v, SCALE_MIN, SCALE_MAX)).apply();
    }

    /**
     * Read and written by getTimeOffset and setTimeOffset near the end of the class.
     */
    private static final String KEY_TIME_OFFSET = "time_offset";

    public static float getAction(Context c) {
        return clamp(sp(c).getFloat(KEY_ACTION, ACT_DEF), ACT_MIN, ACT_MAX);
    }

    public static void setAction(Context c, float v) {
        sp(c).edit().putFloat(KEY_ACTION, clamp(v, ACT_MIN, ACT_MAX)).apply();
    }

    public static float getTalk(Context c) {
        return clamp(sp(c).getFloat(KEY_TALK, TALK_DEF), TALK_MIN, TALK_MAX);
    }

    public static void setTalk(Context c, float v) {
        sp(c).edit().putFloat(KEY_TALK, clamp(v, TALK_MIN, TALK_MAX)).apply();
    }

    /**
     * Edge hiding defaults to on when never set.
     */
    public static boolean getEdge(Context c) {
        return sp(c).getBoolean(KEY_EDGE, true);
    }

    public static void setEdge(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_EDGE, on).apply();
    }

    public static float getAlpha(Context c) {
        return clamp(sp(c).getFloat(KEY_ALPHA, ALPHA_DEF), ALPHA_MIN, ALPHA_MAX);
    }

    public static void setAlpha(Context c, float v) {
        sp(c).edit().putFloat(KEY_ALPHA, clamp(v, ALPHA_MIN, ALPHA_MAX)).apply();
    }

    /**
     * Click-through defaults to off.
     */
    public static boolean getThrough(Context c) {
        return sp(c).getBoolean(KEY_THROUGH, false);
    }

    public static void setThrough(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_THROUGH, on).apply();
    }

    /**
     * This uses a literal key that is not declared as a constant.
     */
    public static boolean getRated(Context c) {
        return sp(c).getBoolean("rated_132", false);
    }

    public static void setRated(Context c, boolean on) {
        sp(c).edit().putBoolean("rated_132", on).apply();
    }

    /**
     * Returns 0 when the value was never stored.
     */
    public static long getBootAt(Context c) {
        return sp(c).getLong("boot_at_132", 0L);
    }

    public static void setBootAt(Context c, long at) {
        sp(c).edit().putLong("boot_at_132", at).apply();
    }

    /**
     * Boot start defaults to off. Its setter appears further down, after the keep-alive accessors.
     */
    public static boolean getBootStart(Context c) {
        return sp(c).getBoolean(KEY_BOOT, false);
    }

    private static final String KEY_KEEPALIVE_TIPPED = "keepalive_tipped";
    public static boolean getKeepAliveTipped(Context c) {
        return sp(c).getBoolean(KEY_KEEPALIVE_TIPPED, false);
    }
    public static void setKeepAliveTipped(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_KEEPALIVE_TIPPED, on).apply();
    }

    public static void setBootStart(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_BOOT, on).apply();
    }

    private static final String KEY_STOPPED = "user_stopped";

    /**
     * Defaults to false, so a fresh install counts as not stopped by the user.
     */
    public static boolean isUserStopped(Context c) {
        return sp(c).getBoolean(KEY_STOPPED, false);
    }

    public static void setUserStopped(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_STOPPED, on).apply();
    }

    private static final String KEY_VOICE = "voice_on";

    /**
     * Defaults to on. This flag also gates isVoiceOn and hasChatVoice.
     */
    public static boolean getVoice(Context c) {
        return sp(c).getBoolean(KEY_VOICE, true);
    }

    // ---- 三项数值（饱腹/心情/陪伴，0-100，默认 80）----
    private static final int STAT_HUNGER = 0, STAT_MOOD = 1, STAT_COMPANION = 2;
    /**
     * Storage keys for hunger, mood and companion. KEY_STAT_AT holds the last decay time in
     * milliseconds, and KEY_STAT_DAY holds the last day settled as yyyyMMdd.
     */
    private static final String KEY_HUNGER = "stat_hunger";
    private static final String KEY_MOOD = "stat_mood";
    private static final String KEY_COMPANY = "stat_company";
    private static final String KEY_STAT_AT = "stat_decay_at";
    private static final String KEY_STAT_DAY = "stat_settle_day";

    /**
     * Only 0 and 1 select hunger and mood; any other index reads the companion key. Missing values
     * read as 80, and stored values are clamped into 0..100.
     */
    public static int getStat(Context c, int which) {
        int v = sp(c).getInt(which == STAT_HUNGER ? KEY_HUNGER : (which == STAT_MOOD ? KEY_MOOD : KEY_COMPANY), 80);
        return v < 0 ? 0 : (v > 100 ? 100 : v);
    }

    public static void setStat(Context c, int which, int v) {
        String k = which == STAT_HUNGER ? KEY_HUNGER : (which == STAT_MOOD ? KEY_MOOD : KEY_COMPANY);
        // Clamps into 0..100 before storing, so addStat cannot overflow the range.
        if (v < 0) v = 0; if (v > 100) v = 100;
        sp(c).edit().putInt(k, v).apply();
    }

    /**
     * This is a read-modify-write through the clamped getter and setter. For example, 95 plus 10
     * stores 100, and 5 minus 20 stores 0.
     */
    public static void addStat(Context c, int which, int delta) {
        setStat(c, which, getStat(c, which) + delta);
    }

    /** 按距上次结算流逝的时间衰减三项数值，写回并返回 {饱腹, 心情, 陪伴}。 */
    public static int[] decayStats(Context c) {
        // On the very first call the stored time is 0, so nothing decays and only the defaults of
        // 80 plus the current time are written. The same happens if now is not after the stored
        // time.
        SharedPreferences sp = sp(c);
        long now = NetTime.now(c);
        long at = sp.getLong(KEY_STAT_AT, 0L);
        int h = getStat(c, STAT_HUNGER), m = getStat(c, STAT_MOOD), co = getStat(c, STAT_COMPANION);
        if (at > 0L && now > at) {
            // dh is the elapsed time in hours. For example, 10 hours later hunger loses 15 and
            // mood loses 10 at the end of this branch.
            double dh = (now - at) / 3_600_000.0;
            // 跨日结算：按上次结算日到今天的天数调整陪伴
            String today = ymd(NetTime.calendar(c));
            // The block below runs at most once per calendar day, because it finishes by storing
            // today as the settle day.
            String last = sp.getString(KEY_STAT_DAY, "");
            if (!today.equals(last)) {
                // The gap defaults to one day when the last settle day is missing or cannot be
                // parsed.
                long daysAgo = 1;
                if (last.length() == 8) try {
                    // This is midnight of the last settle day. Calendar months are zero-based,
                    // hence the -1.
                    Calendar dLast = NetTime.calendar(c); dLast.set(Integer.parseInt(last.substring(0,4)), Integer.parseInt(last.substring(4,6))-1, Integer.parseInt(last.substring(6,8)), 0,0,0); dLast.set(Calendar.MILLISECOND,0);
                    Calendar dNow = NetTime.calendar(c); dNow.setTimeInMillis(now); dNow.set(Calendar.HOUR_OF_DAY,0); dNow.set(Calendar.MINUTE,0); dNow.set(Calendar.SECOND,0); dNow.set(Calendar.MILLISECOND,0);
                    // Rounding absorbs a one-hour daylight-saving shift between the two midnights,
                    // and the gap is at least 1. For example, a settle day two days back gives 2.
                    daysAgo = Math.max(1, Math.round((dNow.getTimeInMillis() - dLast.getTimeInMillis()) / 86_400_000.0));
                } catch (Throwable ignored) {}
                // 上次结算到今天 0 点之间的衰减（饱腹每小时 1.5，心情每小时 1.0）
                Calendar midToday = NetTime.calendar(c); midToday.setTimeInMillis(now); midToday.set(Calendar.HOUR_OF_DAY, 0); midToday.set(Calendar.MINUTE, 0); midToday.set(Calendar.SECOND, 0); midToday.set(Calendar.MILLISECOND, 0);
                // spanH is the number of hours from the last decay time to today's midnight.
                double spanH = (midToday.getTimeInMillis() - at) / 3_600_000.0;
                // h1 and m1 are the values projected at midnight. They only decide the companion
                // change; the stored hunger and mood come from the full span further down.
                int h1 = Math.max(0, h - (int)(spanH * 1.5)), m1 = Math.max(0, m - (int)(spanH * 1.0));
                // When the last settle was yesterday and both projected values are at least 70,
                // companion gains 3, capped at 100. For example, hunger 90 and mood 85 stamped at
                // 20:00 give spanH 4, h1 84 and m1 81, so companion gains 3.
                if (daysAgo == 1 && last.length() == 8) {
                    if (h1 >= 70 && m1 >= 70) { co += 3; if (co > 100) co = 100; }
                } else if (daysAgo >= 2) {
                    // mid is the number of whole days skipped between the two settle days. For
                    // example, daysAgo 4 gives mid 3, which is subtracted only if both projected
                    // values are below 30.
                    int mid = (int)(daysAgo - 1);
                    if (mid > 0 && h1 < 30 && m1 < 30) co = Math.max(0, co - mid);
                }
                // Storing today here keeps the day-change adjustment from repeating on later calls
                // the same day.
                sp.edit().putString(KEY_STAT_DAY, today).apply();
            }
            // The int cast truncates. For example, 0.6 hours gives 0.9 for hunger, which becomes
            // 0, so that call leaves hunger unchanged.
            int dH = (int)(dh * 1.5), dM = (int)(dh * 1.0);
            if (dH > 0) h = Math.max(0, h - dH);
            if (dM > 0) m = Math.max(0, m - dM);
            double days = dh / 24.0;
            // Only absences longer than 7 days cost companion, 5 per extra day. For example, 9
            // days away gives (9 - 7) * 5, which is 10.
            if (days > 7) { int dC = (int)((days - 7) * 5); if (dC > 0) co = Math.max(0, co - dC); }
        }
        // All three values and the new time are always written together, even when nothing
        // decayed.
        sp.edit().putInt(KEY_HUNGER, h).putInt(KEY_MOOD, m).putInt(KEY_COMPANY, co)
            .putLong(KEY_STAT_AT, now).apply();
        return new int[]{h, m, co};
    }

    private static final String KEY_VOICE_PACK = "voice_pack";
    /**
     * Negative voice-pack values read and store as 0. There is no upper bound here.
     */
    public static int getVoicePack(Context c) { int v = sp(c).getInt(KEY_VOICE_PACK, 0); return v < 0 ? 0 : v; }
    public static void setVoicePack(Context c, int m) { sp(c).edit().putInt(KEY_VOICE_PACK, m < 0 ? 0 : m).apply(); }

    public static void setVoice(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_VOICE, on).apply();
    }

    // 震动反馈，默认开
    private static final String KEY_SHAKE = "shake_on";

    public static boolean getShake(Context c) {
        return sp(c).getBoolean(KEY_SHAKE, true);
    }

    public static void setShake(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_SHAKE, on).apply();
    }

    private static final String KEY_PRIVACY = "privacy_ok";

    /**
     * Privacy consent defaults to false until set.
     */
    public static boolean getPrivacyOk(Context c) {
        return sp(c).getBoolean(KEY_PRIVACY, false);
    }

    public static void setPrivacyOk(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_PRIVACY, on).apply();
    }

    private static final String KEY_BASE_W = "base_w";

    /**
     * Returns 0 when no base width was stored.
     */
    public static int getBaseW(Context c) {
        return sp(c).getInt(KEY_BASE_W, 0);
    }

    public static void setBaseW(Context c, int v) {
        sp(c).edit().putInt(KEY_BASE_W, v).apply();
    }

    // ---- 通知响应 ----
    public static boolean getNotiOn(Context c) {
        // Notification response defaults to on, respond-to-all to off, and muting self to on.
        return sp(c).getBoolean(KEY_NOTI_ON, true);
    }

    public static void setNotiOn(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_NOTI_ON, on).apply();
    }

    public static boolean getNotiAll(Context c) {
        return sp(c).getBoolean(KEY_NOTI_ALL, false);
    }

    public static void setNotiAll(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_NOTI_ALL, on).apply();
    }

    public static boolean getNotiMuteSelf(Context c) {
        return sp(c).getBoolean(KEY_NOTI_MUTE, true);
    }

    public static void setNotiMuteSelf(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_NOTI_MUTE, on).apply();
    }

    /** 用户勾选要响应的应用包名 */
    public static Set<String> getNotiPackages(Context c) {
        // Returns a fresh HashSet, or an empty one when nothing is stored, so callers can modify
        // the result without touching the set held by the prefs.
        Set<String> s = sp(c).getStringSet(KEY_NOTI_PKGS, null);
        return s == null ? new HashSet<String>() : new HashSet<String>(s);
    }

    public static void setNotiPackages(Context c, Set<String> pkgs) {
        // null stores an empty set. Otherwise a copy is stored, so later changes to the caller's
        // set are not picked up.
        sp(c).edit().putStringSet(KEY_NOTI_PKGS, pkgs == null ? Collections.<String>emptySet()
                : new HashSet<String>(pkgs)).apply();
    }

    // ---- 最近收到的通知：只记时间、来源包名和计数 ----
    private static final String KEY_NOTI_LAST = "noti_last_at";
    private static final String KEY_NOTI_LASTPKG = "noti_last_pkg";
    private static final String KEY_NOTI_COUNT = "noti_count";
    private static final String KEY_NOTI_PASS = "noti_pass";

    /**
     * The time is stamped with System.currentTimeMillis, not NetTime. The total rises by one on
     * every call, and the passed count rises only when passed is true.
     */
    public static void noteNotiSeen(Context c, String pkg, boolean passed) {
        SharedPreferences.Editor e = sp(c).edit();
        e.putLong(KEY_NOTI_LAST, System.currentTimeMillis());
        e.putString(KEY_NOTI_LASTPKG, pkg == null ? "" : pkg);
        // Both counts are read before the edit is applied, and a single editor writes them with
        // the timestamp and package.
        e.putInt(KEY_NOTI_COUNT, getNotiCount(c) + 1);
        if (passed) e.putInt(KEY_NOTI_PASS, getNotiPassed(c) + 1);
        e.apply();
    }

    public static long getNotiLastAt(Context c) {
        return sp(c).getLong(KEY_NOTI_LAST, 0L);
    }

    public static String getNotiLastPkg(Context c) {
        String s = sp(c).getString(KEY_NOTI_LASTPKG, "");
        return s == null ? "" : s;
    }

    public static int getNotiCount(Context c) {
        return sp(c).getInt(KEY_NOTI_COUNT, 0);
    }

    public static int getNotiPassed(Context c) {
        return sp(c).getInt(KEY_NOTI_PASS, 0);
    }

    /**
     * The time and package keys are removed, so their getters fall back to 0 and an empty string.
     */
    public static void clearNotiStats(Context c) {
        sp(c).edit().remove(KEY_NOTI_LAST).remove(KEY_NOTI_LASTPKG)
                .putInt(KEY_NOTI_COUNT, 0).putInt(KEY_NOTI_PASS, 0).apply();
    }

    // ---- 渲染模式：0..2 ----
    private static final String KEY_RENDER = "render_mode";

    /**
     * Reading can write: a stored 3 is rewritten once as mode 0 with power save on. Any other
     * value outside 0..2 returns 0 without being rewritten.
     */
    public static int getRenderMode(Context c) {
        // 旧值 3 转为模式 0 + 省电开
        int v = sp(c).getInt(KEY_RENDER, 0);
        if (v == 3) { sp(c).edit().putInt(KEY_RENDER, 0).putBoolean(KEY_POWER_SAVE, true).apply(); v = 0; }
        return (v < 0 || v > 2) ? 0 : v;
    }

    public static void setRenderMode(Context c, int v) {
        // Setter input outside 0..2 is stored as 0, which matches what the getter would return
        // anyway.
        if (v < 0 || v > 2) v = 0;
        sp(c).edit().putInt(KEY_RENDER, v).apply();
    }

    private static final String KEY_POWER_SAVE = "power_save";
    public static boolean getPowerSave(Context c) {
        // Power save defaults to off. migrate149 and getRenderMode both write this key.
        return sp(c).getBoolean(KEY_POWER_SAVE, false);
    }
    public static void setPowerSave(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_POWER_SAVE, on).apply();
    }

    private static final String KEY_LAST_RENDER = "last_render";

    public static String getLastRender(Context c) {
        // A null stored string is turned into an empty string for callers.
        String s = sp(c).getString(KEY_LAST_RENDER, "");
        return s == null ? "" : s;
    }

    public static void setLastRender(Context c, String mode) {
        sp(c).edit().putString(KEY_LAST_RENDER, mode == null ? "" : mode).apply();
    }

    // ============================================================
    // 名字、称呼与性格
    // ============================================================

    /** 宠物名字，默认「小鲸」 */
    public static String getSoulName(Context c) {
        // Stored names are trimmed, and a blank name falls back to the default, so getSoulName
        // never returns an empty string.
        String s = sp(c).getString(KEY_SOUL_NAME, "");
        return (s == null || s.trim().length() == 0) ? "小鲸" : s.trim();
    }
    /** 是否已设置名字（空串即未设置） */
    public static boolean hasSoulName(Context c) {
        // Lets callers tell a user-chosen name apart from the default that getSoulName fills in.
        String s = sp(c).getString(KEY_SOUL_NAME, ""); return s != null && s.trim().length() > 0;
    }
    public static void setSoulName(Context c, String n) {
        // null is stored as an empty string, which reads back as unset.
        sp(c).edit().putString(KEY_SOUL_NAME, n == null ? "" : n.trim()).apply();
    }

    /** 宠物对用户的称呼，默认「主人」 */
    public static String getSoulCall(Context c) {
        // Same trimming and fallback rule as getSoulName, with the default form of address.
        String s = sp(c).getString(KEY_SOUL_CALL, "");
        return (s == null || s.trim().length() == 0) ? "主人" : s.trim();
    }
    /** 是否已设置称呼（同 hasSoulName） */
    public static boolean hasSoulCall(Context c) {
        String s = sp(c).getString(KEY_SOUL_CALL, ""); return s != null && s.trim().length() > 0;
    }
    public static void setSoulCall(Context c, String n) {
        sp(c).edit().putString(KEY_SOUL_CALL, n == null ? "" : n.trim()).apply();
    }

    /**
     * PERSON_NAMES and PERSON_DESCS are parallel by index, and that index is the value stored
     * under soul_person.
     */
    public static final String[] PERSON_NAMES = {"温柔", "傲娇", "元气", "毒舌", "粘人"};

    public static final String[] PERSON_DESCS = {
        "轻声细语，处处为你着想",
        "嘴上不承认，身体很诚实",
        "精力旺盛的小太阳",
        "吐槽型，但只是嘴上坏",
        "一刻都不想离开你"
    };

    /**
     * The stored index is clamped to 0..4 using the names array length, so
     * PERSON_NAMES[getSoulPerson] never goes out of bounds.
     */
    public static int getSoulPerson(Context c) {
        int v = sp(c).getInt(KEY_SOUL_PERSON, 0);
        if (v < 0) return 0;
        return v > PERSON_NAMES.length - 1 ? PERSON_NAMES.length - 1 : v;
    }

    // 菜单主题 0..2
    private static final String KEY_THEME = "menu_theme";
    /**
     * Out-of-range stored themes read as 0.
     */
    public static int getTheme(Context c) {
        int v = sp(c).getInt(KEY_THEME, 0);
        return (v < 0 || v > 2) ? 0 : v;
    }
    public static void setTheme(Context c, int v) {
        // The setter clamps to the nearest end instead. For example, 5 stores 2 and -1 stores 0.
        if (v < 0) v = 0; else if (v > 2) v = 2;
        sp(c).edit().putInt(KEY_THEME, v).apply();
    }

    public static void setSoulPerson(Context c, int i) {
        // Two separate ifs on one line clamp into the valid index range.
        if (i < 0) i = 0; if (i > PERSON_NAMES.length - 1) i = PERSON_NAMES.length - 1;
        sp(c).edit().putInt(KEY_SOUL_PERSON, i).apply();
    }
    public static String getSoulPersonName(Context c) {
        // Safe to index because getSoulPerson always clamps.
        return PERSON_NAMES[getSoulPerson(c)];
    }

    public static boolean getSoulDone(Context c) {
        return sp(c).getBoolean(KEY_SOUL_DONE, false);
    }
    public static void setSoulDone(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_SOUL_DONE, on).apply();
    }

    /** 把文案里的 {pet}/{call} 换成宠物名字和对用户的称呼。 */
    public static String renderSoul(Context c, String line) {
        // Null or empty input returns an empty string. Every occurrence of each placeholder is
        // replaced, and the name and form of address are read fresh on each call.
        if (line == null || line.length() == 0) return "";
        return line.replace("{pet}", getSoulName(c))
                   .replace("{call}", getSoulCall(c));
    }

    // ============================================================
    // 陪伴、连续天数与互动
    // ============================================================

    private static String ym(Calendar c) {
        // Builds yyyyMM. Calendar.MONTH is zero-based, so the first month of a year becomes 01.
        return String.format("%04d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
    }

    // ---- 首次见面 / 陪伴天 ----
    private static final String KEY_FIRST_MEET = "first_meet";
    public static long getFirstMeet(Context c) {
        // The first meeting is set lazily: the first read of a missing value stores the current
        // time, so the first call to getCompanionDays or getCheckInDayCount fixes it.
        long v = sp(c).getLong(KEY_FIRST_MEET, 0L);
        if (v == 0L) { v = NetTime.now(c); sp(c).edit().putLong(KEY_FIRST_MEET, v).apply(); }
        return v;
    }
    /** 陪伴天数：按日历日算，首次见面当天为第 1 天。 */
    public static int getCompanionDays(Context c) {
        Calendar t0 = NetTime.calendar(c); t0.setTimeInMillis(getFirstMeet(c));
        Calendar t1 = NetTime.calendar(c);
        // Both calendars are moved to midnight so the difference counts calendar days, not 24-hour
        // spans.
        for (Calendar x : new Calendar[]{t0, t1}) { x.set(Calendar.HOUR_OF_DAY, 0); x.set(Calendar.MINUTE, 0); x.set(Calendar.SECOND, 0); x.set(Calendar.MILLISECOND, 0); }
        // The +1 makes the first-meeting day count as day 1. For example, first meeting yesterday
        // returns 2. Rounding keeps a daylight-saving day, 23 or 25 hours long, a whole day.
        return (int) Math.max(1L, Math.round((t1.getTimeInMillis() - t0.getTimeInMillis()) / 86400000.0) + 1L);
    }

    // ---- 连续天数 ----
    private static final String KEY_STREAK = "streak_days";
    private static final String KEY_STREAK_DAY = "streak_last_day";
    public static int getTotalInteract(Context c) {
        // Incremented only by noteInteract.
        return sp(c).getInt(KEY_INTERACT, 0);
    }

    /** 连续天数；最后一天不是今天或昨天则已断，返回 0。 */
    public static int getStreakDays(Context c) {
        SharedPreferences sp = sp(c);
        // The stored count is never reset here; a broken streak is only reported as 0.
        int n = sp.getInt(KEY_STREAK, 0);
        String last = lastSeenDay(sp);
        // Old data with a recorded day but no count is treated as a one-day streak.
        if (n <= 0 && last.length() > 0) n = 1;
        if (n > 0 && last.length() != 0) {
            // A streak whose last day is today or yesterday is still alive. For example, a count
            // of 5 with yesterday as the last day returns 5, and the same count two days later
            // returns 0.
            if (ymd(NetTime.calendar(c)).equals(last)) return Math.max(1, n);
            Calendar y = NetTime.calendar(c); y.add(Calendar.DATE, -1);
            if (ymd(y).equals(last)) return Math.max(1, n);
        }
        return 0;
    }

    // 连续记录的最后一天：streak_last_day 与 checkin_day 中较晚的一个
    private static String lastSeenDay(SharedPreferences sp) {
        // The day is taken from two sources, because both doCheckIn and noteInteract extend the
        // streak.
        String streak = sp.getString(KEY_STREAK_DAY, "");
        String chk = sp.getString(KEY_CHECKIN_DAY, "");
        if (streak == null) streak = "";
        if (chk == null) chk = "";
        // Values that are not exactly 8 characters are dropped, so the comparison below only sees
        // yyyyMMdd strings.
        if (streak.length() != 8) streak = "";
        if (chk.length() != 8) chk = "";
        // Fixed-width yyyyMMdd strings sort in date order, so the string comparison picks the
        // later day. If both are empty, the result is empty.
        return chk.compareTo(streak) > 0 ? chk : streak;
    }

    // 今天首次记录时续上连续天数：昨天记过则 +1，否则从 1 重新开始
    private static int touchStreak(Context c, SharedPreferences sp, String today) {
        // Only the first call on a given day writes anything. Later calls that day return the
        // current count unchanged.
        String last = lastSeenDay(sp);
        int n = sp.getInt(KEY_STREAK, 0);
        if (n <= 0 && last.length() > 0) n = 1;
        if (!today.equals(last)) {
            Calendar y = NetTime.calendar(c); y.add(Calendar.DATE, -1);
            // A last day of yesterday extends the streak, for example from 4 to 5. Any older last
            // day restarts it at 1.
            if (ymd(y).equals(last)) n++; else n = 1;
            // Only the streak day is written here, never checkin_day, so doCheckIn still sees its
            // own day as unset until it writes it.
            sp.edit().putString(KEY_STREAK_DAY, today).putInt(KEY_STREAK, Math.max(1, n)).apply();
        }
        return Math.max(1, n);
    }

    public static long getLastSeen(Context c) {
        // Returns 0 when nothing was recorded, which daysSinceLastSeen treats as no gap.
        return sp(c).getLong(KEY_LAST_SEEN, 0L);
    }

    // 每月互动日位图：bit(d-1) 表示当月第 d 天有过互动
    private static final String KEY_DAY_PREFIX = "day_mask_";
    public static void noteSeen(Context c) {
        sp(c).edit().putLong(KEY_LAST_SEEN, NetTime.now(c)).apply();
    }

    private static final String KEY_INTERACT = "total_interact";

    public static void noteInteract(Context c) {
        // today's bit is 1 shifted by day-of-month minus 1. For example, day 17 sets 1 << 16 in
        // the month's map.
        Calendar now = NetTime.calendar(c);
        String day = ymd(now), month = ym(now);
        int bit = 1 << (now.get(Calendar.DAY_OF_MONTH) - 1), m = sp(c).getInt(KEY_DAY_PREFIX + month, 0) | bit;
        // The streak is updated before the batch below. touchStreak writes through its own editor.
        touchStreak(c, sp(c), day);
        // daycnt_ counts interactions per day. cnt_day_max keeps the highest daily count ever
        // reached and is readable through getCounter("day_max").
        int dcnt = sp(c).getInt("daycnt_" + day, 0) + 1;
        int dmax = Math.max(sp(c).getInt("cnt_day_max", 0), dcnt);
        // 12 月 31 日或 1 月 1 日有互动时记一次跨年
        boolean ny = (now.get(Calendar.MONTH) + 1 == 12 && now.get(Calendar.DAY_OF_MONTH) == 31) ||
                      (now.get(Calendar.MONTH) + 1 == 1 && now.get(Calendar.DAY_OF_MONTH) == 1);
        // Stored as 1 rather than incremented, so getCounter("new_year") only reports whether it
        // ever happened.
        if (ny) sp(c).edit().putInt("cnt_new_year", 1).apply();
        // One editor stores the month map, the daily counters, the total and the last-seen time
        // together. The total is read before this write.
        sp(c).edit().putInt(KEY_DAY_PREFIX + month, m).putInt("daycnt_" + day, dcnt).putInt("cnt_day_max", dmax)
                .putInt(KEY_INTERACT, getTotalInteract(c) + 1).putLong(KEY_LAST_SEEN, NetTime.now(c)).apply();
    }

    /** 这一天有没有互动过（给日历用） */
    public static boolean hasInteractOn(Context c, int y, int mo, int d) {
        // mo is 1-based here, unlike Calendar.MONTH. A day outside 1..31 returns false before any
        // shift.
        String ym = String.format("%04d%02d", y, mo);
        int m = sp(c).getInt(KEY_DAY_PREFIX + ym, 0);
        return d >= 1 && d <= 31 && (m & (1 << (d - 1))) != 0;
    }

    // ---- 亲密度：互动次数 + 陪伴天数×5；等级 LV1..10 ----
    public static int getAffection(Context c) {
        // For example, 40 interactions over 10 companion days give 40 + 50, which is 90.
        return getTotalInteract(c) + getCompanionDays(c) * 5;
    }

    /**
     * AFF_LV[i] is the minimum affection for level i + 1, in ascending order.
     */
    private static final int[] AFF_LV = {0, 20, 60, 150, 300, 600, 1000, 1800, 3000, 5000}; // LV1..10 门槛
    public static int getAffectionLevel(Context c) {
        int s = getAffection(c), lv = 1;
        // The loop keeps the last threshold reached. For example, 90 passes 0, 20 and 60 but not
        // 150, so the level is 3.
        for (int i = 0; i < AFF_LV.length; i++) if (s >= AFF_LV[i]) lv = i + 1;
        return lv;
    }
    /** 下一级的门槛值；已满级返回 0 */
    public static int getAffectionToNext(Context c) {
        int lv = getAffectionLevel(c);
        // AFF_LV[lv] is the next level's threshold because lv is 1-based. For example, level 3
        // returns 150, which is the threshold itself, not the points still needed.
        return lv >= AFF_LV.length ? 0 : Math.max(1, AFF_LV[lv]);
    }
    // ---- 成就解锁位 ----
    private static final String KEY_ACHV = "achv_mask";          // bit = 成就 index（0..63）
    public static boolean isAchvUnlocked(Context c, int idx) {
        // Indexes outside the 64 bits of the long report locked.
        if (idx < 0 || idx >= 64) return false;
        return (sp(c).getLong(KEY_ACHV, 0L) & (1L << idx)) != 0L;
    }
    /** 解锁成就；此前未解锁则返回 true，否则 false */
    public static boolean unlockAchv(Context c, int idx) {
        if (idx < 0 || idx >= 64) return false;
        long m = sp(c).getLong(KEY_ACHV, 0L), b = 1L << idx;
        // A repeat unlock returns false without writing, so callers can react to a new unlock
        // exactly once.
        if ((m & b) != 0L) return false;
        sp(c).edit().putLong(KEY_ACHV, m | b).apply(); return true;
    }
    /**
     * The number of achievements unlocked is the count of set bits.
     */
    public static int getAchvCount(Context c) { return Long.bitCount(sp(c).getLong(KEY_ACHV, 0L)); }

    private static final String KEY_FRAME_STYLE = "frame_style";
    private static final String KEY_BORDER_STYLE = "border_style";
    private static final String KEY_NOTE_STYLE = "note_style";
    /**
     * These style values have no range checks. Border style defaults to 1, and the other two
     * default to 0.
     */
    public static int getFrameStyle(Context c) { return sp(c).getInt(KEY_FRAME_STYLE, 0); }
    public static void setFrameStyle(Context c, int v) { sp(c).edit().putInt(KEY_FRAME_STYLE, v).apply(); }
    public static int getBorderStyle(Context c) { return sp(c).getInt(KEY_BORDER_STYLE, 1); }
    public static void setBorderStyle(Context c, int v) { sp(c).edit().putInt(KEY_BORDER_STYLE, v).apply(); }
    public static int getNoteStyle(Context c) { return sp(c).getInt(KEY_NOTE_STYLE, 0); }
    public static void setNoteStyle(Context c, int v) { sp(c).edit().putInt(KEY_NOTE_STYLE, v).apply(); }

    // ---- 签到日历 ----
    private static final String KEY_CHECKIN_DAY = "checkin_day";
    /** 从首次见面的月份到本月，签到位图里的天数合计 */
    public static int getCheckInDayCount(Context c) {
        // Walks month by month from the first-meeting month to the current month, summing the set
        // bits of each check-in map. The count includes the checkin_day fallback in
        // getCheckInMask.
        Calendar t0 = NetTime.calendar(c); t0.setTimeInMillis(getFirstMeet(c));
        Calendar t1 = NetTime.calendar(c);
        int y0 = t0.get(Calendar.YEAR), m0 = t0.get(Calendar.MONTH);
        int y1 = t1.get(Calendar.YEAR), m1 = t1.get(Calendar.MONTH);
        int total = 0;
        // The walk is capped at 120 months, so it always ends.
        for (int i = 0; i < 120; i++) { // 最多 120 个月
            // m0 is zero-based, while getCheckInMask expects a 1-based month, hence + 1.
            total += Integer.bitCount(getCheckInMask(c, y0, m0 + 1));
            if (y0 == y1 && m0 == m1) break;
            // Steps to the next month, rolling from the last month into the first month of the
            // next year.
            if (m0 + 1 > 11) { y0++; m0 = 0; } else m0++;
        }
        return total;
    }

    // ---- 累计计数（键名 cnt_*）----
    public static int getCounter(Context c, String key) {
        // All counters share the cnt_ prefix with cnt_day_max, cnt_new_year and cnt_checkin_count,
        // so getCounter can read those too.
        return sp(c).getInt("cnt_" + key, 0);
    }
    /**
     * A read-modify-write that returns the new value. For example, the first bump of a fresh key
     * returns 1.
     */
    public static int bumpCounter(Context c, String key) {
        int n = getCounter(c, key) + 1;
        sp(c).edit().putInt("cnt_" + key, n).apply();
        return n;
    }
    public static void setCounter(Context c, String key, int n) {
        // Negative values are stored as 0.
        sp(c).edit().putInt("cnt_" + key, Math.max(0, n)).apply();
    }

    // 见过的场景标签集合
    private static final String KEY_SCENE_SET = "scene_set";
    /**
     * Null or empty tags are ignored. The stored set is copied before adding, and the write only
     * happens when the tag is new, so duplicates cost nothing.
     */
    public static void noteScene(Context c, String tag) {
        if (tag == null || tag.length() == 0) return;
        Set<String> s = sp(c).getStringSet(KEY_SCENE_SET, null);
        Set<String> ns = s == null ? new HashSet<String>()
                                   : new HashSet<String>(s);
        if (ns.add(tag)) sp(c).edit().putStringSet(KEY_SCENE_SET, ns).apply();
    }
    public static int getSceneCount(Context c) {
        Set<String> s = sp(c).getStringSet(KEY_SCENE_SET, null);
        return s == null ? 0 : s.size();
    }
    // 经历过的节日 ID 集合
    private static final String KEY_FEST_SET = "fest_set";
    /**
     * Same copy-then-add rule as noteScene, but for festival IDs in their own set.
     */
    public static void noteFestival(Context c, String festId) {
        if (festId == null || festId.length() == 0) return;
        Set<String> s = sp(c).getStringSet(KEY_FEST_SET, null);
        Set<String> ns = s == null ? new HashSet<String>()
                                   : new HashSet<String>(s);
        if (ns.add(festId)) sp(c).edit().putStringSet(KEY_FEST_SET, ns).apply();
    }
    public static int getFestivalCount(Context c) {
        Set<String> s = sp(c).getStringSet(KEY_FEST_SET, null);
        return s == null ? 0 : s.size();
    }

    // 隐藏旗标位（0..31）
    private static final String KEY_FLAGS = "hidden_flags";
    /**
     * Flags live in the 32 bits of an int. Bits outside 0..31 read false, and setFlag ignores
     * them.
     */
    public static boolean getFlag(Context c, int bit) {
        if (bit < 0 || bit >= 32) return false;
        return (sp(c).getInt(KEY_FLAGS, 0) & (1 << bit)) != 0;
    }
    public static void setFlag(Context c, int bit, boolean on) {
        if (bit < 0 || bit >= 32) return;
        int m = sp(c).getInt(KEY_FLAGS, 0);
        // Sets or clears a single bit, leaving the others as they were.
        m = on ? (m | (1 << bit)) : (m & ~(1 << bit));
        sp(c).edit().putInt(KEY_FLAGS, m).apply();
    }

    // 到过的屏幕角落位图（bit 0..3）
    private static int cornerMaskCache = -1; // -1 表示还没从 SP 读取

    /**
     * The cache loads from storage on first use, so repeat visits to a known corner return without
     * a read or write. Bits outside 0..3 are ignored.
     */
    public static void noteCorner(Context c, int bit) {
        if (bit < 0 || bit > 3) return;
        if (cornerMaskCache < 0) cornerMaskCache = sp(c).getInt("corner_mask", 0);
        int mask = 1 << bit;
        if ((cornerMaskCache & mask) != 0) return; // 已记过
        cornerMaskCache |= mask;
        // Only the first visit to each corner is written.
        sp(c).edit().putInt("corner_mask", cornerMaskCache).apply();
    }
    public static int getCornerCount(Context c) {
        // This reads storage rather than the cache, so it reflects writes from noteCorner once
        // they are applied.
        int mask = sp(c).getInt("corner_mask", 0);
        return Integer.bitCount(mask);
    }

    // ---- 今日签文与宜忌 ----
    public static final String[] SIGN_TEXT = {
        "今天也有人在惦记你",
        "慢一点也没关系",
        "你已经做得很好了",
        "值得被好好对待",
        "今天会有小小的好运",
        "心里想的事会顺一点",
        "适合把烦恼先放一放",
        "会有人懂你的意思",
        "今天的风是温柔的",
        "累了就休息，不用硬撑",
        "你想的人也在想你",
        "今天适合做点喜欢的事",
        "不完美也很可爱",
        "往前走一步就够",
        "好消息在路上",
        "今天可以对自己宽容一点",
        "有人偷偷在意着你",
        "把想说的话说出口吧",
        "安静地待着也很好",
        "今天的你比昨天更稳了",
        "早点睡，梦里都是好事",
        "今天适合和自己和解",
        "你担心的那件事会没事的",
        "有人在等你的消息",
        "今天可以少吃一点苦",
        "心里的结会松开一点",
        "会遇到一件小确幸",
        "今天的光刚刚好",
        "允许自己歇一会儿",
        "你想做的事今天可以开始",
        "今天会有人夸你",
        "别急，一切都来得及",
        "今天的饭要好好吃",
        "会收到一条让你开心的消息",
        "你今天很好看",
        "把手机放下十分钟吧",
        "今天的运气往你这边偏",
        "有人记得你说过的话",
        "可以稍微任性一点点",
        "今天的路是顺的",
        "该放下的就放下吧",
        "给自己买点小东西",
        "今天适合早一点收工",
        "你会想起一个很久没联系的人",
        "今天的努力不会白费",
        "说出口的话会有人接住",
        "今天适合把桌面收拾干净",
        "心里的期待会落到实处",
        "今天可以不用那么懂事",
        "会有一个瞬间让你觉得值得",
        "你比想象中更有力量",
        "今天适合听一首老歌",
        "有人在心里给你留了位置",
        "慢慢走也是往前",
        "今天的甜会多一点",
        "你会被温柔以待",
        "今天适合做一件小而确定的事",
        "别把难过留到明天",
        "你想要的那个答案会来的",
        "今天就到这里，也很好",
    };

    /**
     * Day of year never exceeds 366, so year * 400 + day gives a different value for every day.
     * For example, day 100 of year Y gives Y * 400 + 100.
     */
    private static int signSeed(Context c) {
        Calendar cal = NetTime.calendar(c);
        return cal.get(Calendar.YEAR) * 400 + cal.get(Calendar.DAY_OF_YEAR);
    }
    private static int signId(Context c) {
        // sign_id holds the id drawn at the latest check-in and is never cleared, so that text
        // stays until the next check-in.
        int id = sp(c).getInt(KEY_SIGN_ID, -1);
        if (id < 0 || id >= SIGN_TEXT.length)
            id = Math.abs(signSeed(c)) % SIGN_TEXT.length; // 没有有效签文时按日期取
        return id;
    }
    /**
     * Valid because signId always returns an index inside SIGN_TEXT.
     */
    public static String getSignText(Context c) {
        return SIGN_TEXT[signId(c)];
    }

    public static final String[] SIGN_YI = {
        "早睡", "吃好吃的", "出门走走", "摸摸鱼", "喝热水", "听老歌", "夸夸自己",
        "整理桌面", "早点回家", "对人说谢谢", "晒晒太阳", "发呆", "撒个娇", "给自己买花",
        "慢慢吃饭", "抱一下在意的人", "写点什么", "换条路回家", "洗个热水澡", "看一场日落",
        "把计划写下来", "深呼吸", "说一句心里话", "睡个午觉", "和朋友聊聊天", "做一件小手工",
        "认真喝水", "早点关灯", "对自己说声辛苦", "拍一张好看的照片",
    };
    public static final String[] SIGN_JI = {
        "熬夜", "想太多", "自我怀疑", "空腹硬撑", "跟人较劲", "久坐不起", "翻旧账",
        "为难自己", "边吃边刷手机", "把话憋着", "省着不给自己花", "凌晨看手机", "硬撑",
        "反复内耗", "盯着别人的生活看", "把情绪咽下去", "急着下结论", "一个人扛",
        "熬夜看剧", "委屈自己迁就别人", "跟家人赌气", "迟到", "刷到停不下来",
        "把话说太满", "深夜做决定", "边走路边看手机", "忘记吃饭", "跟自己过不去",
        "把喜欢的事一拖再拖", "逞强",
    };
    /**
     * Comma-separated ids of the most recent draws, at most 12 after each check-in.
     */
    private static final String KEY_SIGN_HIST = "sign_hist"; // 最近抽到的签文 id（逗号分隔）
    private static final String KEY_SIGN_ID = "sign_id";
    /**
     * The do and don't lines are both derived from the same sign id, so they stay fixed for the
     * day. With 30 entries, id 4 gives (4 * 7 + 3) % 30, which is 1, so the second entry.
     */
    public static String getSignYi(Context c) {
        return SIGN_YI[Math.abs(signId(c) * 7 + 3) % SIGN_YI.length];
    }
    public static String getSignJi(Context c) {
        // Uses the same id with different multipliers. For example, id 4 gives (4 * 13 + 5) % 30,
        // which is 27.
        return SIGN_JI[Math.abs(signId(c) * 13 + 5) % SIGN_JI.length];
    }

    /** 今天是否已签到 */
    public static boolean hasCheckInToday(Context c) {
        // Compares only the stored day string. The bitmap is not consulted.
        return ymd(NetTime.calendar(c)).equals(sp(c).getString(KEY_CHECKIN_DAY, ""));
    }

    /** 签到：今天首次签到时抽一条近期没抽过的签文、记入签到位图并返回 true；已签过返回 false。 */
    public static boolean doCheckIn(Context c) {
        // Checks whether today is already checked in, draws a sign not in recent history, extends
        // the streak, and stores everything in one edit. Returns true only on the first check-in
        // of the day.
        SharedPreferences sp = sp(c);
        Calendar now = NetTime.calendar(c);
        String day = ymd(now);
        String mo = String.format("%04d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        // Today's bit in the month map. For example, day 3 gives 1 << 2, which is 4.
        int bit = 1 << (now.get(Calendar.DAY_OF_MONTH) - 1);
        int mask = sp.getInt(KEY_CHECKIN_PREFIX + mo, 0);
        // When this month's map is empty, the last check-in day is folded in if it falls in this
        // month. This keeps data that has only checkin_day consistent with the map.
        if (mask == 0) {
            String ci = sp.getString(KEY_CHECKIN_DAY, "");
            if (ci != null && ci.length() == 8 && ci.startsWith(mo)) try {
                int cd = Integer.parseInt(ci.substring(6, 8));
                if (cd >= 1 && cd <= 31) mask |= 1 << (cd - 1);
            } catch (Throwable ignored) {}
        }
        // Both the stored day and today's bit must show no check-in before a new one is recorded.
        if (!day.equals(sp.getString(KEY_CHECKIN_DAY, "")) && (mask & bit) == 0) {
            int n = SIGN_TEXT.length;
            // An empty history splits into one empty string, which fails to parse and is skipped.
            String[] hist = sp.getString(KEY_SIGN_HIST, "").split(",");
            Set<Integer> seen = new HashSet<>();
            for (String h : hist) {
                try { seen.add(Integer.parseInt(h.trim())); } catch (Throwable ignored) {}
            }
            // 几乎抽遍时清空历史重来
            if (seen.size() >= n - 1) { seen.clear(); hist = new String[0]; }
            Random rnd = new Random(System.nanoTime());
            int id;
            // Ids are redrawn until one is not in the recent history.
            do { id = rnd.nextInt(n); } while (seen.contains(id));
            // 历史只留最近 11 条，再接上本次
            int keep = Math.min(hist.length, 11);
            StringBuilder sb = new StringBuilder();
            for (int i = hist.length - keep; i < hist.length; i++) {
                String t = hist[i] == null ? "" : hist[i].trim();
                if (t.length() > 0) sb.append(t).append(',');
            }
            sb.append(id);
            // This must run before checkin_day is written. lastSeenDay reads that key, and if
            // today were already stored there, the streak would not advance.
            touchStreak(c, sp, day);
            // The day, sign id, history, month map and cumulative count are written in one edit.
            // The count comes from getCheckInCount, which may first store 1 for old data.
            sp.edit().putString(KEY_CHECKIN_DAY, day).putInt(KEY_SIGN_ID, id)
                    .putString(KEY_SIGN_HIST, sb.toString()).putInt(KEY_CHECKIN_PREFIX + mo, bit | mask)
                    .putInt(KEY_CHECKIN_COUNT, getCheckInCount(c) + 1).apply();
            return true;
        }
        // On a day already checked in, a month map that lacks today's bit is repaired with the
        // seeded mask.
        if ((bit & sp.getInt(KEY_CHECKIN_PREFIX + mo, 0)) == 0) {
            sp.edit().putInt(KEY_CHECKIN_PREFIX + mo, mask).apply();
        }
        return false;
    }

    // 每月签到位图：bit(d-1) 表示当月第 d 天签过到
    private static final String KEY_CHECKIN_PREFIX = "cinday_";

    /** 某年某月的签到位图；位图为空时用 checkin_day 兜底 */
    public static int getCheckInMask(Context c, int y, int m) {
        // m is 1-based here.
        String mo = String.format("%04d%02d", y, m);
        int mask = sp(c).getInt(KEY_CHECKIN_PREFIX + mo, 0);
        // An empty stored map falls back to a single bit for checkin_day when that day is in the
        // requested month. The fallback is not written back.
        if (mask == 0) {
            String ci = sp(c).getString(KEY_CHECKIN_DAY, "");
            if (ci != null && ci.length() == 8 && ci.startsWith(mo)) try {
                int cd = Integer.parseInt(ci.substring(6, 8));
                if (cd >= 1 && cd <= 31) mask = (1 << (cd - 1));
            } catch (Throwable ignored) {}
        }
        return mask;
    }

    public static boolean hasCheckInOn(Context c, int y, int m, int d) {
        // Days outside 1..31 return false before any shift.
        return d >= 1 && d <= 31 && (getCheckInMask(c, y, m) & (1 << (d - 1))) != 0;
    }

    /** 累计签到天数 */
    private static final String KEY_CHECKIN_COUNT = "cnt_checkin_count";
    public static int getCheckInCount(Context c) {
        // Reading can write: with no count but a stored check-in day, 1 is stored and returned.
        int v = sp(c).getInt(KEY_CHECKIN_COUNT, 0);
        // 有签到日却没有计数时补为 1
        if (v == 0 && sp(c).getString(KEY_CHECKIN_DAY, "").length() > 0)
            sp(c).edit().putInt(KEY_CHECKIN_COUNT, (v = 1)).apply();
        // Returns 0 when neither a count nor a check-in day exists.
        return v;
    }

    /** 今天首次调用返回 true 并记下日期，之后当天都返回 false */
    public static boolean trySignToday(Context c) {
        // Uses its own sign_day key, independent of doCheckIn and checkin_day.
        String day = ymd(NetTime.calendar(c));
        if (day.equals(sp(c).getString(SIGN_DAY_KEY, ""))) return false;
        sp(c).edit().putString(SIGN_DAY_KEY, day).apply();
        return true;
    }

    /** 同 trySignToday，用于每日一次的感谢 */
    public static boolean tryThanksToday(Context c) {
        // Kept under its own thanks_day key, so it does not interfere with trySignToday.
        String day = ymd(NetTime.calendar(c));
        if (day.equals(sp(c).getString(KEY_THANKS_DAY, ""))) return false;
        sp(c).edit().putString(KEY_THANKS_DAY, day).apply();
        return true;
    }

    /** 距上次见面隔了几个日历日；没有记录返回 0 */
    public static int daysSinceLastSeen(Context c) {
        // Returns 0 when no time was ever recorded.
        long last = getLastSeen(c);
        if (last <= 0L) return 0;
        Calendar t0 = NetTime.calendar(c); t0.setTimeInMillis(last);
        Calendar t1 = NetTime.calendar(c);
        for (Calendar x : new Calendar[]{t0, t1}) { x.set(Calendar.HOUR_OF_DAY, 0); x.set(Calendar.MINUTE, 0); x.set(Calendar.SECOND, 0); x.set(Calendar.MILLISECOND, 0); }
        // This is the difference between the two midnights, rounded to whole days across a
        // daylight-saving change. The same day gives 0, and yesterday gives 1.
        return (int) Math.max(0L, Math.round((t1.getTimeInMillis() - t0.getTimeInMillis()) / 86400000.0));
    }

    /** 久别重逢的招呼；不到 2 天返回 null */
    public static String getReunionLine(Context c) {
        // Thresholds are tested from the largest down. A gap of 2 returns the last line, and a gap
        // of 0 or 1 returns null.
        int days = daysSinceLastSeen(c);
        if (days >= 30) return "……你终于回来了。我等了好久好久，还以为你不要我了。";
        if (days >= 7) return "好久不见…我每天都数着日子等你呢。";
        if (days >= 3) return "三天没来了，是不是很忙呀？我很想你的。";
        if (days >= 2) return "昨天没来哦，今天要补上！";
        return null;
    }

    private static final String KEY_SIZE_MAX_DAY = "size_max_day";
    private static final String KEY_SIZE_MIN_DAY = "size_min_day";
    public static void noteSizeDay(Context c, boolean max) {
        // Stores today under the max or the min key. sizeBothToday needs both to equal today.
        sp(c).edit().putString(max ? KEY_SIZE_MAX_DAY : KEY_SIZE_MIN_DAY, ymd(NetTime.calendar(c))).apply();
    }

    /** 今天是否既调到过最大也调到过最小 */
    public static boolean sizeBothToday(Context c) {
        // True only when both keys hold today's yyyyMMdd, so an adjustment made on an earlier day
        // does not count.
        String day = ymd(NetTime.calendar(c));
        return day.equals(sp(c).getString(KEY_SIZE_MAX_DAY, ""))
                && day.equals(sp(c).getString(KEY_SIZE_MIN_DAY, ""));
    }

    /** 把 [min,max] 内的值换算成 0..100 的进度 */
    public static int toProgress(float v, float min, float max) {
        // An empty or inverted range returns 0. For example, a scale of 0.5 in 0.4..1.4 gives 0.1
        // / 1.0 * 100, which is 10.
        if (max <= min) return 0;
        return Math.round((clamp(v, min, max) - min) / (max - min) * 100.0f);
    }

    public static float fromProgress(int p, float min, float max) {
        // This is the inverse of toProgress. For example, p = 10 in 0.4..1.4 gives 0.5, and p
        // beyond 100 clamps to the max.
        return clamp((max - min) * (p / 100.0f) + min, min, max);
    }

    private static final String KEY_LAST_SEEN = "last_seen_at";
    private static final String KEY_THANKS_DAY = "thanks_day";

    private static String ymd(Calendar c) {
        // Zero-padded yyyyMMdd. This fixed width is what lets lastSeenDay compare days as strings.
        return String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Used only by trySignToday.
     */
    private static final String SIGN_DAY_KEY = "sign_day";

    // 音色分组：{组名, id, 名字, id, 名字, ...}
    public static final String[][] VOICE_GROUPS = {
        { "角色扮演",
            "ICL_uranus_zh_female_huopodiaoman_tob",        "活泼刁蛮（默认）",
            "ICL_uranus_zh_female_aojiaonvyou_tob",         "傲娇女友",
            "ICL_uranus_zh_female_yuanqitianmei_tob",       "元气甜妹",
            "ICL_uranus_zh_female_tiexinnvyou_tob",         "贴心女友",
            "ICL_uranus_zh_female_chuliannvyou_tob",        "初恋女友",
            "ICL_uranus_zh_female_jiaoruoluoli_tob",        "娇弱萝莉",
            "ICL_uranus_zh_female_tiaopigongzhu_tob",       "调皮公主",
            "ICL_uranus_zh_female_bingjiaomengmei_tob",     "病娇萌妹",
            "ICL_uranus_zh_female_keainvsheng_tob",         "可爱女生",
            "ICL_uranus_zh_female_tianmeijiaoqiao_tob",     "甜美娇俏",
            "ICL_uranus_zh_female_nuanxinxuejie_tob",       "暖心学姐",
            "ICL_uranus_zh_female_zhixinjiejie_tob",        "知心姐姐",
            "ICL_uranus_zh_female_tiexinguimi_tob",         "贴心闺蜜",
            "ICL_uranus_zh_female_tiexinmeimei_tob",        "贴心妹妹",
            "ICL_uranus_zh_female_wenrounvshen_tob",        "温柔女神",
            "ICL_uranus_zh_female_wenroubaiyueguang_tob",   "温柔白月光",
            "ICL_uranus_zh_female_wumeiyujie_tob",          "妩媚御姐",
            "ICL_uranus_zh_female_xingganyujie_tob",        "性感御姐",
            "ICL_uranus_zh_female_qinglenggaoya_tob",       "清冷高雅",
            "ICL_uranus_zh_female_chengshujiejie_tob",      "成熟姐姐",
            "ICL_uranus_zh_female_lingdongxinxin_tob",      "灵动欣欣",
            "ICL_uranus_zh_female_ruanmengtangtang_tob",    "软萌糖糖",
            "ICL_uranus_zh_female_ruanmengtuanzi_tob",      "软萌团子",
            "ICL_uranus_zh_female_qingtianmeimei_tob",      "清甜莓莓",
            "ICL_uranus_zh_female_tianmeixiaoju_tob",       "甜美小橘",
            "zh_female_sajiaoxuemei_uranus_bigtts",         "撒娇学妹",
            "zh_female_gufengshaoyu_uranus_bigtts",         "古风少御",
            "zh_female_yingtaowanzi_uranus_bigtts",         "樱桃丸子",
            "zh_female_cancan_uranus_bigtts",               "知性灿灿",
        },
        { "常用女声",
            "zh_female_vv_uranus_bigtts",                   "Vivi（多语种）",
            "zh_female_xiaohe_uranus_bigtts",               "小何",
            "zh_female_qingxinnvsheng_uranus_bigtts",       "清新女声",
            "zh_female_tianmeixiaoyuan_uranus_bigtts",      "甜美小源",
            "zh_female_tianmeitaozi_uranus_bigtts",         "甜美桃子",
            "zh_female_shuangkuaisisi_uranus_bigtts",       "爽快思思",
            "zh_female_linjianvhai_uranus_bigtts",          "邻家女孩",
            "zh_female_mengyatou_uranus_bigtts",            "萌丫头",
            "zh_female_tiexinnvsheng_uranus_bigtts",        "贴心女声",
            "zh_female_wenroushunv_uranus_bigtts",          "温柔淑女",
            "zh_female_gaolengyujie_uranus_bigtts",         "高冷御姐",
            "zh_female_kailangjiejie_uranus_bigtts",        "开朗姐姐",
            "zh_female_sophie_uranus_bigtts",               "魅力苏菲",
            "zh_female_qiaopinv_uranus_bigtts",             "俏皮女声",
            "zh_female_roumeinvyou_uranus_bigtts",          "柔美女友",
            "zh_female_meilinvyou_uranus_bigtts",           "魅力女友",
            "zh_female_tvbnv_uranus_bigtts",                "TVB 女声",
            "zh_female_liuchangnv_uranus_bigtts",           "流畅女声",
            "zh_female_zhixingnv_uranus_bigtts",            "知性女声",
            "zh_female_kefunvsheng_uranus_bigtts",          "暖阳女声",
            "zh_female_shaoergushi_uranus_bigtts",          "少儿故事",
            "zh_female_xiaoxue_uranus_bigtts",              "儿童绘本",
        },
        { "经典 1.0",
            "zh_female_yuanqinvyou_moon_bigtts",            "元气女友（1.0）",
            "zh_female_qingxinnvsheng_moon_bigtts",         "清新女声（1.0）",
            "zh_female_wanwanxiaohe_moon_bigtts",           "湾湾小何（1.0）",
            "zh_female_wanqudashu_moon_bigtts",             "弯曲大树（1.0）",
            "BV001_streaming",                              "通用女声 BV001",
        },
    };
    /** 按音色 id 查显示名，找不到原样返回 */
    public static String voiceLabel(String id) {
        // Index 0 of each group is the group name, so ids sit at odd indexes with their label
        // right after. An unknown id is returned as is, and null or empty returns an empty string.
        if (id == null || id.length() == 0) return "";
        for (String[] g : VOICE_GROUPS) {
            // The bound i + 1 < length ensures a label exists after each id.
            for (int i = 1; i + 1 < g.length; i += 2) if (g[i].equals(id))
                return g[i + 1];
        }
        return id;
    }

    // ============================================================
    // PRO 云端能力：DeepSeek 聊天 + 火山语音
    // ============================================================
    // 用户自带的 Key、聊天记录等存在 secret prefs。

    public static final int PRO_CONSENT_VER = 3;
    /**
     * The chat and voice keys live in the secret file, while the model and voice choice stay in
     * the main file.
     */
    private static final String KEY_DS_KEY = "pro_ds_key";
    private static final String KEY_DS_MODEL = "pro_ds_model";
    private static final String KEY_VOLC_KEY = "pro_volc_key";
    private static final String KEY_VOLC_VOICE = "pro_volc_voice";
    private static final String KEY_PRO_CONSENT = "pro_consent_time";
    private static final String KEY_PRO_CONSENT_VER = "pro_consent_ver";

    private static final String KEY_RT_ON = "pro_rt_on";

    /**
     * These are the choices getRtVoice falls back to when nothing is stored.
     */
    public static final String RT_VOICE_XIAOHE = "zh_female_xiaohe_jupiter_bigtts";
    public static final String RT_VOICE_VV = "zh_female_vv_jupiter_bigtts";

    /**
     * Returned by getVolcVoice when no voice is stored. It is the first id in VOICE_GROUPS.
     */
    public static final String DEFAULT_VOICE = "ICL_uranus_zh_female_huopodiaoman_tob";

    /**
     * Reads from the secret file. Setters trim the value, and null is stored as an empty string.
     */
    public static String getDsKey(Context c) { return spsec(c).getString(KEY_DS_KEY, ""); }
    public static void setDsKey(Context c, String k) { spsec(c).edit().putString(KEY_DS_KEY, k == null ? "" : k.trim()).apply(); }

    /**
     * A missing or empty model falls back to the built-in default name.
     */
    public static String getDsModel(Context c) {
        String m = sp(c).getString(KEY_DS_MODEL, "");
        return (m == null || m.length() == 0) ? "deepseek-chat" : m;
    }
    public static void setDsModel(Context c, String m) { sp(c).edit().putString(KEY_DS_MODEL, m == null ? "" : m.trim()).apply(); }

    /**
     * These keep a second copy of each key. isChatOn compares the current chat key against its
     * copy.
     */
    private static final String KEY_DS_OK_KEY = "pro_ds_ok_key";
    private static final String KEY_VOLC_OK_KEY = "pro_volc_ok_key";
    public static String getDsOkKey(Context c) { return spsec(c).getString(KEY_DS_OK_KEY, ""); }
    public static void setDsOkKey(Context c, String k) { spsec(c).edit().putString(KEY_DS_OK_KEY, k == null ? "" : k.trim()).apply(); }
    public static String getVolcOkKey(Context c) { return spsec(c).getString(KEY_VOLC_OK_KEY, ""); }
    public static void setVolcOkKey(Context c, String k) { spsec(c).edit().putString(KEY_VOLC_OK_KEY, k == null ? "" : k.trim()).apply(); }
    public static String getVolcKey(Context c) { return spsec(c).getString(KEY_VOLC_KEY, ""); }
    public static void setVolcKey(Context c, String k) { spsec(c).edit().putString(KEY_VOLC_KEY, k == null ? "" : k.trim()).apply(); }

    /**
     * Stored in the main file, with the fallback applied to missing or empty values.
     */
    public static String getVolcVoice(Context c) {
        String v = sp(c).getString(KEY_VOLC_VOICE, "");
        return (v == null || v.length() == 0) ? DEFAULT_VOICE : v;
    }
    public static void setVolcVoice(Context c, String v) { sp(c).edit().putString(KEY_VOLC_VOICE, v == null ? "" : v.trim()).apply(); }

    /** 聊天可用：DS Key 长度大于 8，且与已验证的 Key 一致或 PRO 已就绪 */
    public static boolean isChatOn(Context c) {
        // The key needs more than 8 characters, and then either matches the stored copy or the
        // ready flag is on. For example, an 8-character key always returns false.
        String k = getDsKey(c);
        return k != null && k.length() > 8 && (k.equals(getDsOkKey(c)) || getProReady(c));
    }

    private static final String KEY_PRO_READY = "pro_ready";
    /**
     * This flag lets isChatOn accept a key that differs from the stored copy.
     */
    public static boolean getProReady(Context c) { return sp(c).getBoolean(KEY_PRO_READY, false); }
    public static void setProReady(Context c, boolean on) { sp(c).edit().putBoolean(KEY_PRO_READY, on).apply(); }

    private static final String KEY_RT_TOKEN = "pro_rt_token";
    /**
     * Any non-blank key counts here, unlike the length > 8 rule in isChatOn and isVoiceOn.
     */
    public static boolean hasRtKey(Context c) {
        String k = getVolcKey(c);
        return k != null && k.trim().length() > 0;
    }

    /**
     * True only with a key of more than 8 characters and both the general voice and cloud voice
     * switches on.
     */
    public static boolean hasChatVoice(Context c) {
        String vk = getVolcKey(c);
        return vk != null && vk.length() > 8 && getVoice(c) && getVolcVoiceOn(c);
    }

    private static final String KEY_MEMORY = "pet_memory";
    /**
     * Free-form text kept in the secret file. null is stored as an empty string.
     */
    public static String getMemory(Context c) { return spsec(c).getString(KEY_MEMORY, ""); }
    public static void setMemory(Context c, String m) { spsec(c).edit().putString(KEY_MEMORY, m == null ? "" : m).apply(); }

    // ---- 免费语音 ----
    private static final String KEY_FREE_VOICE_ON = "voice_free_on";
    private static final String KEY_FREE_VOICE_NAME = "voice_free_name";
    /**
     * The free voice is off by default.
     */
    public static boolean getFreeVoiceOn(Context c) { return sp(c).getBoolean(KEY_FREE_VOICE_ON, false); }
    public static void setFreeVoiceOn(Context c, boolean on) { sp(c).edit().putBoolean(KEY_FREE_VOICE_ON, on).apply(); }
    public static String getFreeVoiceName(Context c) {
        // The same default name is returned whether the key is missing, stored empty, or set with
        // null.
        String n = sp(c).getString(KEY_FREE_VOICE_NAME, "xiaoxiao");
        return (n == null || n.length() == 0) ? "xiaoxiao" : n;
    }
    public static void setFreeVoiceName(Context c, String n) { sp(c).edit().putString(KEY_FREE_VOICE_NAME, n == null ? "xiaoxiao" : n).apply(); }

    private static final String KEY_RT_VOICE = "pro_rt_voice";
    /**
     * A missing or empty stored voice falls back to RT_VOICE_XIAOHE, and the setter applies the
     * same fallback before writing.
     */
    public static String getRtVoice(Context c) {
        String v = sp(c).getString(KEY_RT_VOICE, RT_VOICE_XIAOHE);
        return (v == null || v.length() == 0) ? RT_VOICE_XIAOHE : v;
    }
    public static void setRtVoice(Context c, String v) { sp(c).edit().putString(KEY_RT_VOICE, (v == null || v.length()==0) ? RT_VOICE_XIAOHE : v).apply(); }

    /** 云端语音开关，默认开 */
    private static final String KEY_VOLC_VOICE_ON = "volc_voice_on";
    /**
     * Cloud voice defaults to on but only takes effect together with a key and getVoice.
     */
    public static boolean getVolcVoiceOn(Context c) { return sp(c).getBoolean(KEY_VOLC_VOICE_ON, true); }
    public static void setVolcVoiceOn(Context c, boolean on) { sp(c).edit().putBoolean(KEY_VOLC_VOICE_ON, on).apply(); }

    public static boolean isVoiceOn(Context c) {
        // Same conditions as hasChatVoice, without the null check on the key.
        return getVolcKey(c).length() > 8 && getVoice(c) && getVolcVoiceOn(c);
    }

    private static final String KEY_RT_APPID = "pro_rt_appid";
    /**
     * The app id and token live in the secret file, while the on switch stays in the main file.
     */
    public static String getRtAppId(Context c) { return spsec(c).getString(KEY_RT_APPID, ""); }
    public static void setRtAppId(Context c, String a) { spsec(c).edit().putString(KEY_RT_APPID, a == null ? "" : a).apply(); }
    public static String getRtToken(Context c) { return spsec(c).getString(KEY_RT_TOKEN, ""); }
    public static void setRtToken(Context c, String t) { spsec(c).edit().putString(KEY_RT_TOKEN, t == null ? "" : t).apply(); }
    public static boolean isRtOn(Context c) { return sp(c).getBoolean(KEY_RT_ON, false); }
    public static void setRtOn(Context c, boolean on) { sp(c).edit().putBoolean(KEY_RT_ON, on).apply(); }

    /** 把存在普通 prefs 里的 Key 和聊天记录搬到 secret prefs，只跑一次 */
    private static final String KEY_MIG_22_SECRET = "migrated_22_secret";
    /**
     * Moves each listed string from the main file to the secret file once. A value already in the
     * secret file is kept, and the main copy is removed whenever it exists, even if empty.
     */
    public static void migrate22(Context c) {
        SharedPreferences sp = sp(c);
        if (sp.getBoolean(KEY_MIG_22_SECRET, false)) return;
        SharedPreferences ssp = spsec(c);
        // These key constants are shared by both files, so after the move the secret getters read
        // the same names.
        String[] keys = {KEY_DS_KEY, KEY_VOLC_KEY, KEY_DS_OK_KEY, KEY_VOLC_OK_KEY, KEY_CHAT_HIST};
        SharedPreferences.Editor es = ssp.edit(), ep = sp.edit();
        for (String k : keys) {
            String v = sp.getString(k, null);
            // A non-empty value is copied only when the secret file has none, so newer secret
            // values win.
            if (v != null && v.length() > 0 && ssp.getString(k, "").length() == 0) es.putString(k, v);
            if (v != null) ep.remove(k);
        }
        // Both editors are applied before the done flag is stored, in its own edit in the main
        // file.
        es.apply(); ep.apply();
        sp.edit().putBoolean(KEY_MIG_22_SECRET, true).apply();
    }

    /**
     * Chat history is kept in the secret file and moved there by migrate22.
     */
    private static final String KEY_CHAT_HIST = "pro_chat_hist";
    public static String getChatHistory(Context c) { return spsec(c).getString(KEY_CHAT_HIST, ""); }
    public static void setChatHistory(Context c, String h) { spsec(c).edit().putString(KEY_CHAT_HIST, h == null ? "" : h).apply(); }

    /**
     * Returns 0 for a consent time or version that was never stored.
     */
    public static long getProConsent(Context c) { return spsec(c).getLong(KEY_PRO_CONSENT, 0L); }
    public static void setProConsent(Context c, long at) { spsec(c).edit().putLong(KEY_PRO_CONSENT, at).apply(); }
    public static int getProConsentVer(Context c) { return spsec(c).getInt(KEY_PRO_CONSENT_VER, 0); }
    public static void setProConsentVer(Context c, int v) { spsec(c).edit().putInt(KEY_PRO_CONSENT_VER, v).apply(); }

    private static final String KEY_REMINDERS = "pet_reminders";
    /**
     * Reminders are kept in the secret file as one string. null is stored as an empty string.
     */
    public static String getReminders(Context c) { return spsec(c).getString(KEY_REMINDERS, ""); }
    public static void setReminders(Context c, String r) { spsec(c).edit().putString(KEY_REMINDERS, r == null ? "" : r).apply(); }

    private static final String KEY_PACK_PROMPTED = "packs_prompted";
    /**
     * Stored as one string, defaulting to empty.
     */
    public static String getPackPrompted(Context c) { return sp(c).getString(KEY_PACK_PROMPTED, ""); }
    public static void setPackPrompted(Context c, String s) { sp(c).edit().putString(KEY_PACK_PROMPTED, s == null ? "" : s).apply(); }

    /**
     * Defaults to 0 when never set.
     */
    public static long getTimeOffset(Context c) { return sp(c).getLong(KEY_TIME_OFFSET, 0L); }
    public static void setTimeOffset(Context c, long off) { sp(c).edit().putLong(KEY_TIME_OFFSET, off).apply(); }

    /**
     * Uses its own literal key, separate from shake_on, and defaults to on.
     */
    public static boolean getVibrate(Context c) { return sp(c).getBoolean("vibrate_on", true); }
    public static void setVibrate(Context c, boolean on) { sp(c).edit().putBoolean("vibrate_on", on).apply(); }

    private static float clamp(float v, float min, float max) {
        // NaN fails both comparisons and is returned unchanged.
        if (v < min) v = min; else if (v > max) v = max;
        return v;
    }
}
