/*
 * Bridges game-script audio commands to Android: JSON commands reach dispatch, are handled on the
 * main looper, and results return through emit as JavaScript callbacks run on the game thread,
 * keyed by the command id. It keeps at most one microphone recording and one MediaPlayer for each
 * of the voice and music channels, all in shared static state. install must supply the activity
 * before commands work, and the host activity forwards its lifecycle and permission results to
 * onPause, onResume, onDestroy and onPermissions. Listeners compare the stored Track with their
 * own, so callbacks from replaced players are ignored.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class NativeMedia {
    /**
     * Request code that onPermissions uses to recognise the microphone permission result.
     */
    private static final int MICROPHONE_REQUEST = 4681;
    /**
     * Main-looper handler; dispatch and the progress timer post through it, and players created
     * inside posted work deliver their listener callbacks on this looper too.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Activity activity;
    private static MediaRecorder recorder;
    private static File recording;
    /**
     * Id of the active recording, empty when none; cancelRecord and finishRecord act only when
     * their id matches.
     */
    private static String recordingId = "";
    /**
     * Id waiting on the permission dialog; while non-empty, a new record request is refused
     * instead of asking again.
     */
    private static String permissionId = "";
    /**
     * elapsedRealtime at recording start, used by finishRecording to compute the clip length.
     */
    private static long recordedAt;
    /**
     * True between onPause and onResume; it blocks recording, player starts and progress events.
     */
    private static boolean background;
    /**
     * One Track per channel key; removing or replacing an entry makes the old player's listeners
     * and progress ticks do nothing.
     */
    private static final Map<String, Track> tracks = new HashMap<>();

    public static int version() { return 1; }

    static void install(Activity value) { activity = value; }

    /**
     * Going to the background cancels any recording, ends and releases voice playback, and pauses
     * music while keeping its playing flag so onResume can restart it.
     */
    static void onPause() {
        background = true;
        String stopping = recordingId;
        discardRecording();
        // Sends nothing when no recording was active, because the captured id is then empty.
        emit(stopping, "error", "message", "录音已取消");
        Track voice = tracks.get("voice");
        if (voice != null) emit(voice.id, "ended");
        stopTrack("voice");
        Track music = tracks.get("music");
        if (music != null) emit(music.id, "suspended", "active", true);
        if (music != null && music.prepared) {
            try { music.player.pause(); } catch (Exception ignored) {}
        }
    }

    static void onResume() {
        background = false;
        Track music = tracks.get("music");
        if (music != null) emit(music.id, "suspended", "active", false);
        // Only music that was playing before the pause restarts; a track paused by command stays
        // paused.
        if (music != null && music.prepared && music.playing) {
            try { music.player.start(); } catch (Exception ignored) {}
        }
    }

    /**
     * Dropping the activity makes any later command answer not ready.
     */
    static void onDestroy() {
        discardRecording();
        permissionId = "";
        stopTrack("voice");
        stopTrack("music");
        activity = null;
    }

    /** Returns true when the permission result belongs to the microphone request. */
    static boolean onPermissions(int requestCode, int[] grants) {
        if (requestCode != MICROPHONE_REQUEST) return false;
        String id = permissionId;
        permissionId = "";
        // The pending id is cleared first and the outcome is reported as an error event either
        // way, so the script has to send record again even after permission is granted.
        emit(
            id,
            "error",
            "message",
            grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED
                ? "已允许麦克风，请再次按住说话"
                : "麦克风权限未允许，请到系统设置中开启"
        );
        return true;
    }

    public static void dispatch(String message) {
        // Parsing and handling run on the main looper whatever thread calls dispatch; invalid JSON
        // is dropped silently because no id is known, while a failure after parsing reports a
        // generic error to the command's id.
        main.post(() -> {
            JSONObject command = null;
            try {
                command = new JSONObject(message);
                handle(command);
            } catch (Exception ignored) {
                if (command != null) emit(command.optString("id"), "error", "message", "音频操作失败，请重试");
            }
        });
    }

    private static void handle(JSONObject command) {
        String operation = command.optString("op");
        String id = command.optString("id");

        // Commands before install, after onDestroy or while the activity is finishing get a
        // not-ready error.
        if (activity == null || activity.isFinishing()) {
            emit(id, "error", "message", "音频尚未就绪");
            return;
        }
        if (operation.equals("avatar")) {
            AvatarPicker.pick(activity, command);
            return;
        }
        if (operation.equals("record")) {
            beginRecording(id);
            return;
        }
        if (operation.equals("cancelRecord")) {
            if (id.equals(recordingId)) discardRecording();
            if (id.equals(permissionId)) permissionId = "";
            return;
        }
        if (operation.equals("finishRecord")) {
            // A finishRecord whose id is not recording gets empty, for example after onPause
            // cancelled the recording.
            if (id.equals(recordingId)) finishRecording();
            else emit(id, "empty");
            return;
        }

        // Channel defaults to voice; any other unknown channel is ignored with no reply.
        String channel = command.optString("channel", "voice");
        if (!channel.equals("music") && !channel.equals("voice")) return;
        Track current = tracks.get(channel);

        if (operation.equals("play")) {
            // play always replaces the channel's current track, releasing its player and temp file
            // first.
            stopTrack(channel);
            Track track = new Track();
            track.id = id;
            track.player = new MediaPlayer();
            track.volume = (float) command.optDouble("volume", 1);
            tracks.put(channel, track);
            if (channel.equals("music")) Log.i("BuyuMedia", "music " + id + " prepare");
            // Tells the script at once whether playback is starting in the background, before any
            // prepare result.
            emit(id, "suspended", "active", background);

            try {
                track.player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(channel.equals("music") ? AudioAttributes.CONTENT_TYPE_MUSIC : AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
                if (command.has("data")) {
                    byte[] bytes = Base64.decode(command.getString("data"), Base64.DEFAULT);
                    // Inline data is limited to 1 to 300000 decoded bytes; the throw reaches the
                    // catch below, which removes the track and reports an error.
                    if (bytes.length == 0 || bytes.length > 300000) {
                        throw new IllegalArgumentException("voice size");
                    }

                    String mime = command.optString("mime");
                    // audio/mp4 gives .m4a, audio/ogg gives .ogg, and anything else, empty
                    // included, gives .webm.
                    String suffix = mime.startsWith("audio/mp4") ? ".m4a"
                        : mime.startsWith("audio/ogg") ? ".ogg" : ".webm";
                    track.file = File.createTempFile("chat-", suffix, activity.getCacheDir());
                    try (FileOutputStream output = new FileOutputStream(track.file)) {
                        output.write(bytes);
                    }
                    track.player.setDataSource(track.file.getAbsolutePath());
                } else {
                    track.player.setDataSource(command.getString("url"));
                }
                track.player.setVolume(track.volume, track.volume);
                track.player.setOnPreparedListener(player -> {
                    // Returns early once a later play or a stop has replaced or removed this
                    // track.
                    if (tracks.get(channel) != track) return;
                    track.prepared = true;
                    if (channel.equals("music")) Log.i("BuyuMedia", "music " + id + " prepared duration=" + player.getDuration());
                    emit(id, "prepared", "duration", player.getDuration());
                    // Starts only if no pause arrived during preparation and the app is in the
                    // foreground; otherwise a resume command, or onResume for music, starts it
                    // later.
                    if (track.playing && !background) player.start();
                    // Begins the one-second progress loop for this track.
                    progress(channel, track);
                });
                track.player.setOnInfoListener((player, what, extra) -> {
                    if (tracks.get(channel) != track) return false;
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        boolean buffering = what == MediaPlayer.MEDIA_INFO_BUFFERING_START;
                        emit(id, "buffering", "active", buffering);
                        if (channel.equals("music")) Log.i("BuyuMedia", "music " + id + " buffering=" + buffering);
                    }
                    return false;
                });
                track.player.setOnSeekCompleteListener(player -> {
                    if (tracks.get(channel) != track) return;
                    emit(id, "seeked", "position", player.getCurrentPosition());
                    if (channel.equals("music")) Log.i("BuyuMedia", "music " + id + " seeked position=" + player.getCurrentPosition());
                });
                track.player.setOnCompletionListener(player -> {
                    if (tracks.get(channel) != track) return;
                    emit(id, "ended");
                    stopTrack(channel);
                });
                track.player.setOnErrorListener((player, what, extra) -> {
                    if (tracks.get(channel) == track) {
                        Log.w("BuyuMedia", channel + " " + id + " error what=" + what + " extra=" + extra);
                        emit(id, "error", "message", "音频加载失败，请重试", "what", what, "extra", extra);
                        stopTrack(channel);
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                });
                track.player.prepareAsync();
            } catch (Exception e) {
                Log.w("BuyuMedia", channel + " " + id + " prepare failed: " + e.getClass().getSimpleName());
                stopTrack(channel);
                emit(id, "error", "message", "音频加载失败，请重试");
            }
            return;
        }

        // Every remaining op needs a current track on the channel whose id matches; stale commands
        // for a replaced track are dropped.
        if (current == null || !id.equals(current.id)) return;
        if (operation.equals("stop")) {
            stopTrack(channel);
        } else if (operation.equals("pause")) {
            // Clearing playing before preparation finishes keeps the prepared listener from
            // starting playback.
            current.playing = false;
            if (current.prepared) current.player.pause();
        } else if (operation.equals("resume")) {
            current.playing = true;
            if (current.prepared && !background) current.player.start();
        } else if (operation.equals("volume")) {
            current.volume = (float) command.optDouble("volume", 1);
            current.player.setVolume(current.volume, current.volume);
        } else if (operation.equals("seek") && current.prepared) {
            int duration = current.player.getDuration();
            // Seek targets are clamped to 0 through duration minus 100 ms: with duration 5000, ms
            // 9000 seeks to 4900 and ms -5 seeks to 0; a negative duration makes the maximum 0.
            int maximum = Math.max(0, duration - 100);
            current.player.seekTo(Math.max(0, Math.min(command.optInt("ms"), maximum)));
        }
    }

    private static void beginRecording(String id) {
        // Any earlier recording is discarded first. On API 23 and later without RECORD_AUDIO, this
        // only requests permission and returns.
        discardRecording();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionId.isEmpty()) {
                emit(id, "error", "message", "请先允许麦克风权限，再按住说话");
                return;
            }
            permissionId = id;
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_REQUEST);
            return;
        }
        if (background) {
            emit(id, "error", "message", "请回到游戏后录音");
            return;
        }

        // Set before setup so that finish and cancel requests can match this id while it records.
        recordingId = id;
        try {
            recording = File.createTempFile("record-", ".m4a", activity.getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            // Mono AAC at 22050 Hz and 32000 bit/s gives about 240000 bytes of audio for the 60 s
            // limit, below the 300000-byte check in finishRecording.
            recorder.setAudioSamplingRate(22050);
            recorder.setAudioEncodingBitRate(32000);
            recorder.setMaxDuration(60000);
            recorder.setOutputFile(recording.getAbsolutePath());
            // Reaching the 60000 ms limit finishes the recording as if finishRecord had been sent.
            recorder.setOnInfoListener((source, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    finishRecording();
                }
            });
            recorder.prepare();
            recorder.start();
            recordedAt = SystemClock.elapsedRealtime();
            emit(id, "recording");
        } catch (Exception ignored) {
            discardRecording();
            emit(id, "error", "message", "无法启动录音，请检查系统麦克风权限或是否被其他应用占用");
        }
    }

    /**
     * Stops the recorder and clears all recording state before reporting either empty or the clip
     * as Base64.
     */
    private static void finishRecording() {
        if (recorder == null) return;
        String id = recordingId;
        File file = recording;
        // Elapsed time is rounded to tenths of a second and capped at 60: 12345 ms gives
        // round(123.45) = 123, then 12.3 s.
        double seconds = Math.min(60, Math.round((SystemClock.elapsedRealtime() - recordedAt) / 100.0) / 10.0);
        boolean complete = true;
        try {
            // MediaRecorder.stop throws when no valid audio was captured, and that case is
            // reported as an empty clip.
            recorder.stop();
        } catch (Exception ignored) {
            complete = false;
        }
        recorder.release();
        recorder = null;
        recording = null;
        recordingId = "";

        // A failed stop, or a missing, empty or over-300000-byte file, reports empty.
        if (!complete || file == null || file.length() == 0 || file.length() > 300000) {
            if (file != null) file.delete();
            emit(id, "empty");
            return;
        }

        // Reading and Base64 encoding run off the main thread; the file is deleted whether reading
        // succeeds or fails.
        new Thread(() -> {
            try (InputStream input = new FileInputStream(file);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
                emit(
                    id,
                    "clip",
                    "data",
                    Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP),
                    "mime",
                    "audio/mp4",
                    "seconds",
                    seconds
                );
            } catch (Exception ignored) {
                emit(id, "empty");
            } finally {
                file.delete();
            }
        }, "ChatRecording").start();
    }

    /**
     * Stops and releases without reporting and deletes the temp file; with nothing recording it
     * only clears the id.
     */
    private static void discardRecording() {
        if (recorder != null) {
            try {
                // stop can throw when little was recorded; the error is ignored because the output
                // is thrown away anyway.
                recorder.stop();
            } catch (Exception ignored) {}
            recorder.release();
            recorder = null;
        }
        if (recording != null) {
            recording.delete();
            recording = null;
        }
        recordingId = "";
    }

    /**
     * Reschedules itself every 1000 ms while the same prepared track stays current; stopping or
     * replacing the track ends the loop at its next tick.
     */
    private static void progress(String channel, Track track) {
        if (tracks.get(channel) != track || !track.prepared) return;
        try {
            // Position updates are only sent while the game is in the foreground.
            if (!background) {
                int position = track.player.getCurrentPosition();
                emit(track.id, "progress", "position", position);
                if (channel.equals("music")) {
                    long now = SystemClock.elapsedRealtime();
                    // Music progress is logged at most once per 15000 ms for each track.
                    if (now - track.lastLogAt >= 15000) {
                        track.lastLogAt = now;
                        Log.i("BuyuMedia", "music " + track.id + " progress position=" + position + " playing=" + track.player.isPlaying());
                    }
                }
            }
        } catch (Exception ignored) {}
        main.postDelayed(() -> progress(channel, track), 1000);
    }

    static void emit(String id, String event, Object... values) {
        // An empty id sends nothing. Arguments are read as key/value pairs and a trailing unpaired
        // value is dropped: (id, "a", 1, "b") yields only type and a.
        if (id.isEmpty()) return;
        try {
            JSONObject payload = new JSONObject().put("type", event);
            for (int index = 0; index + 1 < values.length; index += 2) {
                payload.put(String.valueOf(values[index]), values[index + 1]);
            }
            String script = "globalThis.__buyuNativeMedia && globalThis.__buyuNativeMedia("
                + JSONObject.quote(id) + "," + payload + ");";
            CocosHelper.runOnGameThread(() ->
                CocosJavascriptJavaBridge.evalString(script));
        } catch (Exception ignored) {}
    }

    private static void stopTrack(String channel) {
        // Removing the entry first makes this track's pending listeners and progress ticks see a
        // mismatch and stop.
        Track track = tracks.remove(channel);
        if (track == null) return;
        if (channel.equals("music")) {
            Log.i("BuyuMedia", "music " + track.id + " release");
        }
        try {
            track.player.release();
        } catch (Exception ignored) {}
        if (track.file != null) track.file.delete();
    }

    /**
     * State of one channel: prepared is set by the prepared listener, playing records whether the
     * script wants playback (cleared by pause, set by resume), and file is the temp copy of inline
     * data, deleted in stopTrack.
     */
    private static final class Track {
        String id;
        MediaPlayer player;
        File file;
        boolean prepared;
        boolean playing = true;
        float volume;
        long lastLogAt;
    }
}
