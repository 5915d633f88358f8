package com.melrero.android.collavo.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.melrero.android.collavo.HostMedia;
import com.melrero.android.collavo.R;
import com.melrero.android.collavo.data.Music;
import com.melrero.android.collavo.media.MediaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** What of the video engine runs under the host: track choice, pacing, the filter screen's players, the encoder's thread. */
@RunWith(RobolectricTestRunner.class)
public class VideoEngineTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static File file(File dir, String name) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write('x');
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(32000, 0));
        return file;
    }

    @Test
    public void selectTrackFindsTheFirstVideoTrackOrNone() throws IOException {
        DataSource both = DataSource.toDataSource("/clips/both.mp4");
        ShadowMediaExtractor.addTrack(both, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[8]);
        ShadowMediaExtractor.addTrack(both, MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[8]);
        DataSource sound = DataSource.toDataSource("/clips/sound.m4a");
        ShadowMediaExtractor.addTrack(sound, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[8]);

        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource("/clips/both.mp4");
        assertEquals(1, Renderer.selectTrack(extractor));
        extractor = new MediaExtractor();
        extractor.setDataSource("/clips/sound.m4a");
        assertEquals(-1, Renderer.selectTrack(extractor));
    }

    @Test
    public void speedControlDropsLateFramesAndStartsAgainAfterALoopOrSeek() throws Exception {
        SpeedControlCallback pacing = new SpeedControlCallback();
        assertTrue("the first frame is shown at once", pacing.preRender(0));
        long start = System.nanoTime();
        assertTrue(pacing.preRender(33333));
        assertTrue("an early frame waits for its time", System.nanoTime() - start >= 30_000_000L);

        Thread.sleep(100);
        assertFalse("a late frame is dropped", pacing.preRender(66666));

        SpeedControlCallback looping = new SpeedControlCallback();
        looping.preRender(1_000_000);
        looping.loopReset();
        start = System.nanoTime();
        assertTrue(looping.preRender(0));
        assertTrue("after a loop, the first frame follows one frame later", System.nanoTime() - start >= 30_000_000L);
        assertFalse("a frame with the same time is not waited for", looping.preRender(0));

        pacing.seekTo(20000);
        start = System.nanoTime();
        assertTrue(pacing.preRender(20_000_000));
        assertTrue("after a seek, the frame is shown at once", System.nanoTime() - start < 20_000_000L);
    }

    @Test
    public void rendererPlaysTheSoundsAtTheirVolumesThroughTheChosenFilter() throws Exception {
        File dir = MediaUtil.getProjectDir(7);
        file(dir, "_audio.m4a");
        file(dir, "_voice.m4a");
        Renderer renderer = new Renderer(app);
        renderer.setFilePath(new File(dir, "_merged.mp4").getPath());
        renderer.setFilterList(new int[]{R.drawable.lut_30, R.drawable.lut_34, 0, 0, 0, 0});
        renderer.setFilter(2);
        assertEquals(2, renderer.getSelectedFilter());
        assertEquals(R.drawable.lut_34, renderer.lutOfPage(2));
        assertEquals("the select page has no filter", 0, renderer.lutOfPage(0));
        assertEquals(0, renderer.lutOfPage(9));

        final boolean[] prepared = new boolean[1];
        Music music = new Music(Music.ASSET_TYPE, app);
        music.put("title", "Aloha");
        music.put("length", 32);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getCached().getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(32000, 0));
        renderer.playBgm(music, new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared[0] = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prepared[0]);

        renderer.setVolume(0.2f, 0.5f, 0.8f);
        assertEquals(0.2f, shadowOf(renderer.mBgmPlayer).getLeftVolume(), 0f);
        assertEquals(0.5f, shadowOf(renderer.mSoundPlayer).getLeftVolume(), 0f);
        assertEquals(0.8f, shadowOf(renderer.mVoicePlayer).getRightVolume(), 0f);

        renderer.setSurfaceView(new GLSurfaceView(app));
        assertTrue(renderer.mSoundPlayer.isPlaying());
        assertTrue(renderer.mVoicePlayer.isPlaying());
        assertTrue(renderer.mBgmPlayer.isPlaying());
        renderer.setSurfaceView(null);
        assertFalse(renderer.mSoundPlayer.isPlaying());
        assertFalse(renderer.mBgmPlayer.isPlaying());
    }

    @Test
    public void encoderRecordsOnItsThreadUntilStopped() throws Exception {
        HostMedia.codecsAndMicrophone();
        File clip = new File(MediaUtil.getProjectDir(8), "take.dat");

        TextureMovieEncoder encoder = new TextureMovieEncoder(true);
        encoder.startRecording(new TextureMovieEncoder.EncoderConfig(clip, 1280, 720, 4000000, null));
        assertTrue(encoder.isRecording());
        Thread.sleep(200);
        assertTrue(encoder.isRecording());

        encoder.stopRecording();
        long end = System.currentTimeMillis() + 10000;
        while (encoder.isRecording() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(encoder.isRecording());
        assertTrue("the sound went into the file", clip.length() > 0);
    }
}
