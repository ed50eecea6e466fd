/*
 * Opens the system's image picker for the avatar op, then turns the picked content into a JPEG no
 * wider or taller than 256 px and sends it back Base64-encoded through NativeMedia.emit. pick
 * stores the command's id in pickingId, and onResult reads and clears it. Only one pick is
 * tracked, so a second pick before the first result replaces the id. Every path ends in exactly
 * one event for the id: error, empty or image.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The avatar op. The player picks an image with the system's picker, and the game gets it back as
 * an image event, the way a recording comes back as a clip.
 */
final class AvatarPicker {
    /**
     * onResult uses this code to tell the picker's result apart from other activity results.
     */
    private static final int PICTURE_REQUEST = 4682;
    /**
     * The id of the pick awaiting a result; empty when none is pending.
     */
    private static String pickingId = "";

    static void pick(Activity activity, JSONObject command) {
        pickingId = command.optString("id");
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICTURE_REQUEST);
        } catch (ActivityNotFoundException ignored) {
            // The id is cleared before emitting, so a picker that failed to open leaves no pick
            // pending.
            String id = pickingId;
            pickingId = "";
            NativeMedia.emit(id, "error", "message", "无法打开相册，请重试");
        }
    }

    /** Returns true when the activity result belongs to the picture request. */
    static boolean onResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICTURE_REQUEST) return false;
        // Cleared on every picture result, cancel included, so a late or repeated result cannot
        // reuse the id.
        String id = pickingId;
        pickingId = "";
        // A cancelled picker, or a result without a Uri, ends as an empty event rather than an
        // error.
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) {
            NativeMedia.emit(id, "empty");
            return true;
        }

        // Reading, scaling and Base64 encoding happen off the main looper, as a recording's do.
        ContentResolver resolver = activity.getContentResolver();
        new Thread(() -> {
            try (InputStream input = resolver.openInputStream(uri);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                Bitmap image = BitmapFactory.decodeStream(input);
                // Neither side passes 256 px, and the aspect is kept.
                float scale = Math.min(1f, 256f / Math.max(image.getWidth(), image.getHeight()));
                // Math.max(1, ...) keeps a very thin image, say 2000x1, from rounding to a zero
                // side, which createScaledBitmap rejects.
                Bitmap small = Bitmap.createScaledBitmap(image,
                    Math.max(1, Math.round(image.getWidth() * scale)),
                    Math.max(1, Math.round(image.getHeight() * scale)), true);
                small.compress(Bitmap.CompressFormat.JPEG, 85, output);
                NativeMedia.emit(
                    id,
                    "image",
                    "data",
                    Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP),
                    "mime",
                    "image/jpeg"
                );
            } catch (Exception ignored) {
                // A Uri that can't be read throws, and bytes that are no image leave image null.
                NativeMedia.emit(id, "error", "message", "图片读取失败，请重试");
            }
        }, "AvatarPicture").start();
        // True is returned before the worker finishes, so the image or error event arrives later,
        // from the AvatarPicture thread.
        return true;
    }
}
