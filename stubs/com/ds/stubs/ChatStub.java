/*
 * Stand-in for the chat-completion service (model list, chat completions with function tools, web
 * search, account balance). No model is rebuilt: a reply is made by plain rules from the request
 * itself, and its size is charged to the key's ledger.
 */
package com.ds.stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class ChatStub {
    /** Every key starts with 10.00 CNY, 2.00 of it granted; kept in cents. */
    private static final int START_CENTS = 1000, GRANTED_CENTS = 200;
    private static final Map<String, Integer> spent = new HashMap<>();
    private static final AtomicInteger calls = new AtomicInteger();
    private static final String[][] ACTIONS = {
            {"跳舞", "跳.?舞"}, {"转圈", "转.?圈"}, {"害羞", "害羞"}, {"过来", "过来"}, {"魔术", "魔术"}, {"睡觉", "睡觉"}};
    private static final String CUT = "[，。！？,.!?\\s]";

    static void register(HttpServer s) {
        StubServer.route(s, "/models", ex -> {
            if (StubServer.key(ex, "Authorization", "Bearer ") == null) return;
            StubServer.json(ex, 200, new JSONObject().put("object", "list").put("data", new JSONArray()
                    .put(new JSONObject().put("id", "deepseek-chat").put("object", "model"))
                    .put(new JSONObject().put("id", "deepseek-reasoner").put("object", "model"))));
        });
        StubServer.route(s, "/chat/completions", ex -> {
            String key = StubServer.key(ex, "Authorization", "Bearer ");
            if (key == null) return;
            int used;
            synchronized (spent) { used = spent.getOrDefault(key, 0); }
            if (used >= START_CENTS) {
                StubServer.json(ex, 402, new JSONObject().put("error", new JSONObject()
                        .put("message", "Insufficient Balance").put("type", "unknown_error")));
                return;
            }
            // Any stream flag is ignored and the whole reply comes back as one JSON body, whereas
            // the real service answers stream: true with server-sent events.
            StubServer.json(ex, 200, complete(key, new JSONObject(StubServer.body(ex))));
        });
        StubServer.route(s, "/v1/tools/search", ex -> {
            if (StubServer.key(ex, "Authorization", "Bearer ") == null) return;
            JSONObject req = new JSONObject(StubServer.body(ex));
            String q = req.optString("query", "").trim();
            JSONArray results = new JSONArray();
            String host = ex.getRequestHeaders().getFirst("Host");
            for (String w : q.split(CUT + "+")) {
                if (w.isEmpty() || results.length() >= Math.min(5, req.optInt("count", 5))) continue;
                results.put(new JSONObject().put("title", w + " - 搜索结果")
                        .put("url", "http://" + host + "/v1/tools/search?q=" + URLEncoder.encode(w, "UTF-8"))
                        .put("summary", "关于「" + w + "」：这是与「" + q + "」相关的第 " + (results.length() + 1) + " 条摘要。"));
            }
            StubServer.json(ex, 200, new JSONObject().put("results", results));
        });
        StubServer.route(s, "/user/balance", ex -> {
            String key = StubServer.key(ex, "Authorization", "Bearer ");
            if (key == null) return;
            int used;
            synchronized (spent) { used = spent.getOrDefault(key, 0); }
            int total = START_CENTS - used, granted = Math.max(0, GRANTED_CENTS - used);
            StubServer.json(ex, 200, new JSONObject().put("is_available", total > 0)
                    .put("balance_infos", new JSONArray().put(new JSONObject().put("currency", "CNY")
                            .put("total_balance", yuan(total)).put("granted_balance", yuan(granted))
                            .put("topped_up_balance", yuan(total - granted)))));
        });
    }

    private static String yuan(int cents) {
        return String.format("%.2f", cents / 100.0);
    }

    static JSONObject complete(String key, JSONObject req) throws Exception {
        JSONArray msgs = req.getJSONArray("messages");
        JSONObject last = msgs.getJSONObject(msgs.length() - 1);
        String system = "", lastText = last.optString("content", "");
        int promptChars = 0;
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            promptChars += m.optString("content", "").length();
            if ("system".equals(m.optString("role"))) system = m.optString("content", "");
        }
        JSONObject call = null;
        String content;
        if (system.contains("信息提取器")) {
            content = new JSONObject().put("facts", facts(lastText)).toString();
        } else if ("tool".equals(last.optString("role"))) {
            content = "好啦～" + lastText.replace('\n', ' ');
        } else {
            JSONArray tools = req.optJSONArray("tools");
            if (tools != null && "user".equals(last.optString("role"))) call = toolCall(tools, lastText);
            Matcher m = Pattern.compile("你称呼用户为「(.*?)」").matcher(system);
            String name = m.find() ? m.group(1) : "你";
            content = call != null ? "" : name + "，你说「" + lastText + "」，我都听到啦～";
        }
        int max = req.optInt("max_tokens", 200);
        // max_tokens cuts the reply by characters here, while the real service limits generated
        // tokens.
        if (content.length() > max) content = content.substring(0, max);
        // Charges one cent per started 100 characters of prompt and reply, at least one cent; for
        // example, 150 characters cost (150 + 99) / 100 = 2 cents. The usage block reports these
        // character counts as tokens, while the real service counts tokenizer tokens.
        int cents = Math.max(1, (promptChars + content.length() + 99) / 100);
        synchronized (spent) { spent.merge(key, cents, Integer::sum); }

        JSONObject msg = new JSONObject().put("role", "assistant").put("content", content);
        if (call != null) msg.put("tool_calls", new JSONArray().put(call));
        return new JSONObject().put("id", "chatcmpl-" + calls.incrementAndGet()).put("object", "chat.completion")
                .put("model", req.optString("model"))
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", msg)
                        .put("finish_reason", call != null ? "tool_calls" : "stop")))
                .put("usage", new JSONObject().put("prompt_tokens", promptChars)
                        .put("completion_tokens", content.length()).put("total_tokens", promptChars + content.length()));
    }

    /** Clauses of the user's words that begin with 我, each at most 20 characters. */
    private static JSONArray facts(String text) {
        int a = text.indexOf("用户说：");
        String said = a < 0 ? text : text.substring(a + 4);
        int b = said.indexOf('\n');
        if (b >= 0) said = said.substring(0, b);
        JSONArray out = new JSONArray();
        for (String c : said.split("[，。！？,.!?]")) {
            c = c.trim();
            if (c.startsWith("我")) out.put(c.length() > 20 ? c.substring(0, 20) : c);
        }
        return out;
    }

    /** The function call a user's words ask for, among the tools offered, or null. */
    private static JSONObject toolCall(JSONArray tools, String text) throws Exception {
        JSONObject args = null;
        String name = null;
        for (String[] a : ACTIONS) {
            if (args == null && Pattern.compile(a[1]).matcher(text).find()) {
                name = "do_action";
                args = new JSONObject().put("name", a[0]);
            }
        }
        Matcher min = Pattern.compile("(\\d+)\\s*分钟").matcher(text);
        if (args == null && text.contains("提醒") && (min.find() || text.contains("半小时"))) {
            int minutes = text.contains("半小时") ? 30 : Integer.parseInt(min.group(1));
            int at = text.indexOf("提醒我");
            String what = (at >= 0 ? text.substring(at + 3) : text).replaceAll(CUT, "");
            name = "add_reminder";
            args = new JSONObject().put("minutes", minutes).put("text", what);
        }
        Matcher hm = Pattern.compile("(\\d{1,2})\\s*点(?:\\s*(\\d{1,2})\\s*分)?").matcher(text);
        if (args == null && text.contains("闹钟") && hm.find()) {
            int hour = Integer.parseInt(hm.group(1)) % 24;
            if ((text.contains("下午") || text.contains("晚上")) && hour < 12) hour += 12;
            name = "set_alarm";
            args = new JSONObject().put("hour", hour).put("minute", hm.group(2) == null ? 0 : Integer.parseInt(hm.group(2)))
                    .put("label", text.replaceAll(CUT, ""));
        }
        Matcher q = Pattern.compile("(?:搜索?|查一下)(?:一下)?(.*)").matcher(text);
        if (args == null && q.find()) {
            name = "web_search";
            args = new JSONObject().put("query", q.group(1).replaceAll("^" + CUT + "+|" + CUT + "+$", ""));
        }
        if (args == null) return null;
        boolean offered = false;
        for (int i = 0; i < tools.length(); i++) {
            JSONObject fn = tools.getJSONObject(i).optJSONObject("function");
            if (fn != null && name.equals(fn.optString("name"))) offered = true;
        }
        if (!offered) return null;
        return new JSONObject().put("id", "call_" + calls.incrementAndGet()).put("type", "function")
                .put("function", new JSONObject().put("name", name).put("arguments", args.toString()));
    }
}
