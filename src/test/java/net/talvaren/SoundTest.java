/*
 * Tests the app's sound playback as the page drives it. Music plays through the MediaPlayer in
 * musicPlayer, bundled effects through the SoundPool in sPool, and hints through hintPlayer, which
 * reports each hint's length and its end to the page. StopShadow replaces SoundPool.stop so the
 * test can see which stream was stopped. The players are read by reflection through AppHost.field.
 */
package net.talvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.concurrent.TimeUnit;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.StopShadow.class)
public class SoundTest {
    @Implements(SoundPool.class)
    public static class StopShadow extends ShadowSoundPool {
        static int stopped;

        @Implementation
        protected void stop(int streamId) {
            stopped = streamId;
        }
    }

    @Rule
    public final AppHost.Site site = new AppHost.Site();
    private PzSound sound;

    @Before
    public void openGamePage() throws Exception {
        AppHost.startGame(site, AppHost.INTRO_URL);
        sound = AppHost.app().pzSound;
        // With countdown registered at 1500 ms, a hint using countdown.mp3 reports 1500.
        AppHost.registerMedia("countdown", 1500);
    }

    private MediaPlayer player(String name) {
        return (MediaPlayer) AppHost.field(sound, name);
    }

    @Test
    public void musicLoopsFromMode2TakesItsVolumeAndStops() {
        // Mode 1 plays once without looping. Mode 2 loops, whatever the sound's name.
        AppHost.page("playAndroidAppSound", "", 80, "/snd/music/countdown.mp3", 1);
        assertTrue(player("musicPlayer").isPlaying());
        assertFalse(player("musicPlayer").isLooping());

        AppHost.page("playAndroidAppSound", "other", 80, "/snd/music/countdown.mp3", 2);
        MediaPlayer music = player("musicPlayer");
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
        // Repeating the same music call keeps the same player.
        AppHost.page("playAndroidAppSound", "other", 80, "/snd/music/countdown.mp3", 2);
        assertSame(music, player("musicPlayer"));
        // Volume is on a 0 to 100 scale, so 30 becomes 0.3f.
        AppHost.page("setAndroidAppSoundVolume", "music", 30);
        assertEquals(0.3f, shadowOf(music).getLeftVolume(), 0.001f);

        // Stopping by path releases the player and sets the field to null.
        AppHost.page("stopAndroidAppSound", "other", "/snd/music/countdown.mp3");
        assertNull(player("musicPlayer"));
    }

    @Test
    public void bundledSfxPlayThroughTheSoundPoolAndHintsReportTheirLength() {
        // The path ball-eat.mp3 maps to raw resource ball_eat, with '-' turned into '_', and no
        // MediaPlayer is used.
        AppHost.page("playAndroidAppSound", "ball_eat", 100, "/snd/sfx/ball-eat.mp3", 1);
        SoundPool pool = (SoundPool) AppHost.field(sound, "sPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.ball_eat));
        assertNull(player("sfxPlayer"));
        AppHost.page("stopAndroidAppSound", "sfx", "/snd/sfx/ball-eat.mp3");
        // The stopped id is 1, the stream id of the pool's first played sound.
        assertEquals(1, StopShadow.stopped);

        AppHost.page("playAndroidAppSound", "hint7", 100, "/snd/hints/countdown.mp3", 1);
        assertTrue(player("hintPlayer").isPlaying());
        assertEquals("setSoundDuration('hint7', 1500);", AppHost.lastScript());
        // Idling for 1600 ms passes the 1500 ms end, so the page is told the hint finished and the
        // player is dropped.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertEquals("onFinishAndroidAppSound('hint7');", AppHost.lastScript());
        assertNull(player("hintPlayer"));
    }
}
