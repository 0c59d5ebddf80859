/*
 * Stand-in for the pack site: /packs/manifest.json lists the packs, and each pack's zip, made in
 * memory from placeholder files, is served at the relative url the manifest gives. A test can raise
 * a pack's version with raiseVersion.
 */
package com.ds.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackStub {
    /** id → {name, desc, version} */
    private static final Map<String, String[]> PACKS = new LinkedHashMap<>();
    static {
        PACKS.put("stickers", new String[]{"贴纸包", "分享卡片用的贴纸", "1"});
        PACKS.put("scenes", new String[]{"场景包", "节日和季节的小场景", "1"});
    }

    public static synchronized void raiseVersion(String id) {
        String[] p = PACKS.get(id);
        p[2] = String.valueOf(Integer.parseInt(p[2]) + 1);
    }

    static void register(HttpServer s) {
        StubServer.route(s, "/packs/", ex -> {
            String path = ex.getRequestURI().getPath().substring("/packs/".length());
            if (path.equals("manifest.json")) {
                StubServer.json(ex, 200, manifest());
                return;
            }
            synchronized (PackStub.class) {
                for (Map.Entry<String, String[]> e : PACKS.entrySet()) {
                    if (path.equals(file(e.getKey(), e.getValue()))) {
                        StubServer.send(ex, 200, "application/zip", zip(e.getKey(), e.getValue()));
                        return;
                    }
                }
            }
            StubServer.send(ex, 404, "text/plain", "no such pack".getBytes(StandardCharsets.UTF_8));
        });
    }

    private static synchronized JSONObject manifest() throws Exception {
        JSONArray packs = new JSONArray();
        for (Map.Entry<String, String[]> e : PACKS.entrySet()) {
            String[] p = e.getValue();
            byte[] z = zip(e.getKey(), p);
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(z)) sha.append(String.format("%02x", b & 0xff));
            packs.put(new JSONObject().put("id", e.getKey()).put("name", p[0]).put("desc", p[1])
                    .put("size", z.length).put("version", Integer.parseInt(p[2]))
                    .put("url", file(e.getKey(), p)).put("sha256", sha.toString()));
        }
        return new JSONObject().put("packs", packs);
    }

    private static String file(String id, String[] p) {
        return id + "-" + p[2] + ".zip";
    }

    /** Placeholder files: a readme naming the pack and version, and one item per version. */
    private static byte[] zip(String id, String[] p) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(bos);
        z.putNextEntry(entry("readme.txt"));
        z.write((p[0] + " v" + p[2] + "\n" + p[1] + "\n").getBytes(StandardCharsets.UTF_8));
        for (int v = 1; v <= Integer.parseInt(p[2]); v++) {
            z.putNextEntry(entry("items/" + id + "_" + v + ".txt"));
            z.write((id + " item " + v + "\n").getBytes(StandardCharsets.UTF_8));
        }
        z.close();
        return bos.toByteArray();
    }

    /** A fixed time keeps the bytes, and so the sha256, the same on every build. */
    private static ZipEntry entry(String name) {
        ZipEntry e = new ZipEntry(name);
        e.setTime(315532800000L);
        return e;
    }
}
