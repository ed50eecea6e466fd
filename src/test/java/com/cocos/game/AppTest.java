/*
 * Base class for the tests: each test gets a fresh AppActivity from Runner.launch with its startup
 * scripts already drained. events turns each bridge script back into the arguments of its
 * __buyuNativeMedia call. send acts through the bridge and after moves the main looper's clock,
 * and both return only the events that are new since the last read.
 */
package com.cocos.game;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** AppActivity launched as the runner launches it; events are read where the engine's stand-in logs them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<AppActivity> controller;
    AppActivity activity;

    @Before
    public void launch() throws Exception {
        controller = Runner.launch();
        activity = controller.get();
        // Discards the startup scripts, so a test's first read starts empty.
        Runner.settle();
    }

    @After
    public void end() {
        // Some tests destroy the activity themselves; destroying twice is skipped.
        if (!activity.isDestroyed()) controller.destroy();
    }

    /** Each event as its id and payload, with ' for ". */
    static List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (String script : Runner.settle()) {
            String call = "__buyuNativeMedia(";
            // Example: __buyuNativeMedia("m1",{"type":"ended"}); keeps the text after the call's
            // opening bracket, drops the last two characters and swaps the quotes, giving
            // 'm1',{'type':'ended'}.
            events.add(script.substring(script.indexOf(call) + call.length(), script.length() - 2).replace('"', '\''));
        }
        return events;
    }

    static List<String> send(String command) throws Exception {
        // Tests write commands with single quotes and they become JSON's double quotes, so a
        // payload cannot itself contain '.
        NativeMedia.dispatch(command.replace('\'', '"'));
        return events();
    }

    static List<String> after(long ms) throws Exception {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        return events();
    }
}
