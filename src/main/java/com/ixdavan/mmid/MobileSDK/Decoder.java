/*
 * Decodes a single-track audio file to raw PCM bytes with MediaExtractor and MediaCodec.
 * sourceInit opens the file, builds the extractor and codec, and sets initError to 0 only if every
 * step succeeds. The format getters then report sample rate, channel count and a fixed 16-bit
 * sample size. getData is called repeatedly to fill caller buffers, and decoded bytes that do not
 * fit are carried in remainder to the next call. close releases the codec, extractor and stream.
 */
package com.ixdavan.mmid.MobileSDK;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(16)
class Decoder {
    FileInputStream fileInputStream = null;
    MediaExtractor extractor = null;
    MediaFormat format = null;
    MediaCodec codec = null;
    ByteBuffer codecInputBuffers[];
    ByteBuffer codecOutputBuffers[];
    /**
     * Holds decoded bytes that overflowed the previous getData target, starting at position 0; the
     * next call drains them before decoding more.
     */
    ByteBuffer remainder = null;
    /**
     * Starts at 1 and becomes 0 only at the end of a successful sourceInit; getData and
     * sampleSizeInBits check it.
     */
    long initError = 1;

    long sourceInit(File sourceFile) {
        try {
            fileInputStream = new FileInputStream(sourceFile);
            extractor = new MediaExtractor();
            extractor.setDataSource(fileInputStream.getFD());

            // The format is read before the track-count check, so samplesPerSecond and
            // numberOfChannels still answer from it when init fails on that check.
            format = extractor.getTrackFormat(0);
            int numTracks = extractor.getTrackCount();
            if (numTracks != 1) {
                throw new Exception(); // we only accept a single audio track
            }

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            codecInputBuffers = codec.getInputBuffers();
            codecOutputBuffers = codec.getOutputBuffers();

            extractor.selectTrack(0);
            initError = 0;
        }
        catch (Exception e) {
        }

        // Any exception leaves initError at 1, and objects already created stay assigned for close
        // to release.
        return initError;
    }

    long samplesPerSecond() {
        if (format != null) {
            return format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }

        return (long)0;
    }

    long numberOfChannels() {
        if (format != null) {
            return format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        return (long)0;
    }

    long sampleSizeInBits() {
        if (initError == 0) {
            // A fixed value, not read from the format.
            return 16;
        }

        return (long) 0;
    }

    /**
     * Writes at most length bytes into target and returns how many. It returns 0 when init failed
     * or when any exception is thrown.
     */
    long getData(ByteBuffer target, long length) {
        long bytesWritten = 0;

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        boolean endOfInput = false;
        boolean endOfOutput = false;
        int timeoutCount = 0;

        if (initError != 0) {
            return 0;
        }

        try {
            if (remainder != null) {
                // Example: with 3000 leftover bytes and length 4096, all 3000 are copied and
                // decoding supplies the other 1096. With length 1000, only 1000 are copied, and
                // the restored limit keeps the other 2000 for the next call.
                if (remainder.remaining() <= length) {
                    bytesWritten += remainder.remaining();

                    target.put(remainder);
                    remainder = null;
                }
                else {
                    int oldLimit = remainder.limit();
                    remainder.limit(remainder.position() + (int)length);
                    target.put(remainder);
                    bytesWritten += length;
                    remainder.limit(oldLimit);
                }

                if (bytesWritten == length) {
                    return bytesWritten;
                }
            }

            // The loop stops at end of stream, once length is reached, or after 50 rounds without
            // decoded output. Each dequeue waits up to 5000 microseconds.
            while (!endOfOutput && timeoutCount < 50 && bytesWritten < length) {
                timeoutCount++;

                if (!endOfInput) {
                    int inputIndex = codec.dequeueInputBuffer(5000);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = codecInputBuffers[inputIndex];
                        int size = extractor.readSampleData(inputBuffer, 0);
                        long pts = 0;
                        // A negative size means the extractor has no samples left. An empty buffer
                        // flagged end-of-stream is then queued so the codec can flush its last
                        // output.
                        if (size < 0) {
                            endOfInput = true;
                            size = 0;
                        }
                        else {
                            pts = extractor.getSampleTime();
                        }
                        codec.queueInputBuffer(inputIndex, 0, size, pts, endOfInput ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        if (!endOfInput) {
                            extractor.advance();
                        }
                    }
                }

                int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 5000);

                if (outputIndex >= 0) {
                    if (bufferInfo.size > 0) timeoutCount = 0;

                    ByteBuffer outputBuffer = codecOutputBuffers[outputIndex];

                    if (bufferInfo.size > 0) {
                        // The fit check uses target.remaining(), so the caller's buffer limit
                        // bounds each copy.
                        if (target.remaining() >= bufferInfo.size) {
                            outputBuffer.limit(bufferInfo.size);
                            bytesWritten += bufferInfo.size;
                            target.put(outputBuffer);
                        } else {
                            outputBuffer.limit(target.remaining());
                            bytesWritten += target.remaining();
                            target.put(outputBuffer);

                            outputBuffer.limit(bufferInfo.size);
                            // The part that did not fit is copied into a new buffer and rewound,
                            // so the next getData reads it from the start.
                            remainder = ByteBuffer.allocate(outputBuffer.remaining());
                            remainder.put(outputBuffer);
                            remainder.position(0);
                        }
                    }

                    // Every dequeued buffer goes back to the codec, empty ones included.
                    outputBuffer.clear();
                    codec.releaseOutputBuffer(outputIndex, false);

                    // The flag is checked after the copy, so the data in the final buffer is still
                    // delivered.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        endOfOutput = true;
                    }
                }
                else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Later output indexes refer to the new array returned here.
                    codecOutputBuffers = codec.getOutputBuffers();
                }
                else {
                    // Other negative results, such as a timeout or a format change, are only
                    // logged and count toward the 50-round limit.
                    Log.d("Decoder", "dequeueOutputBuffer returned " + String.valueOf(outputIndex));
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            bytesWritten = 0;
        }
        return bytesWritten;
    }

    /**
     * Each resource is released only if it was created, so close also works after a partial
     * sourceInit. An IOException from closing the stream is ignored.
     */
    public void close() {
        if (codec != null) {
            codec.stop();
            codec.release();
        }

        if (extractor != null) {
            extractor.release();
        }

        try {
            if (fileInputStream != null)
            {
                fileInputStream.close();
            }

        } catch (IOException e) {
        }
    }
}
