/*
 * Builds one buffer of float samples covering the whole duration. Each source is decoded in list
 * order, averaged to mono, scaled by its volume and stretched onto the 44.1 kHz timeline, and
 * added to the buffer so that overlapping sources sum. The summed buffer is then clipped to ±1,
 * turned back into 16-bit samples and fed to an AAC encoder. Feeding, draining and muxing go
 * through VideoTranscoder's helpers.
 */
package com.melrero.android.collavo.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.melrero.android.collavo.opengl.VideoTranscoder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;

/**
 * Mixes the sound of several files, each at its own volume and from its own start, into one AAC
 * track of the given length (mono, 44.1 kHz) in an .m4a file.
 */
public class AudioMixer {
    private static final int RATE = 44100;
    private static final int BIT_RATE = 128000;

    /** A file's first sound track, at a volume, starting at offsetUs in the mix. */
    public static class Source {
        final String path;
        final float volume;
        final long offsetUs;

        public Source(String path, float volume, long offsetUs) {
            this.path = path;
            this.volume = volume;
            this.offsetUs = offsetUs;
        }
    }

    public static void mix(List<Source> sources, File output, long durationUs) throws IOException {
        // One float per mix frame: a durationUs of 10,000,000 gives 441,000 samples.
        float[] mixed = new float[(int) (durationUs * RATE / 1000000L)];
        for (Source source : sources) {
            decodeInto(source, mixed);
        }
        encode(mixed, output);
    }

    /** Adds the source's samples, made mono and brought to the mix's rate, into the mix. */
    private static void decodeInto(Source source, float[] mixed) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(source.path);
            MediaFormat format = VideoTranscoder.selectAudioTrack(extractor);
            if (format == null) {
                throw new IOException("No sound track in " + source.path);
            }
            // When the track's format omits these keys, the defaults are 44.1 kHz and mono.
            int rate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : RATE;
            int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();

            // This is the first mix frame the source lands on: an offsetUs of 500,000 gives
            // 22,050.
            long start = source.offsetUs * RATE / 1000000L;
            long frame = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // Counts each empty output poll after input has ended; the count is never reset.
            int emptyPolls = 0;
            while (true) {
                if (!inputDone) {
                    inputDone = VideoTranscoder.feed(extractor, decoder);
                }
                int index = decoder.dequeueOutputBuffer(info, VideoTranscoder.TIMEOUT_USEC);
                // Rate and channel count are replaced here, and every later buffer is read with
                // the new values.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat out = decoder.getOutputFormat();
                    if (out.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (out.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (index >= 0) {
                    ByteBuffer data = decoder.getOutputBuffer(index);
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    // Decoder output is read as interleaved 16-bit samples in native byte order.
                    ShortBuffer pcm = data.order(ByteOrder.nativeOrder()).asShortBuffer();
                    // A tail shorter than one frame of all channels is left unread.
                    while (pcm.remaining() >= channels) {
                        float sum = 0;
                        for (int c = 0; c < channels; c++) {
                            sum += pcm.get();
                        }
                        // The channel average is scaled by the volume and divided by 32767, which
                        // puts full volume in the range ±1.
                        float sample = sum / channels * source.volume / Short.MAX_VALUE;
                        // each source frame covers the mix frames from its start to the next one's
                        long from = start + frame * RATE / rate;
                        // At a 22,050 Hz source, frame 10 fills mix frames 20 and 21. At 48,000
                        // Hz, frame 0 gets an empty range (0 to 0) and frame 1 fills mix frame 0,
                        // so some source frames are skipped.
                        long to = start + (frame + 1) * RATE / rate;
                        // Samples that fall past the end of the mix are dropped, though decoding
                        // still runs on to the end of the stream.
                        for (long i = from; i < to && i < mixed.length; i++) {
                            mixed[(int) i] += sample;
                        }
                        frame++;
                    }
                    decoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                } else if (inputDone && ++emptyPolls > VideoTranscoder.MAX_EMPTY_POLLS) {
                    return;
                }
            }
        } finally {
            // The decoder is still null when the failure came before it was created.
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            extractor.release();
        }
    }

    private static void encode(float[] mixed, File output) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        MediaMuxer muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            VideoTranscoder.Muxing muxing = new VideoTranscoder.Muxing(muxer, null);
            int position = 0;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int index = encoder.dequeueInputBuffer(VideoTranscoder.TIMEOUT_USEC);
                    if (index >= 0) {
                        ByteBuffer input = encoder.getInputBuffer(index);
                        input.clear();
                        input.order(ByteOrder.nativeOrder());
                        // The count is in 2-byte samples and is capped by what is left of the mix.
                        int count = Math.min(input.capacity() / 2, mixed.length - position);
                        for (int i = 0; i < count; i++) {
                            // Clipping comes before the short cast, so a sum above 1 saturates
                            // instead of wrapping around.
                            float sample = Math.max(-1f, Math.min(1f, mixed[position + i]));
                            input.putShort((short) (sample * Short.MAX_VALUE));
                        }
                        // This is the timestamp of the buffer's first sample: position 44,100
                        // gives 1,000,000 µs.
                        long time = position * 1000000L / RATE;
                        position += count;
                        // The end flag travels with the last data buffer. An empty mix sends a
                        // single empty buffer carrying the flag.
                        inputDone = position >= mixed.length;
                        encoder.queueInputBuffer(index, 0, count * 2, time, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                // Output is drained on every pass, including while input is still being queued,
                // and the loop ends only when drain returns true.
                if (VideoTranscoder.drain(encoder, 0, inputDone, muxing)) {
                    break;
                }
            }
            if (!muxing.started) {
                throw new IOException("The encoder gave no sound");
            }
            muxing.copyAudio();
        } finally {
            // The encoder and muxer are released even when encoding throws.
            encoder.stop();
            encoder.release();
            muxer.release();
        }
    }
}
