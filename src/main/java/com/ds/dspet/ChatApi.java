/*
 * Synchronous HTTP client for a chat-completion service and its model-list, web-search and balance
 * endpoints, plus a speech-synthesis endpoint that answers with concatenated JSON chunks. Every
 * public call goes through request(), which opens an HttpURLConnection with explicit connect and
 * read timeouts, sends an optional UTF-8 JSON body, and returns a Result holding either the raw
 * 2xx body or a readable error. Each public method then parses that body into the same Result,
 * setting ok back to false when the expected JSON shape is missing. Nothing is thrown to callers:
 * failures come back as a Result or null, and every call blocks, so it must run off the UI thread.
 */
package com.ds.dspet;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * DeepSeek + 火山语音 的网络层，全部同步调用——调用方必须放到后台线程。
 * 用原生 HttpURLConnection 并手动管解析。全程显式超时，连不上不会把线程卡死。
 */
public class ChatApi {

    /**
     * Applied to both connect and read timeouts in request(); the timeout messages below spell out
     * 10 seconds themselves, so they must be changed together with this value.
     */
    public static final int TIMEOUT_MS = 10_000;
    private static final String DS_HOST = System.getProperty("dspet.ds_host", "https://api.deepseek.com");
    private static final String VOLC_TTS_URL = System.getProperty("dspet.volc_tts_url",
            "https://openspeech.bytedance.com/api/v3/tts/unidirectional");

    /**
     * One mutable result type shared by every endpoint. A call fills only the fields it needs, and
     * the rest keep their defaults: empty strings, null arrays and false flags.
     */
    public static class Result {
        public boolean ok;
        public String error = "";      // 失败原因（用户看得懂的）
        public String text = "";       // 模型回复 / 搜索摘要
        public String[] models;        // 模型列表
        public byte[] audio;           // 语音：拼好的 mp3
        public boolean timeout;
        public String toolName = "";   // 模型要调用的函数名
        public String toolArgs = "";   // 函数参数（JSON 文本）
        public String toolCallId = "";
        public String sourceUrl = "";  // 搜索结果第一条的链接

        /**
         * One-line status for display: "ok" on success, the timeout text when timeout is set,
         * otherwise the error string.
         */
        public String brief() {
            if (ok) return "ok";
            return timeout ? "超时" : error;
        }
    }

    /**
     * Returns a not-ok Result whose error is never null; a null reason becomes a generic
     * placeholder.
     */
    private static Result fail(String reason) {
        Result r = new Result();
        r.ok = false;
        r.error = reason == null ? "未知错误" : reason;
        return r;
    }

    // ---- 底层 HTTP（同步）----
    private static String readAll(InputStream in) throws IOException {
        // A null stream yields "", which covers getErrorStream() returning null when there is no
        // body. A read failure is thrown, so request reports it as a failure or a timeout, and the
        // stream is closed in every case.
        if (in == null) return "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            try { in.close(); } catch (Throwable ignored) {}
        }
    }

    /** 从一段错误正文里尽量捞出人话，别把一大坨 JSON 糊给用户 */
    private static String shortMsg(String body) {
        // Tries error.message, then the top-level message, then detail, and returns the first
        // non-empty one. For a non-JSON body or none of these keys it returns the first 120
        // characters. For example, {"detail":"x"} gives "x", and a 300-character HTML page is cut
        // to 120 characters.
        if (body == null || body.length() == 0) return "无返回内容";
        try {
            JSONObject j = new JSONObject(body);
            JSONObject err = j.optJSONObject("error");
            if (err != null) {
                String m = err.optString("message", "");
                if (m.length() > 0) return m;
            }
            String m = j.optString("message", "");
            if (m.length() > 0) return m;
            m = j.optString("detail", "");
            if (m.length() > 0) return m;
        } catch (Throwable ignored) {}
        return body.length() > 120 ? body.substring(0, 120) : body;
    }

    /**
     * An authType of "Bearer" sends an Authorization header; any other value sends X-Api-Key
     * instead. A null extraHeaderName adds no extra header, and a null or empty jsonBody sends no
     * body.
     */
    private static Result request(String urlStr, String method, String apiKey,
                                  String authType, String extraHeaderName, String extraHeaderValue,
                                  String jsonBody) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            // A null or empty key sends no authentication header at all, and the server's
            // rejection surfaces as an ordinary HTTP error.
            if (apiKey != null && apiKey.length() > 0) {
                if ("Bearer".equals(authType)) {
                    conn.setRequestProperty("Authorization", "Bearer " + apiKey);
                } else {
                    conn.setRequestProperty("X-Api-Key", apiKey);
                }
            }
            if (extraHeaderName != null) {
                conn.setRequestProperty(extraHeaderName, extraHeaderValue);
            }
            if (jsonBody != null && jsonBody.length() > 0) {
                byte[] data = jsonBody.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                // The fixed length is the UTF-8 byte count, not the character count, so multi-byte
                // text is sent with an exact Content-Length.
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.flush();
                os.close();
            }
            // This call performs the exchange. A 2xx body is read from the input stream; any other
            // status reads the error stream so that the server's explanation can be shown.
            int code = conn.getResponseCode();
            InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            String body = readAll(in);
            Result r = new Result();
            if (code >= 200 && code < 300) {
                r.ok = true;
                r.text = body;
            } else {
                r.ok = false;
                // Example: status 401 with body {"error":{"message":"m"}} gives "HTTP 401 · m".
                // The raw body stays in text for callers that want the details.
                r.error = "HTTP " + code + " · " + shortMsg(body);
                r.text = body;
            }
            return r;
        } catch (SocketTimeoutException e) {
            Result r = fail("连接超时（10 秒）");
            r.timeout = true;
            return r;
        } catch (Throwable e) {
            // String.valueOf turns a null message into the string "null", so that case falls back
            // to the exception's class name. Messages containing "timed out" or "Timeout" are then
            // treated exactly like a SocketTimeoutException.
            String m = String.valueOf(e.getMessage());
            if (m == null || m.equals("null")) m = e.getClass().getSimpleName();
            if (m.contains("timed out") || m.contains("Timeout")) {
                Result r = fail("连接超时（10 秒）");
                r.timeout = true;
                return r;
            }
            return fail(m);
        } finally {
            // Runs on every path, including early returns and exceptions, so the connection is
            // always released.
            if (conn != null) conn.disconnect();
        }
    }

    // ---- 列模型 ----
    public static Result listModels(String apiKey) {
        // A 2xx reply with no data array, or an empty one, is still reported as a failure. Entries
        // without an id become "". A parse exception returns a fresh Result, so the HTTP body is
        // not kept.
        Result r = request(DS_HOST + "/models", "GET", apiKey, "Bearer", null, null, null);
        if (!r.ok) return r;
        try {
            JSONObject j = new JSONObject(r.text);
            JSONArray data = j.optJSONArray("data");
            if (data == null || data.length() == 0) {
                r.ok = false;
                r.error = "返回里没有模型列表";
                return r;
            }
            String[] ids = new String[data.length()];
            for (int i = 0; i < data.length(); i++) {
                ids[i] = data.getJSONObject(i).optString("id", "");
            }
            r.models = ids;
            // Clears text only after models is set, so a successful Result carries the list and
            // not the raw JSON.
            r.text = "";   // 列表已经拆出来了
            return r;
        } catch (Throwable e) {
            return fail("解析模型列表失败：" + e.getMessage());
        }
    }

    // ---- 聊天 ----
    /**
     * 给一份 {role,content} 格式的消息列表，返回模型回复。
     */
    public static Result chat(String apiKey, String model, JSONArray messages) {
        // Uses a default limit of 200 tokens.
        return chat(apiKey, model, messages, 200);
    }

    public static Result chat(String apiKey, String model, JSONArray messages, int maxTokens) {
        try {
            // A model name containing "reasoner" is sent with no temperature and with max_tokens =
            // max(400, 2 × maxTokens), so 200 becomes 400 and 300 becomes 600. Any other model
            // gets temperature 1.15 and maxTokens unchanged.
            boolean reasoner = model != null && model.contains("reasoner");
            JSONObject b = new JSONObject();
            b.put("model", model);
            b.put("messages", messages);
            b.put("stream", false);
            if (reasoner) {
                b.put("max_tokens", Math.max(400, maxTokens * 2));
            } else {
                b.put("temperature", 1.15);
                b.put("max_tokens", maxTokens);
            }
            Result r = request(DS_HOST + "/chat/completions", "POST", apiKey, "Bearer",
                    null, null, b.toString());
            // Transport and HTTP errors are passed through with their own error and timeout
            // values.
            if (!r.ok) return r;
            JSONObject j = new JSONObject(r.text);
            JSONArray choices = j.optJSONArray("choices");
            if (choices == null || choices.length() == 0) {
                r.ok = false;
                r.error = "模型没有返回内容";
                return r;
            }
            // Reads only the first choice. A missing message object is treated as empty content
            // rather than as an error.
            JSONObject msg = choices.getJSONObject(0).optJSONObject("message");
            String content = msg == null ? "" : msg.optString("content", "");
            String text = content == null ? "" : content.trim();
            JSONArray toolCalls = msg == null ? null : msg.optJSONArray("tool_calls");
            // A tool call takes priority: the first call's id, name and arguments (defaulting to
            // "{}") are copied, and ok stays true even when the text is empty. Without a tool
            // call, empty text counts as a failure.
            if (toolCalls != null && toolCalls.length() > 0) {
                JSONObject tc = toolCalls.getJSONObject(0);
                r.toolCallId = tc.optString("id", "");
                JSONObject fn = tc.optJSONObject("function");
                if (fn != null) {
                    r.toolName = fn.optString("name", "");
                    r.toolArgs = fn.optString("arguments", "{}");
                }
                r.text = text;
            } else if (text.length() == 0) {
                r.ok = false;
                r.error = "模型返回了空内容";
            } else {
                r.text = text;
            }
            return r;
        } catch (Throwable e) {
            // This also catches a 2xx body that is not JSON, reporting it with the parser's
            // message.
            return fail("对话失败：" + e.getMessage());
        }
    }

    /** 带 tools 的对话，用于让模型自己决定要不要调用设置函数 */
    public static Result chat(String apiKey, String model, JSONArray messages, int maxTokens, JSONArray tools) {
        // With null or empty tools, the request body is identical to the one the four-argument
        // chat() sends.
        return chatRaw(apiKey, model, messages, maxTokens, tools);
    }

    private static Result chatRaw(String apiKey, String model, JSONArray messages, int maxTokens, JSONArray tools) {
        try {
            boolean reasoner = model != null && model.contains("reasoner");
            JSONObject b = new JSONObject();
            b.put("model", model);
            b.put("messages", messages);
            b.put("stream", false);
            if (reasoner) {
                b.put("max_tokens", Math.max(400, maxTokens * 2));
            } else {
                b.put("temperature", 1.15);
                b.put("max_tokens", maxTokens);
            }
            // Tools are attached only when the array is non-empty. tool_choice "auto" leaves the
            // model free to answer in text or to request one of the functions.
            if (tools != null && tools.length() > 0) {
                b.put("tools", tools);
                b.put("tool_choice", "auto");
            }
            Result r = request(DS_HOST + "/chat/completions", "POST", apiKey, "Bearer",
                    null, null, b.toString());
            if (!r.ok) return r;
            JSONObject j = new JSONObject(r.text);
            JSONArray choices = j.optJSONArray("choices");
            if (choices == null || choices.length() == 0) {
                r.ok = false;
                r.error = "模型没有返回内容";
                return r;
            }
            // Parsed exactly as in chat(): first choice only, and a tool call wins over empty
            // text.
            JSONObject msg = choices.getJSONObject(0).optJSONObject("message");
            String content = msg == null ? "" : msg.optString("content", "");
            String text = content == null ? "" : content.trim();
            JSONArray toolCalls = msg == null ? null : msg.optJSONArray("tool_calls");
            if (toolCalls != null && toolCalls.length() > 0) {
                JSONObject tc = toolCalls.getJSONObject(0);
                r.toolCallId = tc.optString("id", "");
                JSONObject fn = tc.optJSONObject("function");
                if (fn != null) {
                    r.toolName = fn.optString("name", "");
                    r.toolArgs = fn.optString("arguments", "{}");
                }
                r.text = text;
            } else if (text.length() == 0) {
                r.ok = false;
                r.error = "模型返回了空内容";
            } else {
                r.text = text;
            }
            return r;
        } catch (Throwable e) {
            return fail("对话失败：" + e.getMessage());
        }
    }

    // ---- 网页搜索 ----
    public static Result search(String apiKey, String query) {
        // Asks for five results without page content and reads the results array. An empty or
        // missing array is a failure even on HTTP 200.
        try {
            JSONObject b = new JSONObject();
            b.put("query", query);
            b.put("count", 5);
            b.put("need_content", false);
            Result r = request(DS_HOST + "/v1/tools/search", "POST", apiKey, "Bearer",
                    null, null, b.toString());
            if (!r.ok) return r;
            JSONObject j = new JSONObject(r.text);
            JSONArray results = j.optJSONArray("results");
            if (results == null || results.length() == 0) {
                r.ok = false;
                r.error = "没搜到结果";
                return r;
            }
            StringBuilder sb = new StringBuilder();
            String firstUrl = "";
            // Takes at most five results even if the server returns more. Each result becomes "[n]
            // title", a newline, and its summary (or snippet when the summary is empty). Two
            // results A and B give "[1] A\nsa\n\n[2] B\nsb" once the trailing blank lines are
            // trimmed.
            for (int i = 0; i < Math.min(results.length(), 5); i++) {
                JSONObject it = results.getJSONObject(i);
                String title = it.optString("title", "");
                String url = it.optString("url", "");
                String summary = it.optString("summary", "");
                if (summary.length() == 0) summary = it.optString("snippet", "");
                // sourceUrl comes only from the first result and is "" when that result has no
                // url.
                if (i == 0) firstUrl = url;
                sb.append("[").append(i + 1).append("] ").append(title).append("\n")
                        .append(summary).append("\n\n");
            }
            r.text = sb.toString().trim();
            r.sourceUrl = firstUrl;
            return r;
        } catch (Throwable e) {
            return fail("搜索失败：" + e.getMessage());
        }
    }

    // ---- 余额 ----
    public static Result balance(String apiKey) {
        // Returns the raw balance JSON in text; balanceText() turns it into display text.
        return request(DS_HOST + "/user/balance", "GET", apiKey, "Bearer", null, null, null);
    }

    /** 把余额 JSON 拼成一行能看的中文，顺手把总余额数值扒出来 */
    public static String balanceText(Result r, double[] balanceOut) {
        // A null Result gives a fixed failure text and a failed one gives brief(). Only the first
        // balance_infos entry is read.
        if (r == null || !r.ok) return r == null ? "查询失败" : r.brief();
        try {
            JSONObject j = new JSONObject(r.text);
            boolean available = j.optBoolean("is_available", false);
            JSONArray infos = j.optJSONArray("balance_infos");
            if (infos == null || infos.length() == 0) return "没有余额信息";
            JSONObject info = infos.getJSONObject(0);
            String currency = info.optString("currency", "CNY");
            String total = info.optString("total_balance", "0");
            String granted = info.optString("granted_balance", "0");
            String topped = info.optString("topped_up_balance", "0");
            double bal = 0;
            // An unparsable total leaves 0. The value is written only into index 0, and only when
            // the caller passes a non-empty array.
            try { bal = Double.parseDouble(total); } catch (Throwable ignored) {}
            if (balanceOut != null && balanceOut.length > 0) balanceOut[0] = bal;
            // CNY is shown with the ¥ sign, and other currencies with their code and a space.
            // Example: total "12.50", granted "5.00", available → "¥12.50（赠金 5.00）  可用".
            String sym = "CNY".equals(currency) ? "¥" : currency + " ";
            StringBuilder sb = new StringBuilder().append(sym).append(total);
            // The granted amount is omitted only when it is exactly the string "0" or "0.00".
            if (!"0".equals(granted) && !"0.00".equals(granted)) {
                sb.append("（赠金 ").append(granted).append("）");
            }
            sb.append(available ? "  可用" : "  已停用");
            return sb.toString();
        } catch (Throwable e) {
            return "解析余额失败";
        }
    }

    // ---- 火山豆包语音合成 ----
    public static String resourceIdFor(String speaker) {   // 按音色名选资源 ID
        // Speaker names are checked in order: names starting with "S_" first, then names
        // containing "uranus". A null or unmatched speaker gets the default resource id, and a
        // name matching both tests gets the first one.
        if (speaker == null) return "volc.service_type.10029";
        if (speaker.startsWith("S_")) return "seed-icl-2.0";        // 声音复刻 2.0
        if (speaker.contains("uranus")) return "seed-tts-2.0";      // 豆包语音合成 2.0
        return "volc.service_type.10029";                           // 豆包语音合成 1.0
    }

    /** 从一轮对话里挖出值得长期记住的事实。失败返回 null。 */
    public static JSONArray extractFacts(String apiKey, String model,
                                                  String userText, String replyText) {
        try {
            // A key shorter than eight characters returns null without any network call.
            if (apiKey == null || apiKey.length() < 8) return null;
            JSONArray messages = new JSONArray();
            JSONObject sys = new JSONObject();
            sys.put("role", "system");
            sys.put("content",
                    "你是一个信息提取器。从对话里提取「关于用户的、值得长期记住的事实」："
                    + "考试/工作的重要时间、喜好、忌口、正在做的事、称呼偏好、家里人或宠物等。"
                    + "只提取事实，不寒暄、不臆测、不重复。没有就返回空数组。"
                    + "输出严格 JSON，不要多余文字：{\"facts\":[\"...\",\"...\"]}，每条不超过 20 字。");
            messages.put(sys);
            JSONObject u = new JSONObject();
            u.put("role", "user");
            // Both sides of the turn go into one user message, so the system prompt sees the whole
            // exchange.
            u.put("content", "用户说：" + (userText == null ? "" : userText)
                    + "\n她回答：" + (replyText == null ? "" : replyText));
            messages.put(u);

            // Goes through the tools overload with null tools, so the body matches a plain chat
            // call capped at 200 tokens.
            Result res = chat(apiKey, model, messages, 200, null);
            if (!res.ok || res.text == null) return null;
            String body = res.text.trim();
            // The reply may wrap the JSON in other text, so the slice runs from the first '{' to
            // the last '}'. For example, `ok {"facts":["a"]} done` becomes {"facts":["a"]}. A
            // missing facts key also returns null.
            int a = body.indexOf('{');
            int b = body.lastIndexOf('}');
            if (a < 0 || b <= a) return null;
            JSONObject parsed = new JSONObject(body.substring(a, b + 1));
            return parsed.optJSONArray("facts");
        } catch (Throwable e) {
            return null;
        }
    }

    public static Result tts(String apiKey, String speaker, String text) {
        try {
            JSONObject b = new JSONObject();
            JSONObject req = new JSONObject();
            req.put("text", text);
            req.put("speaker", speaker);
            JSONObject ap = new JSONObject();
            ap.put("format", "mp3");
            ap.put("sample_rate", 24000);
            ap.put("speech_rate", 0);
            req.put("audio_params", ap);
            b.put("req_params", req);

            // "XApiKey" is not "Bearer", so the key travels in X-Api-Key. The resource id header
            // is chosen from the speaker name.
            Result r = request(VOLC_TTS_URL, "POST", apiKey, "XApiKey",
                    "X-Api-Resource-Id", resourceIdFor(speaker), b.toString());
            if (!r.ok) return r;

            // 响应是分块 JSON 拼在一起，逐个解析，把 data 字段拼出来
            ByteArrayOutputStream audio = new ByteArrayOutputStream();
            // The body holds several JSON objects back to back, and nextValue() reads them one at
            // a time. A parse error stops the loop but keeps the audio collected so far, and
            // non-object values are skipped.
            JSONTokener t = new JSONTokener(r.text);
            String failure = null;
            while (t.more()) {
                Object v;
                try {
                    v = t.nextValue();
                } catch (Throwable e) {
                    break;
                }
                if (!(v instanceof JSONObject)) continue;
                JSONObject chunk = (JSONObject) v;
                int code = chunk.optInt("code", 0);
                // A chunk with a non-zero code stores its message, overwriting any earlier one,
                // and reading continues with the next chunk.
                if (code != 0) {
                    failure = "code=" + code + " " + chunk.optString("message", "");
                    continue;
                }
                String data = chunk.optString("data", "");
                if (data != null && data.length() > 0) {
                    try {
                        // Base64 data is appended in arrival order to form one mp3. A chunk that
                        // fails to decode is dropped.
                        audio.write(Base64.decode(data, Base64.DEFAULT));
                    } catch (Throwable ignored) {}
                }
            }
            // Only a completely empty result counts as failure, so error chunks mixed with some
            // audio still return ok. The last chunk error, if any, becomes the reason.
            if (audio.size() == 0) {
                return fail(failure == null ? "没有拿到音频" : failure);
            }
            Result out = new Result();
            out.ok = true;
            out.audio = audio.toByteArray();
            return out;
        } catch (Throwable e) {
            // request() already returns its own timeout Result, so this catch handles exceptions
            // raised in this method's own building and parsing. Only messages containing "timed
            // out" set the timeout flag here.
            String m = String.valueOf(e.getMessage());
            if (m != null && m.contains("timed out")) {
                Result f = fail("语音合成超时");
                f.timeout = true;
                return f;
            }
            return fail("语音合成失败：" + e.getMessage());
        }
    }
}
