/*
 * Stand-in for the speech-synthesis service: the text is answered as JSON chunks back to back, one
 * audio chunk per sentence, then a closing chunk. No voice renderer is rebuilt: each character
 * becomes a short tone (16 kHz, 16-bit mono PCM) whose pitch follows the character.
 */
package com.ds.stubs;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

class SpeechStub {
    static void register(HttpServer s) {
        StubServer.route(s, "/api/v3/tts/unidirectional", ex -> {
            if (StubServer.key(ex, "X-Api-Key", "") == null) return;
            JSONObject req = new JSONObject(StubServer.body(ex)).optJSONObject("req_params");
            String speaker = req == null ? "" : req.optString("speaker", "");
            String text = req == null ? "" : req.optString("text", "");
            StringBuilder out = new StringBuilder();
            if (!speaker.matches("S_.+|.+_bigtts|.+_tob|BV\\d+_streaming")) {
                out.append(new JSONObject().put("code", 55000001).put("message", "speaker not found: " + speaker));
            } else {
                for (String sentence : text.split("(?<=[。！？!?.\\n])")) {
                    if (sentence.trim().isEmpty()) continue;
                    out.append(new JSONObject().put("code", 0).put("message", "")
                            .put("data", Base64.getEncoder().encodeToString(tones(sentence.trim()))));
                }
                out.append(new JSONObject().put("code", 20000000).put("message", "OK")
                        .put("usage", new JSONObject().put("text_words", text.length())));
            }
            StubServer.send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** 40 ms of tone per character. */
    private static byte[] tones(String s) {
        int per = 640;
        byte[] pcm = new byte[s.length() * per * 2];
        for (int c = 0; c < s.length(); c++) {
            double f = 300 + s.charAt(c) % 500;
            for (int i = 0; i < per; i++) {
                short v = (short) (8000 * Math.sin(2 * Math.PI * f * i / 16000));
                int at = (c * per + i) * 2;
                pcm[at] = (byte) v;
                pcm[at + 1] = (byte) (v >> 8);
            }
        }
        return pcm;
    }
}
