package org.sydetro.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.sydetro.lib.util.file.LBFileUtil;

/**
 * One MediaPlayer for one track at a time (background music or narration). A path starting with "/"
 * is a file, any other path an asset.
 */
public class LBMusic {
	private static final String TAG = "LBMusic";

	private final Context m_context;
	private MediaPlayer m_player = null;
	private String m_path = null;
	// Set only by pauseMusic, so resumeMusic never starts a track that was not playing
	private boolean m_paused = false;
	private float m_volume = 1f;

	public LBMusic(final Context p_context) {
		m_context = p_context;
	}

	/**
	 * Returns p_path if that file or asset exists, else the first existing spelling from
	 * LBFileUtil.getSimilarFilePaths (same name in other letter case), else p_path.
	 */
	static String findPath(final Context p_context, final String p_path) {
		if (exists(p_context, p_path)) {
			return p_path;
		}
		for (final String v_path : LBFileUtil.getSimilarFilePaths(p_path)) {
			if (exists(p_context, v_path)) {
				return v_path;
			}
		}
		return p_path;
	}

	private static boolean exists(final Context p_context, final String p_path) {
		if (p_path.startsWith("/")) {
			return new File(p_path).exists();
		}
		try {
			p_context.getAssets().open(p_path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// Returns a prepared player, or null when the path cannot be played
	private MediaPlayer createPlayer(final String p_path) {
		final MediaPlayer v_player = new MediaPlayer();
		try {
			final String v_path = findPath(m_context, p_path);
			if (v_path.startsWith("/")) {
				v_player.setDataSource(v_path);
			} else {
				final AssetFileDescriptor v_fd = m_context.getAssets().openFd(v_path);
				v_player.setDataSource(v_fd.getFileDescriptor(), v_fd.getStartOffset(), v_fd.getLength());
				v_fd.close();
			}
			v_player.prepare();
			v_player.setVolume(m_volume, m_volume);
			return v_player;
		} catch (Exception e) {
			Log.e(TAG, "Cannot play " + p_path, e);
			v_player.release();
			return null;
		}
	}

	public void preloadBackgroundMusic(final String p_path) {
		if (!p_path.equals(m_path)) {
			stopBackgroundMusic();
			m_player = createPlayer(p_path);
			m_path = m_player == null ? null : p_path;
		}
	}

	public void playBackgroundMusic(final String p_path, final boolean p_loop) {
		preloadBackgroundMusic(p_path);
		if (m_player != null) {
			m_player.setLooping(p_loop);
			m_player.seekTo(0);
			m_player.start();
			m_paused = false;
		}
	}

	public void pauseMusic() {
		if (m_player != null && m_player.isPlaying()) {
			m_player.pause();
			m_paused = true;
		}
	}

	public void resumeMusic() {
		if (m_player != null && m_paused) {
			m_player.start();
			m_paused = false;
		}
	}

	// Releases the player: a later play loads the track again
	public void stopBackgroundMusic() {
		if (m_player != null) {
			m_player.release();
			m_player = null;
			m_path = null;
		}
		m_paused = false;
	}

	public void rewindBackgroundMusic() {
		if (m_player != null) {
			m_player.seekTo(0);
			m_player.start();
			m_paused = false;
		}
	}

	public boolean isBackgroundMusicPlaying() {
		return m_player != null && m_player.isPlaying();
	}

	public float getBackgroundVolume() {
		return m_volume;
	}

	public void setBackgroundVolume(final float p_volume) {
		m_volume = p_volume;
		if (m_player != null) {
			m_player.setVolume(p_volume, p_volume);
		}
	}

	public void end() {
		stopBackgroundMusic();
	}

	// Returns 0 when the file cannot be opened
	public float getAudioFileDurationInSeconds(final String p_path) {
		final MediaPlayer v_player = createPlayer(p_path);
		if (v_player == null) {
			return 0f;
		}
		final float v_seconds = v_player.getDuration() / 1000f;
		v_player.release();
		return v_seconds;
	}
}
