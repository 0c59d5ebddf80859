/*
 * Defines a fixed table of 45 achievements as parallel arrays indexed by id, and evaluates them
 * against counters and totals read from Prefs. ok decides whether an id's condition holds.
 * progressOf reports the current value to show against TARGET, using kindOf to choose where that
 * value comes from. check walks the ids in ascending order, unlocks each locked id whose condition
 * holds through Prefs, and returns the ids it newly unlocked.
 */
package com.ds.dspet;

import android.content.Context;

public class Achievements {
    /**
     * Category codes stored in CAT and also used as indexes into CAT_NAMES; idsOf filters ids by
     * them.
     */
    public static final int CAT_INTERACT = 0; 
    public static final int CAT_COMPANY  = 1; 
    public static final int CAT_EXPLORE  = 2; 
    public static final int CAT_HIDDEN   = 3; 

    public static final String[] CAT_NAMES = {"互动", "陪伴", "探索", "隐藏"};

    /**
     * Number of achievement ids; CAT, NAME, DESC, MOVE, BADGE and TARGET each hold exactly this
     * many entries, so id i is described by element i of every array.
     */
    public static final int COUNT = 45;

    
    /**
     * Category per id: ids 0-14 are interact, 15-26 company, 27-36 explore and 37-44 hidden.
     */
    public static final int[] CAT = {
        0,0,0,0,0,0,0,0,0,0,0,0,0,0,0, 
        1,1,1,1,1,1,1,1,1,1,1,1,      
        2,2,2,2,2,2,2,2,2,2,          
        3,3,3,3,3,3,3,3                
    };

    public static final String[] NAME = {
        "初次触碰", "初次投喂", "初次撸猫", "手感不错", "撸猫大师",
        "干饭伙伴", "投喂狂魔", "小飞侠", "飞行爱好者", "手痒痒",
        "停不下来", "摇一摇", "傲娇收集", "委屈巴巴", "热情似火",
        "初次相遇", "一周之约", "满月纪念", "百日陪伴", "一年之约",
        "三日不断", "七日不断", "三十日不断", "深夜也没忘", "早安之约",
        "一起跨年", "一起过节",
        "场景新手", "场景全通", "节日猎人",
        "换框达人", "纸条控", "第一张分享", "分享达人",
        "徽章新手", "徽章大师", "起名的人", "夜猫子",
        "静音陪伴", "飞毛腿", "角落巡游", "大小玩家", "隐形斗篷", "省电达人", "甩不累"
    };

    public static final String[] DESC = {
        "第一次摸摸她",         "第一次喂她吃东西",     "第一次长按撸猫",
        "撸猫 50 次",           "撸猫 500 次",          "喂食 100 次",
        "喂食 500 次",          "用力甩出去 10 次",     "用力甩出去 100 次",
        "点击她 1000 次",       "点击她 10000 次",      "摇一摇 50 次",
        "点「傲娇生气」10 次",  "点「委屈求关注」20 次","一天之内互动 100 次",
        "第一次和她互动",       "陪伴满 7 天",          "陪伴满 30 天",
        "陪伴满 100 天",        "陪伴满 365 天",        "连续 3 天来看她",
        "连续 7 天来看她",      "连续 30 天来看她",      "深夜（23 点后）互动 10 次",
        "早上（6~9 点）互动 10 次", "跨年夜陪她一起过",  "触发一次节日彩蛋",
        "触发 10 个不同场景",   "触发全部 33 个场景",   "触发 5 个不同节日",
        "更换背景 10 次",       "更换纸条样式 10 次",   "生成第一张分享图",
        "生成 20 张分享图",     "解锁 20 枚徽章",       "解锁 40 枚徽章",
        "给她改名 5 次",        "凌晨 2~5 点还来找她",  "关掉声音之后依然摸她",
        "一分钟内甩飞 5 次",    "把她拖到屏幕四个角落", "同一天把大小调到最大又最小",
        "开启过「小透明」点击穿透", "开启过省电模式",   "甩出去累计 500 次"
    };

    public static final String[] MOVE = {
        "a036", "a013", "a057", "a057", "a057",
        "a010", "a031", "a002", "a002", "a038",
        "a036", "a002", "a034", "a136", "a055",
        "a134", "a124", "a105", "a087", "a106",
        "a124", "a124", "a059", "a127", "a124",
        "a045", "a069",
        "a039", "a056", "a074",
        "a103", "a064", "a132", "a038",
        "a061", "a054", "a084", "a030",
        "a099", "a002", "a060", "a100", "a058", "a099", "a002"
    };

    public static final String[] BADGE = {
        "👆", "🍙", "🤚", "✋", "🐾",
        "🍚", "🍱", "🎈", "🚀", "👉",
        "💥", "📳", "😤", "😢", "🔥",
        "🌱", "📅", "🌕", "💯", "🎂",
        "③", "⑦", "📆", "🌙", "☀",
        "🎆", "🎊",
        "🗺", "🏆", "🎪",
        "🎨", "📝", "📤", "📢", "🥉",
        "👑", "✏", "🦉", "🔇",
        "⚡", "🎯", "📐", "👻", "🔋", "💫"
    };

    /**
     * Goal value per id for progress display; a 0 entry means no numeric goal, so kindOf returns 0
     * for it unless the id falls in 16-22.
     */
    public static final int[] TARGET = {
         1,  1,  1, 50,500,100,500, 10,100,1000,
         10000,50, 10, 20,100,  0,  7, 30,100,365,
         3,  7, 30, 10, 10,   0,  0,
         10, 33,  5, 10, 10,  1, 20, 20,40,  5,
         0,  0,  0,  4,  0,  0,  0,500
    };

    /**
     * Uses two passes: the first counts matches so the array is sized exactly, and the second
     * fills it in ascending id order. For CAT_EXPLORE (2) it returns the ten ids 27 through 36; an
     * unknown category gives an empty array.
     */
    public static int[] idsOf(int category) {
        int n = 0;
        for (int i = 0; i < NAME.length; i++) if (CAT[i] == category) n++;
        int[] out = new int[n];
        int k = 0;
        for (int i = 0; i < NAME.length; i++) if (CAT[i] == category) out[k++] = i;
        return out;
    }

    public static String moveOf(int id) {
        // Ids outside 0..44, such as -1 or 45, fall back to the default move "a032" instead of
        // throwing.
        return (id >= 0 && id < MOVE.length) ? MOVE[id] : "a032";
    }

    private static int cnt(Context ctx, String key) {
        return Prefs.getCounter(ctx, key);
    }
    private static boolean flag(Context ctx, String key) {
        // Treats a counter as a one-time marker, so any positive value counts as set.
        return Prefs.getCounter(ctx, key) > 0;
    }

    // 1 = companion days, 2 = streak days, 3 = has a numeric target, 0 = no progress
    public static int kindOf(int id) {
        // The companion and streak ranges are tested before TARGET, so ids 16-22 keep their own
        // kinds. Example: id 18 gives 1, id 21 gives 2, id 3 (target 50) gives 3, and id 25
        // (target 0) gives 0.
        if (id >= 16 && id <= 19) return 1;
        if (id >= 20 && id <= 22) return 2;
        // The bounds check keeps an out-of-range id from indexing TARGET.
        if (id >= 0 && id < TARGET.length && TARGET[id] > 0) return 3;
        return 0;
    }

    public static int progressOf(Context ctx, int id) {
        switch (kindOf(id)) {
            case 1: return Prefs.getCompanionDays(ctx);
            case 2: return Prefs.getStreakDays(ctx);
            case 3: {
                // Ids backed by a named counter are read directly, and the other kind-3 ids map to
                // the aggregate totals below. Example: id 40 has no counter name, so it returns
                // the corner count, which is shown against its target of 4.
                String k = counterOf(id);
                if (k != null) return cnt(ctx, k);
                if (id == 27 || id == 28) return Prefs.getSceneCount(ctx);
                if (id == 29) return Prefs.getFestivalCount(ctx);
                if (id == 34 || id == 35) return Prefs.getAchvCount(ctx);
                if (id == 40) return Prefs.getCornerCount(ctx);
                // A kind-3 id with neither a counter nor an aggregate shows 0 progress.
                return 0;
            }
            default: return 0;
        }
    }

    /**
     * These thresholds are separate literals from TARGET, so changing a goal means editing both
     * places. Ids 25, 37-39 and 41-43 test one-time flags rather than counts, and any id outside
     * 0..44 falls through to false.
     */
    public static boolean ok(Context c, int id) {
        switch (id) {
            case 0:  return cnt(c, "tap") >= 1;
            case 1:  return cnt(c, "feed") >= 1;
            case 2:  return cnt(c, "stroke") >= 1;
            case 3:  return cnt(c, "stroke") >= 50;
            case 4:  return cnt(c, "stroke") >= 500;
            case 5:  return cnt(c, "feed") >= 100;
            case 6:  return cnt(c, "feed") >= 500;
            case 7:  return cnt(c, "thrown") >= 10;
            case 8:  return cnt(c, "thrown") >= 100;
            case 9:  return cnt(c, "tap") >= 1000;
            case 10: return cnt(c, "tap") >= 10000;
            case 11: return cnt(c, "shake") >= 50;
            case 12: return cnt(c, "tap3") >= 10;
            case 13: return cnt(c, "poke") >= 20;
            case 14: return cnt(c, "day_max") >= 100;

            case 15: return Prefs.getTotalInteract(c) >= 1;
            case 16: return Prefs.getCompanionDays(c) >= 7;
            case 17: return Prefs.getCompanionDays(c) >= 30;
            case 18: return Prefs.getCompanionDays(c) >= 100;
            case 19: return Prefs.getCompanionDays(c) >= 365;
            case 20: return Prefs.getStreakDays(c) >= 3;
            case 21: return Prefs.getStreakDays(c) >= 7;
            case 22: return Prefs.getStreakDays(c) >= 30;

            case 23: return cnt(c, "night_interact") >= 10;
            case 24: return cnt(c, "morning_interact") >= 10;

            case 25: return flag(c, "new_year");
            case 26: return Prefs.getFestivalCount(c) >= 1;
            case 27: return Prefs.getSceneCount(c) >= 10;
            case 28: return Prefs.getSceneCount(c) >= 33;
            case 29: return Prefs.getFestivalCount(c) >= 5;

            case 30: return cnt(c, "frame_changes") >= 10;
            case 31: 
                return cnt(c, "note_changes") >= 10;
            case 32: return cnt(c, "share_count") >= 1;
            case 33: return cnt(c, "share_count") >= 20;

            case 34: return Prefs.getAchvCount(c) >= 20;
            case 35: return Prefs.getAchvCount(c) >= 40;

            case 36: return cnt(c, "name_changes") >= 5;
            case 37: return flag(c, "late_night");

            case 38: return flag(c, "voice_off_touch");
            case 39: return flag(c, "throw_burst");
            case 40: return Prefs.getCornerCount(c) >= 4;

            case 41: return flag(c, "max_then_min");
            case 42: return flag(c, "click_through_seen");
            case 43: return flag(c, "power_save_seen");
            case 44: return cnt(c, "thrown") >= 500;
        }
        return false;
    }

    public static int[] check(Context ctx) {
        // Sized to COUNT because at most every id can unlock in one pass; the array is trimmed to
        // n at the end.
        int[] tmp = new int[COUNT];
        int n = 0;
        for (int i = 0; i < COUNT; i++) {
            // Ids that are already unlocked are skipped without evaluating their condition.
            if (Prefs.isAchvUnlocked(ctx, i)) continue;
            // ok runs first, so unlockAchv is called only when the condition holds; an id is
            // reported only if unlockAchv also returns true.
            if (ok(ctx, i) && Prefs.unlockAchv(ctx, i)) {
                tmp[n++] = i;
            }
        }
        // When nothing new unlocked, the result is an empty array, never null.
        if (n == 0) return new int[0];
        int[] out = new int[n];
        System.arraycopy(tmp, 0, out, 0, n);
        return out;
    }

    public static int unlockedCount(Context ctx) {
        // Delegates to the same aggregate that ids 34 and 35 test.
        return Prefs.getAchvCount(ctx);
    }

    private static String counterOf(int id) {
        // Maps an id to the counter key that ok compares. Ids whose value comes from an aggregate
        // or a flag return null, which makes progressOf fall through to its aggregate branches.
        // Ids 7, 8 and 44 share "thrown".
        switch (id) {
            case 0: case 9: case 10: return "tap";
            case 1: case 5: case 6:  return "feed";
            case 2: case 3: case 4:  return "stroke";
            case 7: case 8:          return "thrown";
            case 11:                 return "shake";
            case 12:                 return "tap3";
            case 13:                 return "poke";
            case 14:                 return "day_max";
            case 23:                 return "night_interact";
            case 24:                 return "morning_interact";
            case 30:                 return "frame_changes";
            case 31: return "note_changes";
            case 32: case 33: return "share_count";
            case 36:                 return "name_changes";
            case 44:                 return "thrown";
        }
        return null;
    }
}
