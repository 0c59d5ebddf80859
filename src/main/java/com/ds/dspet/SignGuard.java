/*
 * Decides once per process whether the installed package is signed with one expected certificate.
 * The first signer's encoded certificate is hashed with SHA-256, written as lowercase hex and
 * compared with a stored constant. The result is cached in a static field.
 */
package com.ds.dspet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

/**
 * 签名守卫：取当前安装包签名证书的 SHA-256，与内置的正版指纹比对。
 * 这是纯客户端检查，可被绕过。
 */
public class SignGuard {

    /** 正版签名证书的 SHA-256（小写十六进制） */
    private static final String APK_CERT_SHA256 = "796cc6167fe942e271164d41c725f68810ac3e76281ee5ba8d27cfa0029d0123";

    private static Boolean cached;

    /** 是否官方签名包；取不到签名时返回 false，结果会缓存。 */
    public static boolean isOfficial(Context ctx) {
        // Any failure, including a missing signature, caches false for the rest of the process.
        if (cached != null) return cached;
        boolean ok = false;
        try {
            byte[] cert = null;
            // API 28 and later read signingInfo, and older releases read the signatures array;
            // either way only the first signer is checked.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                        ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi.signingInfo != null) {
                    Signature[] ss = pi.signingInfo.getApkContentsSigners();
                    if (ss != null && ss.length > 0) cert = ss[0].toByteArray();
                }
            } else {
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                        ctx.getPackageName(), PackageManager.GET_SIGNATURES);
                if (pi.signatures != null && pi.signatures.length > 0) cert = pi.signatures[0].toByteArray();
            }
            ok = matches(cert);
        } catch (Throwable ignored) { }
        cached = ok;
        return ok;
    }

    private static boolean matches(byte[] cert) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // With cert null, digest throws and the catch returns false.
            byte[] d = md.digest(cert);
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                String h = Integer.toHexString(b & 0xff);
                // Bytes below 0x10 give one hex digit, so a 0 is prepended to keep 64 characters;
                // for example, 0x0a becomes "0a".
                if (h.length() == 1) sb.append('0');
                sb.append(h);
            }
            return APK_CERT_SHA256.equals(sb.toString());
        } catch (Throwable e) {
            return false;
        }
    }
}
