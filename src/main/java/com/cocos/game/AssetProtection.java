/*
 * Derives identifying digests from a stored application context: a per-app device hash, a
 * whole-file MD5 and a SHA-256 of the APK signer certificate. attach must run before deviceId or
 * signingDigest, which return an empty string while no context is stored. Every public method
 * turns failures into an empty string instead of throwing, so callers should read empty as
 * unknown.
 */
package com.cocos.game;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class AssetProtection {
    /**
     * Set only by attach and held as the application context; while null, deviceId and
     * signingDigest return empty.
     */
    private static Context app;

    private AssetProtection() {}

    public static int channel() { return 3; }

    public static void attach(Context context) {
        app = context.getApplicationContext();
    }

    /** Hash of the package name and Android ID. Any Android system fault degrades to empty. */
    public static String deviceId() {
        try {
            if (app == null) return "";
            String value = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing ID, one shorter than 8 characters or the single listed value is treated as
            // unusable and yields empty.
            if (value == null || value.length() < 8 || "9774d56d682e549c".equals(value)) return "";
            // Prefixing the package name makes the same device produce a different hash for each
            // app.
            byte[] bytes = (app.getPackageName() + ":" + value).getBytes(StandardCharsets.UTF_8);
            return "android-" + hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        // Masking with 0xff stops negative bytes from printing sign-extended, so each byte becomes
        // exactly two lowercase digits and a 32-byte SHA-256 gives 64 characters.
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    /** A whole-file MD5 checksum; empty on any failure. */
    public static String rawMd5(String path) {
        try (FileInputStream input = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) md5.update(buffer, 0, count);
            return hex(md5.digest());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Empty unless the exact production package has one APK signer.
     */
    public static String signingDigest() {
        try {
            // Only one hard-coded package name gets a digest; any other package returns empty.
            if (app == null || !"com.bjjh.buyu".equals(app.getPackageName())) return "";
            Signature[] signers;
            // API 28 and later read signingInfo; older versions fall back to the signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo.getApkContentsSigners();
            } else {
                signers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            // Zero signers or several signers return empty rather than picking one.
            if (signers == null || signers.length != 1) return "";
            return hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()));
        } catch (Exception ignored) {
            return "";
        }
    }
}
