package com.ds.dspet;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资源包：拉云端清单，下载、校验、解压到 filesDir/packs/ID/，记下版本；删除与清理残留。
 * 全部同步调用，调用方放到后台线程。
 */
public class PackManager {

    private static final String MANIFEST_URL =
            System.getProperty("dspet.pack_manifest", "https://companion-site.example/packs/manifest.json");
    /** 装好的包目录里记版本号的文件 */
    private static final String VER_FILE = ".version";

    public interface Progress { void on(String stage, int pct, String msg); }

    /** 清单里的 packs 数组；非 2xx 或 JSON 不对就抛出。 */
    public static JSONArray fetchManifest() throws Exception {
        HttpURLConnection cn = open(new URL(MANIFEST_URL));
        try {
            int code = cn.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            JSONObject o = new JSONObject(new String(readAll(cn.getInputStream()), StandardCharsets.UTF_8));
            JSONArray packs = o.optJSONArray("packs");
            if (packs == null) throw new JSONException("清单里没有 packs");
            return packs;
        } finally {
            cn.disconnect();
        }
    }

    public static JSONObject findPack(JSONArray manifest, String id) {
        for (int i = 0; i < manifest.length(); i++) {
            JSONObject p = manifest.optJSONObject(i);
            if (p != null && p.optString("id", "").equals(id)) return p;
        }
        return null;
    }

    /** 下载并装好一个包；成功返回 null，失败返回一句人话，旧版本原样保留。 */
    public static String install(Context ctx, JSONObject meta, Progress p) {
        String id = meta.optString("id", "");
        File dir = dir(ctx, id);
        if (dir == null) return "包的 id 不对";
        File tmpDir = new File(root(ctx), "." + id + ".tmp");
        File zip = null;
        try {
            zip = File.createTempFile("pack", ".zip", ctx.getCacheDir());
            long size = meta.optLong("size", 0), got = 0;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            HttpURLConnection cn = open(new URL(new URL(MANIFEST_URL), meta.optString("url", "")));
            try {
                int code = cn.getResponseCode();
                if (code < 200 || code >= 300) return "下载失败：HTTP " + code;
                long total = size > 0 ? size : cn.getContentLengthLong();
                InputStream in = cn.getInputStream();
                OutputStream out = new FileOutputStream(zip);
                byte[] buf = new byte[16384];
                int n, last = -1;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    md.update(buf, 0, n);
                    got += n;
                    int pct = total > 0 ? (int) Math.min(100, got * 100 / total) : 0;
                    if (pct != last) { last = pct; p.on("download", pct, "下载中"); }
                }
                out.close();
                in.close();
            } finally {
                cn.disconnect();
            }
            if (size > 0 && got != size) return "大小对不上，下载不完整";
            String sha = meta.optString("sha256", "");
            if (sha.length() > 0 && !sha.equalsIgnoreCase(hex(md.digest()))) return "校验失败，文件已损坏";

            p.on("unzip", 0, "解压中");
            deleteTree(tmpDir);
            tmpDir.mkdirs();
            String base = tmpDir.getCanonicalPath() + File.separator;
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
            try {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    File f = new File(tmpDir, e.getName());
                    // 解压路径必须落在包目录里面
                    if (!f.getCanonicalPath().startsWith(base)) return "包里有越界的文件：" + e.getName();
                    if (e.isDirectory()) { f.mkdirs(); continue; }
                    f.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(f);
                    byte[] buf = new byte[16384];
                    for (int n; (n = zin.read(buf)) > 0; ) out.write(buf, 0, n);
                    out.close();
                }
            } finally {
                zin.close();
            }
            OutputStream vo = new FileOutputStream(new File(tmpDir, VER_FILE));
            vo.write(String.valueOf(meta.optInt("version", 1)).getBytes(StandardCharsets.UTF_8));
            vo.close();
            deleteTree(dir);
            if (!tmpDir.renameTo(dir)) return "安装失败";
            p.on("unzip", 100, "解压完成");
            p.on("done", 100, "安装完成");
            return null;
        } catch (Throwable t) {
            return "安装失败：" + t.getMessage();
        } finally {
            if (zip != null) zip.delete();
            deleteTree(tmpDir);
        }
    }

    /** 已装版本；没装返回 0。 */
    public static int installedVersion(Context ctx, String id) {
        File dir = dir(ctx, id);
        if (dir == null) return 0;
        try {
            InputStream in = new FileInputStream(new File(dir, VER_FILE));
            try {
                return Integer.parseInt(new String(readAll(in), StandardCharsets.UTF_8).trim());
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            return 0;
        }
    }

    public static boolean isInstalled(Context ctx, String id) {
        return installedVersion(ctx, id) > 0;
    }

    /** 装着的正是这个版本 */
    public static boolean isInstalled(Context ctx, String id, int ver) {
        return installedVersion(ctx, id) == ver;
    }

    public static boolean remove(Context ctx, String id) {
        File dir = dir(ctx, id);
        if (dir == null) return false;
        deleteTree(dir);
        return !dir.exists();
    }

    /** 所有已装包占用的字节数 */
    public static long installedBytes(Context ctx) {
        return bytes(root(ctx));
    }

    /** 删掉 id 不在 liveIds 里的已装包。 */
    public static void cleanOrphans(Context ctx, Set<String> liveIds) {
        File[] fs = root(ctx).listFiles();
        if (fs == null) return;
        for (File f : fs) {
            if (!f.getName().startsWith(".") && !liveIds.contains(f.getName())) deleteTree(f);
        }
    }

    private static File root(Context ctx) {
        File r = new File(ctx.getFilesDir(), "packs");
        r.mkdirs();
        return r;
    }

    /** 包目录；id 为空、带斜杠或以点开头时为 null。 */
    private static File dir(Context ctx, String id) {
        if (id == null || id.length() == 0 || id.contains("/") || id.startsWith(".")) return null;
        return new File(root(ctx), id);
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection cn = (HttpURLConnection) url.openConnection();
        cn.setConnectTimeout(10_000);
        cn.setReadTimeout(20_000);
        return cn;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static long bytes(File f) {
        if (f.isFile()) return f.length();
        long n = 0;
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) n += bytes(c);
        return n;
    }

    private static void deleteTree(File f) {
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) deleteTree(c);
        f.delete();
    }
}
