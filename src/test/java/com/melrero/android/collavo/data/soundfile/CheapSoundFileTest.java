/*
 * Plain JUnit checks, without Robolectric, of CheapSoundFile reading media from test resources and
 * writing a cut of an m4a. A file's length in seconds is derived as frames times samples per frame
 * over sample rate; at 1024 samples per frame and 44100 Hz, 1723 frames come to about 40 s.
 */
package com.melrero.android.collavo.data.soundfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The frame readers of own music: reading, and writing a stretch of the right length. */
public class CheapSoundFileTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private static double seconds(CheapSoundFile file) {
        return (double) file.getNumFrames() * file.getSamplesPerFrame() / file.getSampleRate();
    }

    @Test
    public void m4aStretchIsWrittenAsAPlayableM4a() throws IOException {
        CheapSoundFile song = CheapSoundFile.create("src/test/resources/media/song.m4a", null);
        assertEquals(40, seconds(song), 0.2);
        assertTrue(song.getFrameGains()[song.getNumFrames() / 2] > 0);
        // The m4a reader reports -1 for a seekable frame offset, while the mp3 test below uses a
        // real byte offset.
        assertEquals(-1, song.getSeekableFrameOffset(10));

        // Frames per second; at 44100 Hz and 1024 samples per frame that is about 43.07, so the
        // cut starts near frame 215 and spans about 431 frames, ten seconds.
        double perSecond = (double) song.getSampleRate() / song.getSamplesPerFrame();
        File out = new File(folder.getRoot(), "crop.m4a");
        song.WriteFile(out, (int) Math.round(5 * perSecond), (int) Math.round(10 * perSecond));
        assertEquals(10, seconds(CheapSoundFile.create(out.getPath(), null)), 0.2);
    }

    @Test
    public void mp3EncodersHeaderFrameIsNoAudioFrame() throws IOException {
        CheapSoundFile song = CheapSoundFile.create("src/test/resources/media/song.mp3", null);
        byte[] bytes = Files.readAllBytes(Paths.get("src/test/resources/media/song.mp3"));
        // Reads 64 bytes from where frame 0 begins; if frame 0 were the encoder's Info header,
        // that text would appear in them.
        String first = new String(bytes, song.getSeekableFrameOffset(0), 64, StandardCharsets.ISO_8859_1);
        assertFalse("the encoder's Info frame holds no audio", first.contains("Info"));
    }

    @Test
    public void unknownExtensionIsNotRead() throws IOException {
        File wav = folder.newFile("song.wav");
        // create returns null for a file whose extension it has no reader for.
        assertNull(CheapSoundFile.create(wav.getPath(), null));
    }
}
