package com.melrero.android.collavo.data.soundfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * MPEG audio layer III (.mp3): frames are found by their headers; each frame's loudness figure is
 * the global gain of its first granule. A stretch of frames is written out as it is.
 */
public class CheapMP3 extends CheapSoundFile {
    // kbit/s by bitrate index, for MPEG-1 and for MPEG-2 and 2.5
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000, 0};

    private int[] mFrameOffsets;
    private int[] mFrameLengths;

    @Override
    protected void ReadFile(File inputFile) throws IOException {
        super.ReadFile(inputFile);
        byte[] data = readAll(inputFile);
        int capacity = 1024;
        mFrameOffsets = new int[capacity];
        mFrameLengths = new int[capacity];
        mFrameGains = new int[capacity];

        int pos = skipId3(data);
        while (pos + 4 <= data.length) {
            int length = frameLength(data, pos);
            if (length <= 0 || pos + length > data.length) {
                pos++; // not a frame header: look for the next one
                continue;
            }
            if (mNumFrames == 0 && isInfoFrame(data, pos)) {
                pos += length; // the encoder's header frame holds no audio
                continue;
            }
            if (mNumFrames == mFrameOffsets.length) {
                capacity *= 2;
                mFrameOffsets = grow(mFrameOffsets, capacity);
                mFrameLengths = grow(mFrameLengths, capacity);
                mFrameGains = grow(mFrameGains, capacity);
            }
            mFrameOffsets[mNumFrames] = pos;
            mFrameLengths[mNumFrames] = length;
            mFrameGains[mNumFrames] = globalGain(data, pos);
            mNumFrames++;
            pos += length;
            if (mNumFrames % 100 == 0 && !reportProgress((double) pos / data.length)) {
                break;
            }
        }
        if (mNumFrames == 0) {
            throw new IOException("No MP3 frames in " + inputFile);
        }
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
        } finally {
            in.close();
        }
        return data;
    }

    private static int[] grow(int[] values, int capacity) {
        int[] grown = new int[capacity];
        System.arraycopy(values, 0, grown, 0, values.length);
        return grown;
    }

    /** The first byte after an ID3v2 tag, or 0 without one. */
    private static int skipId3(byte[] data) {
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // the size is four 7-bit bytes
            int size = ((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14) | ((data[8] & 0x7f) << 7) | (data[9] & 0x7f);
            return 10 + size;
        }
        return 0;
    }

    /**
     * The length in bytes of the layer III frame whose header starts at pos, or 0 when no valid
     * header is there. Remembers the sample rate and samples per frame.
     */
    private int frameLength(byte[] data, int pos) {
        int b1 = data[pos] & 0xff, b2 = data[pos + 1] & 0xff, b3 = data[pos + 2] & 0xff;
        if (b1 != 0xff || (b2 & 0xe0) != 0xe0) return 0;
        int version = (b2 >> 3) & 3;       // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
        int layer = (b2 >> 1) & 3;         // 1: layer III
        if (version == 1 || layer != 1) return 0;
        int bitrateIndex = (b3 >> 4) & 0xf;
        int rateIndex = (b3 >> 2) & 3;
        int padding = (b3 >> 1) & 1;
        boolean mpeg1 = version == 3;
        int bitrate = (mpeg1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
        int sampleRate = SAMPLE_RATES_V1[rateIndex];
        if (bitrate == 0 || sampleRate == 0) return 0;
        if (version == 2) sampleRate /= 2;
        else if (version == 0) sampleRate /= 4;
        mSampleRate = sampleRate;
        mSamplesPerFrame = mpeg1 ? 1152 : 576;
        return (mpeg1 ? 144 : 72) * bitrate / sampleRate + padding;
    }

    /** Whether the frame at pos is the encoder's Xing or "Info" header, which follows the side information. */
    private static boolean isInfoFrame(byte[] data, int pos) {
        int b2 = data[pos + 1] & 0xff, b4 = data[pos + 3] & 0xff;
        boolean mpeg1 = ((b2 >> 3) & 3) == 3;
        boolean mono = ((b4 >> 6) & 3) == 3;
        int tag = pos + 4 + ((b2 & 1) == 0 ? 2 : 0) + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
        if (tag + 4 > data.length) return false;
        String name = new String(data, tag, 4, StandardCharsets.US_ASCII);
        return name.equals("Xing") || name.equals("Info");
    }

    /** The global gain of the frame's first granule, read from its side information. */
    private static int globalGain(byte[] data, int pos) {
        int b2 = data[pos + 1] & 0xff, b4 = data[pos + 3] & 0xff;
        boolean mpeg1 = ((b2 >> 3) & 3) == 3;
        boolean crc = (b2 & 1) == 0;
        boolean mono = ((b4 >> 6) & 3) == 3;
        int bit = (pos + 4 + (crc ? 2 : 0)) * 8;
        if (mpeg1) {
            bit += 9 + (mono ? 5 : 3) + (mono ? 4 : 8); // main_data_begin, private bits, scfsi
        } else {
            bit += 8 + (mono ? 1 : 2);                   // main_data_begin, private bits
        }
        bit += 12 + 9;                                   // part2_3_length, big_values
        return readBits(data, bit, 8);
    }

    private static int readBits(byte[] data, int bit, int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bit++) {
            int index = bit >> 3;
            if (index >= data.length) return value;
            value = (value << 1) | ((data[index] >> (7 - (bit & 7))) & 1);
        }
        return value;
    }

    @Override
    public int getSeekableFrameOffset(int frame) {
        if (frame <= 0) return mNumFrames > 0 ? mFrameOffsets[0] : -1;
        if (frame >= mNumFrames) return -1;
        return mFrameOffsets[frame];
    }

    @Override
    public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
        int from = Math.max(0, Math.min(startFrame, mNumFrames));
        int to = Math.max(from, Math.min(startFrame + numFrames, mNumFrames));
        RandomAccessFile in = new RandomAccessFile(mInputFile, "r");
        FileOutputStream out = new FileOutputStream(outputFile);
        try {
            byte[] buffer = new byte[4096];
            for (int i = from; i < to; i++) {
                if (buffer.length < mFrameLengths[i]) buffer = new byte[mFrameLengths[i]];
                in.seek(mFrameOffsets[i]);
                in.readFully(buffer, 0, mFrameLengths[i]);
                out.write(buffer, 0, mFrameLengths[i]);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
