/*
 * Wraps each sound in its own MediaPlayer, fed from a temporary file that the sound's bytes are
 * written to in the app's cache directory. Every live wrapper is kept in one shared list, so
 * destroy can release them all at once. createMusicPlayer builds and registers a wrapper, and
 * removeMusicPlayer or destroy releases its player and deletes its file. The list is guarded by
 * its own lock, and each wrapper's player calls by the instance lock.
 */
package adapter;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * One MediaPlayer over a file written from the sound's bytes. Called from the game and UI
 * threads.
 */
public class AdaMusic {

	private static final ArrayList<AdaMusic> players = new ArrayList<AdaMusic>();

	private final MediaPlayer player = new MediaPlayer();
	private final File file;

	private AdaMusic(byte[] data, boolean looping, int format) throws Exception {
		file = File.createTempFile("music", "." + format, AdaResource.context.getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		player.setDataSource(file.getPath());
		player.setLooping(looping);
		// prepare runs synchronously, so the constructor blocks until the player is ready, and any
		// failure reaches createMusicPlayer as an exception.
		player.prepare();
	}

	public static AdaMusic createMusicPlayer(byte[] data, boolean looping, int format) {
		try {
			AdaMusic music = new AdaMusic(data, looping, format);
			synchronized (players) {
				players.add(music);
			}
			return music;
		} catch (Exception e) {
			// A failed write or prepare surfaces unchecked, so a caller never receives null.
			throw new RuntimeException(e);
		}
	}

	public static void removeMusicPlayer(AdaMusic music) {
		synchronized (players) {
			players.remove(music);
		}
		// release runs after the list lock is dropped, and it runs even if the wrapper was not in
		// the list.
		music.release();
	}

	public static void destroy() {
		synchronized (players) {
			for (AdaMusic music : players) {
				// The list lock is held while each wrapper's lock is taken, so the order is list
				// first, then player.
				music.release();
			}
			players.clear();
		}
	}

	private synchronized void release() {
		player.release();
		file.delete();
	}

	/** 0 is silent, 100 full. */
	public synchronized void setVolume(int volume) {
		player.setVolume(volume / 100f, volume / 100f);
	}

	/** Resumes a paused player, or restarts one that was stopped or has ended. */
	public synchronized void play() {
		player.start();
	}

	public synchronized void stop() {
		if (player.isPlaying()) {
			player.pause();
		}
		// The rewind happens whether or not the player was playing, so the next play starts from
		// the beginning.
		player.seekTo(0);
	}

	public synchronized void pause() {
		// The isPlaying check means the pause call is made only on a player that is currently
		// playing.
		if (player.isPlaying()) {
			player.pause();
		}
	}

	public synchronized boolean isPlaying() {
		return player.isPlaying();
	}
}
