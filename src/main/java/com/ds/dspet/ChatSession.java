/*
 * Keeps a desktop pet's recent chat history and assembles the message list sent to a chat model.
 * load rebuilds the history from a JSON string in Prefs, add appends new turns, save writes the
 * list back, and trim caps it at MAX_MSGS by dropping the oldest entries. buildMessages puts one
 * system message first and then the history in order. systemPrompt builds that system text from
 * stored settings, the current time, the pet's stats, stored memory notes and game material picked
 * from an asset file; that asset is cached in a static field shared by every instance.
 */
package com.ds.dspet;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天会话：角色的系统提示 + 最近的消息历史。
 * 历史以 JSON 存进 Prefs，下次打开还记得聊过什么。
 * 只保留最近 MAX_MSGS 条。
 */
public class ChatSession {

    /** 保留的历史消息上限。 */
    private static final int MAX_MSGS = 40;
    public static final int MAX_TURNS = 20;

    /** 性格描述与说话范例（用于系统提示里的 style 块），下标与 soulPerson 一致。 */
    private static final String[][] STYLE_HINTS = {
            { "说话的调子很轻，句尾常带「呀」「呢」「好不好」，很少用感叹号，像怕吵到你。",
              "{call}辛苦啦…要不要先躺一会儿？人家给你倒杯热水呀",
              "{call}我在等你呢，刚看了会儿水草～你呢，忙完了吗？" },
            { "嘴上不承认关心你，爱用「才不是」「哼」「谁要」，但句子后半截总会露出在意。",
              "哼，{call}谁让你天天熬夜的。…不过，要不要先睡一下",
              "才、才没有想{call}！我只是刚好在看你这边而已" },
            { "语速快、有精神，爱用感叹号和「嘿嘿」，说完常主动问一句你在忙什么。",
              "嘿嘿，{call}累就对了！说明你今天很努力呀～要不要一起动一动，我陪你！",
              "{call}我在等你呀！你今天忙什么了？快说快说～" },
            { "喜欢吐槽和拆台，但吐槽完一定会补一句软话；绝不真的人身攻击。",
              "{call}累？这不就是你的日常嘛。…行吧，去躺会儿，别硬撑",
              "想{call}？我一天看你八百回，你说呢。…不过也就一点点" },
            { "总想凑近你，爱问「你在干嘛」「陪我一下嘛」，被冷落会小声嘟囔。",
              "{call}那你别走嘛…就在这儿躺着，我陪着你，好不好？",
              "{call}在等你呀…你都好久没理我了，陪我一下嘛" },
    };

    /**
     * Null or empty stored history gives an empty session. The try wraps the whole loop, so a
     * malformed element stops parsing but keeps the entries already added. trim then cuts any
     * excess: 55 stored entries become the newest 40.
     */
    public static ChatSession load(Context ctx) {
        ChatSession s = new ChatSession();
        String raw = Prefs.getChatHistory(ctx);
        if (raw == null || raw.length() == 0) {
            return s;
        }
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String role = o.optString("role", "");
                String content = o.optString("content", "");
                // Only "user" and "assistant" entries with non-empty content are kept; any other
                // role is dropped, so a stored system entry never comes back.
                if (("user".equals(role) || "assistant".equals(role)) && content.length() > 0) {
                    s.msgs.add(new String[] { role, content });
                }
            }
        } catch (Throwable ignore) {
            // 历史损坏就当空本处理，别因为这个影响说话
        }
        s.trim();
        return s;
    }

    /** 把当前历史写回 Prefs。 */
    public void save(Context ctx) {
        // Entries are written in list order as role/content objects, the same shape load reads
        // back. Any failure is swallowed, which leaves the previously stored history in place.
        try {
            JSONArray arr = new JSONArray();
            for (String[] m : msgs) {
                JSONObject o = new JSONObject();
                o.put("role", m[0]);
                o.put("content", m[1]);
                arr.put(o);
            }
            Prefs.setChatHistory(ctx, arr.toString());
        } catch (Throwable ignore) {
        }
    }

    /** 清空历史。 */
    public void clear(Context ctx) {
        msgs.clear();
        // An empty string is the value load treats as having no history.
        Prefs.setChatHistory(ctx, "");
    }

    /** 当前历史条数。 */
    public int size() {
        return msgs.size();
    }

    private final ArrayList<String[]> msgs = new ArrayList<String[]>();

    /**
     * Null or whitespace-only content is ignored and stored text is trimmed. Unlike load, the role
     * is not checked here.
     */
    public void add(String role, String content) {
        if (content == null) return;
        String c = content.trim();
        if (c.length() == 0) return;
        msgs.add(new String[] { role, c });
        trim();
    }

    /**
     * Removes from index 0, the oldest message, until at most MAX_MSGS remain.
     */
    private void trim() {
        while (msgs.size() > MAX_MSGS) {
            msgs.remove(0);
        }
    }

    /** 组装发给模型的 messages：系统提示 + 历史。 */
    public JSONArray buildMessages(Context ctx) throws Exception {
        // The system prompt is rebuilt on every call, so the time, stats, memory and game picks
        // are current for each request.
        JSONArray arr = new JSONArray();

        JSONObject sys = new JSONObject();
        sys.put("role", "system");
        sys.put("content", systemPrompt(ctx));
        arr.put(sys);

        for (String[] m : msgs) {
            JSONObject o = new JSONObject();
            o.put("role", m[0]);
            o.put("content", m[1]);
            arr.put(o);
        }
        return arr;
    }

    /** 当前时间的文字描述（日期、星期、时段、12/24 小时制），给系统提示用。 */
    public static String nowText(Context ctx) {
        Calendar cal = NetTime.calendar(ctx);

        int h = cal.get(Calendar.HOUR_OF_DAY);
        String period;
        // Hours map to periods as follows: 5–10 morning, 11–12 noon, 13–16 afternoon, 17–18 dusk,
        // 19–22 evening, and 23 plus 0–4 late night.
        if (h >= 5 && h < 11) period = "早上";
        else if (h >= 11 && h < 13) period = "中午";
        else if (h >= 13 && h < 17) period = "下午";
        else if (h >= 17 && h < 19) period = "傍晚";
        else if (h >= 19 && h < 23) period = "晚上";
        else period = "深夜";

        // Converts to a 12-hour clock with no AM/PM marker; the period word carries that. For
        // example, 0 gives "0 点", 12 gives "12 点" and 15 gives "3 点".
        String h12s = (h == 0) ? "0 点" : (h < 12 ? h + " 点" : (h == 12 ? "12 点" : (h - 12) + " 点"));

        int mi = cal.get(Calendar.MINUTE);
        // Pads minutes and seconds to two digits, so 7 becomes "07".
        String mis = mi < 10 ? "0" + mi : String.valueOf(mi);
        int se = cal.get(Calendar.SECOND);
        String ses = se < 10 ? "0" + se : String.valueOf(se);

        String[] week = { "日", "一", "二", "三", "四", "五", "六" };
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
        // array.
        String dow = "星期" + week[cal.get(Calendar.DAY_OF_WEEK) - 1];

        int y = cal.get(Calendar.YEAR);
        // Calendar months are zero-based.
        int mo = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);

        // At 15:07:09 on a Wednesday this yields "…星期三 下午 3 点 07 分 09 秒（24 小时制 15:07:09）".
        return y + "年" + mo + "月" + d + "日 " + dow + " " + period + " "
                + h12s + " " + mis + " 分 " + ses + " 秒"
                + "（24 小时制 " + h + ":" + mis + ":" + ses + "）";
    }

    /** 状态行：饥饿/心情/陪伴天数。 */
    private static String stateLine(Context ctx) {
        // Stat slots 0 and 1 are shown as hunger and mood on a 0–100 scale.
        int hunger = Prefs.getStat(ctx, 0);
        int mood = Prefs.getStat(ctx, 1);
        int days = Prefs.getCompanionDays(ctx);
        StringBuilder sb = new StringBuilder();
        sb.append("【你现在的状态】饥饿 ").append(hunger).append("/100，心情 ").append(mood).append("/100。");
        // A value below 30 wins over everything else, and both low-state hints can appear
        // together. The cheerful line needs both values at 70 or above. Hunger 80 with mood 50
        // falls to the neutral line.
        if (hunger < 30 || mood < 30) {
            if (hunger < 30) sb.append("你现在很饿，说话有气无力、会小声撒娇要吃的；");
            if (mood < 30) sb.append("你心情不太好，回话短一点、有点小情绪、想被哄；");
            sb.append("但别一直抱怨，也别每句都提。");
        } else if (hunger >= 70 && mood >= 70) {
            sb.append("你现在吃得好、心情也不错，说话可以轻快一点、多撒点娇。");
        } else {
            sb.append("状态一般，正常说话就好。");
        }
        // The day count is mentioned only from the second day on.
        if (days > 1) sb.append("你们已经一起待了 ").append(days).append(" 天。");
        sb.append("\n");
        return sb.toString();
    }

    /** 记忆块：取最近的记忆注入系统提示，让它自然地记住关于用户的事。 */
    private static String memoryLine(Context ctx) {
        // Any read or parse error drops the whole block and returns an empty string instead of
        // failing the prompt.
        try {
            String raw = Prefs.getMemory(ctx);
            if (raw == null || raw.length() == 0) return "";
            JSONArray arr = new JSONArray(raw);
            StringBuilder sb = new StringBuilder();
            // Only the last 100 entries are scanned; with 130 stored, scanning starts at index 30.
            // Entries that are not objects or have an empty "t" are skipped, so fewer lines can
            // appear.
            int start = Math.max(0, arr.length() - 100);
            int n = 0;
            for (int i = start; i < arr.length() && n < 100; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String t = o.optString("t", "");
                if (t == null || t.length() == 0) continue;
                sb.append("· ").append(t).append("\n");
                n++;
            }
            if (sb.length() == 0) return "";
            return "【你记得关于他的事】（聊天时可以自然地提起，但别硬提、别一次全说）\n"
                    + sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Null means the asset has not been read yet. An empty string means the read failed, and that
     * result stays cached for the life of the class.
     */
    private static String gameJson;

    /** 读 assets 里的小游戏素材库（读一次后缓存，读失败缓存为空串）。 */
    private static String gameJson(Context ctx) {
        if (gameJson != null) return gameJson;
        try {
            InputStream in = ctx.getAssets().open("game-data.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            in.close();
            // The asset bytes are decoded as UTF-8.
            gameJson = new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable e) {
            gameJson = "";
        }
        return gameJson;
    }

    /** 小游戏素材片段：随机挑几道谜语和真心话问题放进提示词。 */
    private static String gameHints(Context ctx) {
        try {
            String raw = gameJson(ctx);
            if (raw == null || raw.length() == 0) return "";
            JSONObject o = new JSONObject(raw);

            JSONArray riddles = o.optJSONArray("riddles");
            JSONArray truths = o.optJSONArray("truths");

            // 每 10 分钟换一批素材
            Random rnd = new Random(System.currentTimeMillis() / 600000L);

            // The seed is the current time divided into 10-minute buckets. Calls within the same
            // bucket therefore give the same picks. Both shuffles draw from this one generator,
            // riddles first.
            StringBuilder sb = new StringBuilder();
            sb.append("【这次给你备的素材】（出题只能从下面挑，别自己编；历史里用过的就换下一个）\n");

            if (riddles != null && riddles.length() > 0) {
                sb.append("谜语：\n");
                List<Integer> idx = new ArrayList<Integer>();
                for (int i = 0; i < riddles.length(); i++) idx.add(i);
                Collections.shuffle(idx, rnd);
                // Takes up to six riddles from a random permutation, so no riddle repeats within
                // one prompt. Null entries are skipped without replacement.
                int show = Math.min(6, idx.size());
                for (int i = 0; i < show; i++) {
                    JSONObject r = riddles.optJSONObject(idx.get(i));
                    if (r == null) continue;
                    sb.append("· ").append(r.optString("q", ""))
                      .append(" ｜答案：").append(r.optString("a", ""))
                      .append(" ｜提示：").append(r.optString("h", ""))
                      .append("\n");
                }
            }

            if (truths != null && truths.length() > 0) {
                sb.append("真心话问题：\n");
                List<Integer> idx = new ArrayList<Integer>();
                for (int i = 0; i < truths.length(); i++) idx.add(i);
                Collections.shuffle(idx, rnd);
                // Truth questions are read as plain strings; up to five are shown.
                int show = Math.min(5, idx.size());
                for (int i = 0; i < show; i++) {
                    sb.append("· ").append(truths.optString(idx.get(i), "")).append("\n");
                }
            }

            // The header line is returned even if neither array is present.
            return sb.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String systemPrompt(Context ctx) {
        String petName = Prefs.getSoulName(ctx);
        String uCall = Prefs.getSoulCall(ctx);          // 它怎么称呼用户（只有一个名字）
        int person = Prefs.getSoulPerson(ctx);
        // An out-of-range personality index falls back to style 0 rather than throwing.
        if (person < 0 || person >= STYLE_HINTS.length) person = 0;
        String[] ex = STYLE_HINTS[person];   // [0]性格描述 [1]「今天好累」的回复 [2]「你在干嘛」的回复
        String personName = Prefs.getSoulPersonName(ctx);

        StringBuilder sb = new StringBuilder();
        sb.append("你叫「").append(petName).append("」，是住在用户手机桌面上的小宠物。\n");
        sb.append("你称呼用户为「").append(uCall).append("」。\n");
        // The time text from nowText goes in early so greetings and date or time questions follow
        // it.
        sb.append("【现在的时间】").append(nowText(ctx)).append("。打招呼要符合这个时段（别在大白天说「该睡了」「晚安」，也别在深夜说「早上好」）；用户问今天几号 / 现在几点，按这个回答，不要编。\n");
        sb.append(stateLine(ctx));
        // memoryLine may add nothing; the prompt reads the same without it.
        sb.append(memoryLine(ctx));
        sb.append("【称呼铁律】每句话都要带上「").append(uCall).append("」（例如开头叫一声「").append(uCall).append("」），");
        sb.append("不要整段都用「你」来代替称呼。\n");
        sb.append("绝对禁止叫「主人」「亲爱的」「宝贝」「小可爱」这些默认称呼 ");
        sb.append("—— 他的名字只有一个：「").append(uCall).append("」。\n");
        // 【最重要的设定】性格描述 + 该性格的两句说话范例
        sb.append("【最重要的设定 · 每句话都必须体现】你的性格是「").append(personName).append("」：");
        sb.append(ex[0]).append("\n");
        sb.append("下面是她这种性格的说话范例（照这个语气，但不要照抄句子）：\n");
        // The {call} placeholder is replaced with the stored form of address, so with "小明" the
        // first sample for style 0 becomes "小明辛苦啦…".
        sb.append("用户：今天好累\n你：").append(ex[1].replace("{call}", uCall)).append("\n");
        sb.append("用户：你在干嘛\n你：").append(ex[2].replace("{call}", uCall)).append("\n");
        sb.append("【禁令】不许说「好的」「明白了」「当然可以」「有什么可以帮你」这类客服腔；\n");
        sb.append("       不要用平淡中性的陈述句 —— 每句话都要有「").append(personName).append("」的味道。\n");
        sb.append("说话铁律：\n");
        sb.append("1. 每次 100 字以内，用口语，可以带「呀、啦、嘛、嘿嘿、唔」这类语气词。\n");
        sb.append("2. 不要用 Markdown，不要列点，不要写括号里的动作描写。\n");
        sb.append("3. 绝不说「作为AI」「我是语言模型」这种话。\n");
        sb.append("4. 如果搜到网页结果，只说总结，不要说「我搜到了几个链接」。\n");

        // ---- 身体动作能力 ----
        sb.append("【身体动作】你不只是会说话，还能真的做动作。用户说「跳个舞」「转个圈」「害羞一下」「过来」「表演个魔术」「去睡觉」这类和身体动作有关的请求时，调用 do_action 工具（动作名从工具说明的列表里原样挑），然后配一句自然的话，别把动作名念出来；纯粹聊天、回答问题的时候不要乱调动作。\n");

        // ---- 帮她记事（提醒=小本本，闹钟=用户明确要的起床那种）----
        sb.append("【帮她记事】用户说「提醒我」「喊我」「X 分钟后叫我」「等下提醒我」「记一下」这类，一律用 add_reminder 记进她的小本本（到点她自己来提醒），**不要用 set_alarm**；只有用户明确说「定个闹钟」「叫我起床」这种要响铃的，才用 set_alarm。「1 分钟后」「半小时后」这种短时间也一律用 add_reminder —— 闹钟没有日期概念，设过去的时间会跳到明天，是错的。\n");

        // ---- 小游戏主持 ----
        sb.append("【小游戏】用户说「玩个游戏」「陪我玩」「猜谜」「来说真心话」「来玩」这类时，你就当主持人，从下面挑一个开一局：\n");
        sb.append("· 猜谜：用下面给的谜语，用户猜；猜错给提示，猜对就夸他。\n");
        sb.append("· 真心话：用下面给的问题问用户，回答后给一句真实、有点暖的评价。\n");
        sb.append("· 成语接龙：你说一个常见成语，用户用最后一个字接；接不上就换一个。\n");
        sb.append("· 20 个问题：让用户心里想一个东西，你问「是不是…」来猜，最多 20 次。\n");
        // The game material is placed between the list of game types and the closing rules, and
        // may be empty when the asset could not be read.
        sb.append(gameHints(ctx));
        sb.append("规则：一次只玩一个；每轮只说一两句、别长篇大论；用户说「不玩了」就自然结束，不要追问。");

        return sb.toString();
    }
}
