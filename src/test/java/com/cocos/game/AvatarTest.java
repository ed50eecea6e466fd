/*
 * Drives the avatar op end to end: the bridge command starts an image picker, Runner.pick answers
 * it, and events reads what the AvatarPicture thread sends. One test checks that a picked PNG
 * comes back as a JPEG scaled to fit 256 px. The other covers a picker that cannot open, a cancel
 * and an unreadable file.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AvatarTest extends AppTest {
    static final String AVATAR = "{'op':'avatar','id':'a1'}";

    @Test
    public void picksAnImageAsASmallJpeg() throws Exception {
        send(AVATAR);
        // peek leaves the started intent in place so Runner.pick can consume it.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        File png = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream output = new FileOutputStream(png)) {
            // A 600x300 source: the longer side scales to 256, so the JPEG is expected at 256x128.
            Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        Runner.pick(activity, png);
        String event = events().get(0);
        // The payload's JSON writes / as \/, so the mime type is matched in that form.
        assertTrue(event, event.startsWith("'a1',{'type':'image','data':'") && event.endsWith("','mime':'image\\/jpeg'}"));
        // substring(5) drops the leading 'a1', to leave just the JSON object.
        String data = new JSONObject(event.substring(5).replace('\'', '"')).getString("data");
        byte[] jpeg = Base64.decode(data, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills in the type and size without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals("image/jpeg 256x128", options.outMimeType + " " + options.outWidth + "x" + options.outHeight);
    }

    @Test
    public void noPickerCancelledOrUnreadablePicks() throws Exception {
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, which pick turns into the open error.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(List.of("'a1',{'type':'error','message':'无法打开相册，请重试'}"), send(AVATAR));
        shadowOf(activity.getApplication()).checkActivities(false);
        send(AVATAR);
        // A null file is answered as RESULT_CANCELED, which ends as an empty event.
        Runner.pick(activity, null);
        assertEquals(List.of("'a1',{'type':'empty'}"), events());
        send(AVATAR);
        // A missing file makes openInputStream throw on the worker, giving the read error.
        Runner.pick(activity, new File(activity.getCacheDir(), "missing.png"));
        assertEquals(List.of("'a1',{'type':'error','message':'图片读取失败，请重试'}"), events());
    }
}
