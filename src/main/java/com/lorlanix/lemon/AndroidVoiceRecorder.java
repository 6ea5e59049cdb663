/*
 * Records a mono AAC voice note from the microphone into a temporary cache file, capped at one
 * minute, and reports each outcome as a text message through the notify consumer. start begins a
 * recording tagged with a request id, and a main-thread timer calls finish when the limit is
 * reached. finish reads the file back as Base64. cancel, interrupt and recorder errors all go
 * through cancel, which releases the recorder and deletes the file. activeId is the shared state:
 * zero means idle, and finish and cancel(int) act only when their id matches it.
 */
package com.lorlanix.lemon;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.function.Consumer;

final class AndroidVoiceRecorder {
    private static final int LIMIT_MS = 60_000;
    /**
     * Upper bound on the recorded file; readRecording rejects an empty or larger file before
     * allocating its buffer.
     */
    private static final int MAX_FILE_BYTES = 512 * 1024;

    private final File cacheDir;
    private final Consumer<String> notify;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private File output;
    private int activeId;
    private long started;

    AndroidVoiceRecorder(File cacheDir, Consumer<String> notify) {
        this.cacheDir = cacheDir;
        this.notify = notify;
    }

    boolean isRecording() {
        return activeId != 0;
    }

    void start(int requestId) {
        // Set before any setup so that fail, whether reached from the catch or from the error
        // listener, reports this request's id.
        activeId = requestId;
        try {
            output = File.createTempFile("lorlanix-voice-", ".m4a", cacheDir);
            @SuppressWarnings("deprecation")
            MediaRecorder nextRecorder = new MediaRecorder();
            recorder = nextRecorder;
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(16_000);
            recorder.setAudioEncodingBitRate(32_000);
            recorder.setOutputFile(output.getAbsolutePath());
            recorder.setOnErrorListener((active, what, extra) -> {
                // The identity check ignores errors from a recorder that has already been replaced
                // or released.
                if (active == recorder) fail("failed");
            });
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException error) {
            fail("failed");
            return;
        }
        started = SystemClock.elapsedRealtime();
        // Auto-stops at the limit. The lambda carries this id, so a stale timer cannot finish a
        // later recording, and cancel also removes the post.
        handler.postDelayed(() -> finish(requestId), LIMIT_MS);
        notify.accept("lorlanix:voice-started:" + requestId);
    }

    void finish(int requestId) {
        if (requestId != activeId) return;
        // Capped so a late timer never reports more than 60 s; e.g. 4,700 ms becomes 4 whole
        // seconds in the message below.
        long elapsed = Math.min(LIMIT_MS, SystemClock.elapsedRealtime() - started);
        if (elapsed < 1_000) {
            fail("short");
            return;
        }
        String audio;
        try {
            recorder.stop();
            audio = readRecording();
        } catch (IOException | RuntimeException error) {
            fail("failed");
            return;
        }
        // Runs only after the file has been read, because cancel deletes it and releases the
        // recorder.
        cancel();
        notify.accept(
            "lorlanix:voice-recorded:" + requestId + ":" + (elapsed / 1_000) + ":" + audio
        );
    }

    void cancel(int requestId) {
        if (requestId == activeId) cancel();
    }

    void interrupt() {
        if (isRecording()) fail("interrupted");
    }

    void cancel() {
        activeId = 0;
        handler.removeCallbacksAndMessages(null);
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (output != null) {
            output.delete();
            output = null;
        }
    }

    private String readRecording() throws IOException {
        long length = output.length();
        if (length <= 0 || length > MAX_FILE_BYTES) {
            throw new IOException("Invalid voice note size");
        }
        byte[] value = new byte[(int) length];
        try (FileInputStream stream = new FileInputStream(output)) {
            int offset = 0;
            // read may return fewer bytes than asked, so the loop repeats until the buffer is
            // full; an early end of stream fails the note.
            while (offset < value.length) {
                int count = stream.read(value, offset, value.length - offset);
                if (count < 0) throw new IOException("Incomplete voice note");
                offset += count;
            }
        }
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    private void fail(String code) {
        // Captured first because cancel resets activeId to zero.
        int requestId = activeId;
        cancel();
        notify.accept("lorlanix:voice-error:" + requestId + ":" + code);
    }
}
