package com.ds.dspet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 极简分享 ContentProvider：通过 content:// URI 只读暴露 cacheDir/share/ 下的文件。
 */
public class ShareProvider extends ContentProvider {

    /** Provider authority */
    public static final String AUTHORITY = "com.ds.dspet.share";

    /** 删 cacheDir/share/ 下全部旧文件 + 确保目录存在 */
    public static void clear(Context ctx) {
        try {
            File d = new File(ctx.getCacheDir(), "share");
            File[] fs = d.listFiles();
            if (fs != null) for (File f : fs) f.delete();
            d.mkdirs();
        } catch (Throwable ignored) { }
    }

    /** 按文件名生成 content:// URI（不检查文件是否存在），异常时返回 null */
    public static Uri uriFor(Context ctx, String name) {
        // The name is appended unencoded, so it has to be the plain file name that was written
        // into the share directory.
        try { return Uri.parse("content://" + AUTHORITY + "/" + name); }
        catch (Throwable e) { return null; }
    }

    /** 取分享目录 File，确保存在 */
    public static File dir(Context ctx) {
        File d = new File(ctx.getCacheDir(), "share");
        d.mkdirs();
        return d;
    }

    /** 先清空分享目录，再写入 PNG 字节并返回 URI；失败返回 null。 */
    public static Uri writePng(Context ctx, byte[] png, String fileName) {
        try {
            File d = new File(ctx.getCacheDir(), "share");
            // 写入前确保目录里只留这一个文件
            File[] fs = d.listFiles();
            if (fs != null) for (File f : fs) f.delete();
            d.mkdirs();
            File f = new File(d, fileName);
            // If write throws, the stream is closed and the partial file deleted. The caller only
            // gets null.
            try (FileOutputStream os = new FileOutputStream(f)) {
                os.write(png);
                os.flush();
            } catch (Throwable t) { f.delete(); throw t; }
            // The URI ends with fileName, which is the last path segment openFile resolves.
            return Uri.parse("content://" + AUTHORITY + "/" + fileName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * No setup is done here; the static helpers create the directory when they need it.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // 只允许读取分享目录下的单一文件名（防路径穿越）
        String name = uri.getLastPathSegment();
        // Empty names are rejected, as are names containing a slash or two dots anywhere, such as
        // a..b.png.
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf("..") >= 0)
            throw new FileNotFoundException("bad name");
        File f = new File(new File(getContext().getCacheDir(), "share"), name);
        // Throws FileNotFoundException when the file is missing, for instance after a later
        // writePng has cleared the directory.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        // 按扩展名返回 MIME：mp4 / jpg / 其余按 png
        String n = uri.getLastPathSegment();
        if (n != null) {
            String ln = n.toLowerCase();
            if (ln.endsWith(".mp4")) return "video/mp4";
            if (ln.endsWith(".jpg") || ln.endsWith(".jpeg")) return "image/jpeg";
        }
        // Any other name, including one with no extension or a null segment, is reported as
        // image/png.
        return "image/png";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
}
