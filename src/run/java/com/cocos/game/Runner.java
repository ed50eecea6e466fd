/*
 * Runs AppActivity under Robolectric and replays a text file of steps named by the steps system
 * property. Each line's first word picks an action: a bridge call, a lifecycle change, a simulated
 * system answer or a clock advance. The rest of the line is that action's argument. After every
 * known step, settle drains the main looper and the named worker threads, and the run prints ">
 * step", then "= result" when the call returned something, then each script the bridge logged. The
 * helpers are package-visible because AppTest and the tests reuse launch, settle and the answering
 * helpers.
 */
package com.cocos.game;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: AppActivity under Robolectric, driven by the steps in the file that -Dsteps names,
 * one a line. It does the host's part only, and prints each script that evalString receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Runner {
    /**
     * The media info provider is set before the activity is built, so every player created
     * afterwards prepares after 100 ms and reports 5000 ms.
     */
    static ActivityController<AppActivity> launch() {
        // Every media source prepares after 100 ms and lasts 5000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        // setup drives the activity through create, start and resume, so AssetProtection.attach
        // and NativeMedia.install have run by the time launch returns.
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Runs what the main looper and the worker threads have pending; returns the new scripts. */
    static List<String> settle() throws InterruptedException {
        // The first idle runs posted work, which may start worker threads. Those threads are
        // joined by name, then a second idle runs whatever they left on the main looper.
        shadowOf(getMainLooper()).idle();
        // getAllStackTraces lists only live threads, and joining one that has just ended returns
        // at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ChatRecording") || thread.getName().equals("AvatarPicture")) thread.join();
        }
        shadowOf(getMainLooper()).idle();
        List<String> scripts = new ArrayList<>();
        // Each logged message is one evalString script; clearing the log makes the next call
        // return only newer scripts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CocosJavascriptJavaBridge")) scripts.add(item.msg);
        ShadowLog.clear();
        return scripts;
    }

    /** The microphone's stand-in: the bytes go into the file being recorded. */
    static void speak(Activity activity, byte[] bytes) throws Exception {
        // Appends rather than overwrites, so several speak steps add up in every cache file whose
        // name starts with record-.
        for (File file : activity.getCacheDir().listFiles((folder, name) -> name.startsWith("record-"))) {
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(bytes);
            }
        }
    }

    /** Answers the pending microphone prompt the way the system does, through the activity. */
    static void answerPrompt(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Permission is granted before the result is dispatched, so a check made while handling
        // the answer already sees it.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // The extras copy those the system puts in a permission result. Dispatching under the
        // requestPermissions prefix makes Activity route it to onRequestPermissionsResult. The
        // single result value fits a one-permission request.
        Intent answer = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    /** Answers the picker with the file, or as cancelled when file is null. */
    static void pick(Activity activity, File file) {
        // getNextStartedActivityForResult consumes the started intent, so each pick answers the
        // next unanswered picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult delivers the answer to onActivityResult with the request code the activity
        // started the picker with.
        shadowOf(activity).receiveResult(picker,
            file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            file == null ? null : new Intent().setData(Uri.fromFile(file)));
    }

    static void androidId(Activity activity, String value) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, value);
    }

    /**
     * Each byte array becomes one Signature, and the package's signing info is replaced by all of
     * them together.
     */
    static void sign(Activity activity, byte[]... certificates) {
        Signature[] signatures = new Signature[certificates.length];
        for (int index = 0; index < certificates.length; index++) signatures[index] = new Signature(certificates[index]);
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(signatures);
        // The package manager's own PackageInfo is edited in place, so later signing lookups see
        // the new signers.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signingInfo = signing;
    }

    @Test
    public void run() throws Exception {
        ActivityController<AppActivity> controller = launch();
        Activity activity = controller.get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (line.isBlank()) continue;
            // Example: "wait 100" gives step wait and argument "100"; "pause" gives argument "".
            String[] step = line.trim().split(" ", 2);
            String argument = step.length > 1 ? step[1] : "";
            System.out.println("> " + line.trim());
            Object result = null;
            switch (step[0]) {
                case "NativeMedia.dispatch": NativeMedia.dispatch(argument); break;
                case "NativeMedia.version": result = NativeMedia.version(); break;
                case "AssetProtection.channel": result = AssetProtection.channel(); break;
                case "AssetProtection.deviceId": result = AssetProtection.deviceId(); break;
                case "AssetProtection.signingDigest": result = AssetProtection.signingDigest(); break;
                case "AssetProtection.rawMd5": result = AssetProtection.rawMd5(argument); break;
                // Advances the main looper's clock by the argument in milliseconds, running every
                // task that falls due.
                case "wait": shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(argument))); break;
                case "pause": controller.pause(); break;
                case "resume": controller.resume(); break;
                case "destroy": controller.destroy(); break;
                case "grant": answerPrompt(activity, true); break;
                case "deny": answerPrompt(activity, false); break;
                case "speak": speak(activity, Files.readAllBytes(Paths.get(argument))); break;
                case "pick": pick(activity, argument.isEmpty() ? null : new File(argument)); break;
                case "androidId": androidId(activity, argument); break;
                case "signer": sign(activity, Files.readAllBytes(Paths.get(argument))); break;
                // continue skips settle, so anything still pending shows up after the next known
                // step.
                default: System.out.println("unknown step"); continue;
            }
            // Void steps leave result null and print nothing; an empty string from deviceId still
            // prints "= ".
            if (result != null) System.out.println("= " + result);
            for (String script : settle()) System.out.println(script);
        }
    }
}
