/*
 * Exercises NativeMedia through the bridge: playback on the music and voice channels, commands
 * aimed at the current track only, the microphone prompt, recording, and the activity going to
 * background and back. Time moves only through after, and Runner.launch fixes every prepare at 100
 * ms and every length at 5000 ms, so progress events arrive once per 1000 ms of clock. player
 * reads NativeMedia's private tracks map by reflection to reach a channel's MediaPlayer.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.util.Base64;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NativeMediaTest extends AppTest {
    static final String MUSIC = "{'op':'play','id':'m1','channel':'music','url':'https://game.invalid/bgm.mp3'}";
    /**
     * Left open so each test appends its Base64 data and the closing quote and brace.
     */
    static final String VOICE = "{'op':'play','id':'v1','channel':'voice','mime':'audio/ogg','data':'";

    /**
     * Returns null when the channel has no track, as after a stop or a failed load.
     */
    static MediaPlayer player(String channel) throws Exception {
        Field tracks = NativeMedia.class.getDeclaredField("tracks");
        tracks.setAccessible(true);
        Object track = ((Map<?, ?>) tracks.get(null)).get(channel);
        if (track == null) return null;
        Field player = track.getClass().getDeclaredField("player");
        player.setAccessible(true);
        return (MediaPlayer) player.get(track);
    }

    /**
     * Base64 of size zero bytes, so only the length matters.
     */
    static String base64(int size) { return Base64.encodeToString(new byte[size], Base64.NO_WRAP); }

    void grantMicrophone() { shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO); }

    @Test
    public void playsMusicToItsEndAndDataOnVoice() throws Exception {
        send(MUSIC);
        // Prepared and position 0 at 100 ms, then one progress per second; the 4000 ms step covers
        // 2000, 3000 and 4000 and ends at the 5000 ms length.
        assertEquals(List.of("'m1',{'type':'prepared','duration':5000}", "'m1',{'type':'progress','position':0}"), after(100));
        assertEquals(List.of("'m1',{'type':'progress','position':1000}"), after(1000));
        assertEquals(List.of("'m1',{'type':'progress','position':2000}", "'m1',{'type':'progress','position':3000}",
            "'m1',{'type':'progress','position':4000}", "'m1',{'type':'ended'}"), after(4000));

        // Voice data is written to one chat- file in the cache whose extension follows the mime
        // type audio/ogg.
        assertEquals(List.of("'v1',{'type':'suspended','active':false}"), send(VOICE + base64(10) + "'}"));
        String[] files = activity.getCacheDir().list((folder, name) -> name.startsWith("chat-"));
        assertTrue(files.length == 1 && files[0].endsWith(".ogg"));
        assertEquals("'v1',{'type':'prepared','duration':5000}", after(100).get(0));
        assertTrue(player("voice").isPlaying());
    }

    @Test
    public void rejectsBadClipsAndChannelsAndReplacesTracks() throws Exception {
        String failed = "'v1',{'type':'error','message':'音频加载失败，请重试'}";
        // The error is the second event; empty data and 300001 bytes both fail, and neither leaves
        // a voice track behind.
        assertEquals(failed, send(VOICE + "'}").get(1));
        assertEquals(failed, send(VOICE + base64(300001) + "'}").get(1));
        assertNull(player("voice"));
        // An unknown channel produces no event at all.
        assertEquals(List.of(), send("{'op':'play','id':'x1','channel':'video','url':'a.mp3'}"));

        send(MUSIC);
        // The second play replaces the first on the channel, so only m2 reports.
        send(MUSIC.replace("m1", "m2"));
        assertEquals(List.of("'m2',{'type':'prepared','duration':5000}", "'m2',{'type':'progress','position':0}"), after(100));
    }

    @Test
    public void controlsTheCurrentTrackOnly() throws Exception {
        send(MUSIC);
        after(100);
        MediaPlayer music = player("music");
        send("{'op':'pause','id':'m1','channel':'music'}");
        assertFalse(music.isPlaying());
        // An id that is not the channel's current track is ignored.
        send("{'op':'resume','id':'m2','channel':'music'}");
        assertFalse(music.isPlaying());
        send("{'op':'resume','id':'m1','channel':'music'}");
        assertTrue(music.isPlaying());
        send("{'op':'volume','id':'m1','channel':'music','volume':0.25}");
        assertEquals(0.25f, shadowOf(music).getLeftVolume(), 0);
        // 7000 is clamped to 4900, 100 below the 5000 ms length, and -50 to 0.
        assertEquals(List.of("'m1',{'type':'seeked','position':4900}"), send("{'op':'seek','id':'m1','channel':'music','ms':7000}"));
        assertEquals(List.of("'m1',{'type':'seeked','position':0}"), send("{'op':'seek','id':'m1','channel':'music','ms':-50}"));
        send("{'op':'stop','id':'m1','channel':'music'}");
        assertNull(player("music"));
        // After stop no progress events arrive, even 2000 ms later.
        assertEquals(List.of(), after(2000));
    }

    @Test
    public void asksForTheMicrophoneOnce() throws Exception {
        // The first record only opens the prompt, and a record while it is open fails at once.
        // Denial answers r1, and a grant asks r3 to press again instead of starting.
        assertEquals(List.of(), send("{'op':'record','id':'r1'}"));
        assertEquals(List.of("'r2',{'type':'error','message':'请先允许麦克风权限，再按住说话'}"), send("{'op':'record','id':'r2'}"));
        Runner.answerPrompt(activity, false);
        assertEquals(List.of("'r1',{'type':'error','message':'麦克风权限未允许，请到系统设置中开启'}"), events());
        send("{'op':'record','id':'r3'}");
        Runner.answerPrompt(activity, true);
        assertEquals(List.of("'r3',{'type':'error','message':'已允许麦克风，请再次按住说话'}"), events());
    }

    @Test
    public void recordsAClip() throws Exception {
        grantMicrophone();
        assertEquals(List.of("'r1',{'type':'recording'}"), send("{'op':'record','id':'r1'}"));
        // Bytes 1, 2, 3 encode to AQID, and 1234 ms of clock is reported as 1.2 seconds.
        Runner.speak(activity, new byte[]{1, 2, 3});
        after(1234);
        assertEquals(List.of("'r1',{'type':'clip','data':'AQID','mime':'audio\\/mp4','seconds':1.2}"),
            send("{'op':'finishRecord','id':'r1'}"));

        send("{'op':'record','id':'r2'}");
        // A recording with no bytes finishes as empty.
        assertEquals(List.of("'r2',{'type':'empty'}"), send("{'op':'finishRecord','id':'r2'}"));

        send("{'op':'record','id':'r3'}");
        Runner.speak(activity, new byte[]{1});
        // A finish or cancel with a stale id touches nothing: r9 gets empty and r2's cancel keeps
        // r3's file until r3 itself is cancelled.
        assertEquals(List.of("'r9',{'type':'empty'}"), send("{'op':'finishRecord','id':'r9'}"));
        send("{'op':'cancelRecord','id':'r2'}");
        assertEquals(1, activity.getCacheDir().list((folder, name) -> name.startsWith("record-")).length);
        send("{'op':'cancelRecord','id':'r3'}");
        assertEquals(0, activity.getCacheDir().list((folder, name) -> name.startsWith("record-")).length);
        assertEquals(List.of("'r3',{'type':'empty'}"), send("{'op':'finishRecord','id':'r3'}"));
    }

    @Test
    public void backgroundCancelsRecordingEndsVoiceAndPausesMusic() throws Exception {
        grantMicrophone();
        send(MUSIC);
        send(VOICE + base64(10) + "'}");
        after(100);
        send("{'op':'record','id':'r1'}");
        // Going to background cancels the recording, ends voice and suspends music in that order;
        // recording is refused until resume, which restarts the music.
        controller.pause();
        assertEquals(List.of("'r1',{'type':'error','message':'录音已取消'}", "'v1',{'type':'ended'}",
            "'m1',{'type':'suspended','active':true}"), events());
        assertFalse(player("music").isPlaying());
        assertNull(player("voice"));
        assertEquals(List.of("'r2',{'type':'error','message':'请回到游戏后录音'}"), send("{'op':'record','id':'r2'}"));
        controller.resume();
        assertEquals(List.of("'m1',{'type':'suspended','active':false}"), events());
        assertTrue(player("music").isPlaying());

        // Music the game paused stays paused across a background and resume.
        send("{'op':'pause','id':'m1','channel':'music'}");
        controller.pause();
        controller.resume();
        assertFalse(player("music").isPlaying());
    }

    @Test
    public void ignoresTextThatIsNoJsonAndAnswersAfterDestroy() throws Exception {
        // Text that is not JSON yields no event; after destroy a play is answered as not ready.
        assertEquals(List.of(), send("play m1"));
        controller.destroy();
        assertEquals(List.of("'m1',{'type':'error','message':'音频尚未就绪'}"), send(MUSIC));
    }
}
