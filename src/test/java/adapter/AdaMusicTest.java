package adapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdaMusicTest {

	@Test
	public void playPauseAndStop() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AdaResource.initialize(RuntimeEnvironment.getApplication());
		AdaMusic music = AdaMusic.createMusicPlayer(new byte[] { 1, 2, 3 }, false, 1);
		assertFalse(music.isPlaying());
		music.play();
		assertTrue(music.isPlaying());
		music.pause();
		assertFalse(music.isPlaying());
		music.play();
		assertTrue(music.isPlaying());
		music.stop();
		assertFalse(music.isPlaying());
		music.play();
		assertTrue(music.isPlaying());
		AdaMusic.removeMusicPlayer(music);
	}
}
