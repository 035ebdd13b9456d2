// Stand-in for the recognition SDK's GNOperations (its Java layer is not in the tree), the entry
// point of a recognition. The recognition service cannot be reached from here, so an operation
// listens to the microphone for LISTEN_SECONDS, reports its progress as LISTENING status updates,
// and then recognises the recording by the tag block it starts with: an ID3v1.1 block of 128
// bytes at the very start of the recorded stream (see readTag). The result's best response
// carries that block's title, artist, album, year and track number; a recording that does not
// start with such a block matches nothing (no best response, error code 0). When the microphone
// cannot be read, the result carries ERROR_AUDIO_INPUT instead. Status updates and the result are
// handed to the callback on the main thread; a cancelled operation hands over nothing more.
package com.ixdavan.mmid.MobileSDK;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.IdentityHashMap;
import java.util.Map;

public final class GNOperations {

    static final int ERROR_NONE = 0;
    /**
     * The microphone could not be opened or read.
     */
    static final int ERROR_AUDIO_INPUT = 1;

    private static final int LISTEN_SECONDS = 10;
    private static final int SAMPLE_RATE = 44100;
    /**
     * 16-bit mono.
     */
    private static final int BYTES_PER_SAMPLE = 2;

    /**
     * The tag block: "TAG", title (30 bytes), artist (30), album (30), year (4), comment (28),
     * a zero byte, track number (1 byte, 0 = none), genre (1). Texts are ISO-8859-1, padded with
     * zero bytes or spaces.
     */
    private static final int TAG_SIZE = 128;
    private static final Charset TAG_CHARSET = Charset.forName("ISO-8859-1");

    private static final Map<GNSearchResultReady, Operation> operations = new IdentityHashMap<>();

    private GNOperations() {
    }

    /**
     * Starts an operation and returns at once; its outcome arrives through callback.GNResultReady,
     * and its status updates through GNStatusChanged when callback also is a
     * GNOperationStatusChanged. A running operation of the same callback is cancelled first.
     */
    public static void recognizeMIDStreamFromMic(GNSearchResultReady callback, GNConfig config) {
        Operation operation = new Operation(callback);
        synchronized (operations) {
            Operation previous = operations.put(callback, operation);
            if (previous != null) {
                previous.cancelled = true;
            }
        }
        new Thread(operation, "GNOperations").start();
    }

    /**
     * Stops the operation of this callback; nothing more is handed to the callback.
     */
    public static void cancel(GNSearchResultReady callback) {
        synchronized (operations) {
            Operation operation = operations.remove(callback);
            if (operation != null) {
                operation.cancelled = true;
            }
        }
    }

    private static class Operation implements Runnable {

        private final GNSearchResultReady callback;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private volatile boolean cancelled;

        Operation(GNSearchResultReady callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            GNSampleBuffer recording = listen();
            if (cancelled) {
                return;
            }

            final GNSearchResult result = recording == null
                    ? new GNSearchResult(null, ERROR_AUDIO_INPUT)
                    : new GNSearchResult(readTag(recording.samples), ERROR_NONE);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (operations) {
                        if (cancelled) {
                            return;
                        }
                        operations.remove(callback);
                    }
                    callback.GNResultReady(result);
                }
            });
        }

        /**
         * Records LISTEN_SECONDS of 16-bit mono audio; null when the microphone cannot be read,
         * or when the operation was cancelled meanwhile.
         */
        private GNSampleBuffer listen() {
            int chunkSize = SAMPLE_RATE * BYTES_PER_SAMPLE / 10;
            int bufferSize = Math.max(chunkSize, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));

            AudioRecord recorder;
            try {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            } catch (RuntimeException e) {
                return null;
            }

            try {
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    return null;
                }
                recorder.startRecording();

                byte[] samples = new byte[LISTEN_SECONDS * SAMPLE_RATE * BYTES_PER_SAMPLE];
                int recorded = 0;
                int percentReported = -1;
                while (recorded < samples.length) {
                    if (cancelled) {
                        return null;
                    }
                    int read = recorder.read(samples, recorded, Math.min(chunkSize, samples.length - recorded));
                    if (read <= 0) {
                        return null;
                    }
                    recorded += read;

                    int percent = (int) (100L * recorded / samples.length);
                    if (percent / 10 > percentReported / 10 || percent == 100) {
                        percentReported = percent;
                        reportStatus(new GNStatus(GNStatusEnum.LISTENING, percent));
                    }
                }
                return new GNSampleBuffer(samples, SAMPLE_RATE, 1, BYTES_PER_SAMPLE);
            } catch (RuntimeException e) {
                return null;
            } finally {
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
                recorder.release();
            }
        }

        private void reportStatus(final GNStatus status) {
            if (!(callback instanceof GNOperationStatusChanged)) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        ((GNOperationStatusChanged) callback).GNStatusChanged(status);
                    }
                }
            });
        }
    }

    /**
     * The track named by the ID3v1.1 tag block at the start of the recording, or null when the
     * recording does not start with one. ID3v1 has no album artist nor track count, so those stay
     * unset (null and 0).
     */
    private static GNSearchResponse readTag(byte[] recording) {
        if (recording.length < TAG_SIZE || recording[0] != 'T' || recording[1] != 'A' || recording[2] != 'G') {
            return null;
        }
        String title = tagText(recording, 3, 30);
        String artist = tagText(recording, 33, 30);
        String album = tagText(recording, 63, 30);
        String year = tagText(recording, 93, 4);
        int trackNumber = recording[125] == 0 ? recording[126] & 0xff : 0;
        return new GNSearchResponse(artist, null, title, album, year, 0, trackNumber);
    }

    /**
     * The text of a field, without the zero bytes and spaces that pad it; null when empty.
     */
    private static String tagText(byte[] tag, int offset, int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        String text = new String(tag, offset, end - offset, TAG_CHARSET).trim();
        return text.isEmpty() ? null : text;
    }
}
