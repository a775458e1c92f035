package org.sydetro.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Short sound effects on one SoundPool. Paths follow LBMusic: "/..." is a file, anything else an
 * asset, and a missing name is looked up in other letter case.
 */
public class LBSound {
	private static final String TAG = "LBSound";
	private static final int K_MAX_STREAMS = 8;

	private final Context m_context;
	private final AudioManager m_audioManager;
	private final SoundPool m_soundPool;
	private final HashMap<String, Integer> m_soundIds = new HashMap<String, Integer>();
	// Path to its playing streams, each with the volume it was played at
	private final HashMap<String, HashMap<Integer, Float>> m_streams = new HashMap<String, HashMap<Integer, Float>>();
	// Plays asked for before their sound finished loading, by sound id. The maps are touched on the
	// GL thread and, for these plays, on the load listener's thread, so both go through this object's lock.
	private final HashMap<Integer, Runnable> m_pendingPlays = new HashMap<Integer, Runnable>();
	private float m_volume = 1f;

	public LBSound(final Context p_context) {
		m_context = p_context;
		m_audioManager = (AudioManager) p_context.getSystemService(Context.AUDIO_SERVICE);
		m_soundPool = new SoundPool.Builder().setMaxStreams(K_MAX_STREAMS).build();
		m_soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(final SoundPool p_soundPool, final int p_soundId, final int p_status) {
				synchronized (LBSound.this) {
					final Runnable v_play = m_pendingPlays.remove(p_soundId);
					if (v_play != null && p_status == 0) {
						v_play.run();
					}
				}
			}
		});
	}

	// Returns the sound id, 0 when the path cannot be loaded
	public synchronized int preloadEffect(final String p_path) {
		Integer v_soundId = m_soundIds.get(p_path);
		if (v_soundId == null) {
			v_soundId = 0;
			try {
				final String v_path = LBMusic.findPath(m_context, p_path);
				if (v_path.startsWith("/")) {
					v_soundId = m_soundPool.load(v_path, 1);
				} else {
					final AssetFileDescriptor v_fd = m_context.getAssets().openFd(v_path);
					v_soundId = m_soundPool.load(v_fd, 1);
					v_fd.close();
				}
				if (v_soundId != 0) {
					m_soundIds.put(p_path, v_soundId);
				}
			} catch (Exception e) {
				Log.e(TAG, "Cannot load " + p_path, e);
			}
		}
		return v_soundId;
	}

	// Returns the stream id, or 0 when the sound is still loading (it plays once loaded) or failed
	public synchronized int playEffect(final String p_path, final boolean p_loop, final float p_volume) {
		final int v_soundId = preloadEffect(p_path);
		final int v_streamId = play(p_path, v_soundId, p_loop, p_volume);
		if (v_streamId == 0) {
			m_pendingPlays.put(v_soundId, new Runnable() {
				@Override
				public void run() {
					play(p_path, v_soundId, p_loop, p_volume);
				}
			});
		}
		return v_streamId;
	}

	private int play(final String p_path, final int p_soundId, final boolean p_loop, final float p_volume) {
		final float v_volume = m_volume * p_volume;
		final int v_streamId = m_soundPool.play(p_soundId, v_volume, v_volume, 1, p_loop ? -1 : 0, 1f);
		if (v_streamId != 0) {
			if (!m_streams.containsKey(p_path)) {
				m_streams.put(p_path, new HashMap<Integer, Float>());
			}
			m_streams.get(p_path).put(v_streamId, p_volume);
		}
		return v_streamId;
	}

	public void pauseEffect(final int p_streamId) {
		m_soundPool.pause(p_streamId);
	}

	public void resumeEffect(final int p_streamId) {
		m_soundPool.resume(p_streamId);
	}

	public synchronized void stopEffect(final int p_streamId) {
		m_soundPool.stop(p_streamId);
		for (final HashMap<Integer, Float> v_streams : m_streams.values()) {
			v_streams.remove(p_streamId);
		}
	}

	public synchronized void stopEffectByFilePath(final String p_path) {
		final HashMap<Integer, Float> v_streams = m_streams.remove(p_path);
		if (v_streams != null) {
			for (final int v_streamId : v_streams.keySet()) {
				m_soundPool.stop(v_streamId);
			}
		}
	}

	public float getEffectsVolume() {
		return m_volume;
	}

	public synchronized void setEffectsVolume(final float p_volume) {
		m_volume = p_volume;
		for (final HashMap<Integer, Float> v_streams : m_streams.values()) {
			for (final Map.Entry<Integer, Float> v_stream : v_streams.entrySet()) {
				final float v_volume = p_volume * v_stream.getValue();
				m_soundPool.setVolume(v_stream.getKey(), v_volume, v_volume);
			}
		}
	}

	public synchronized void unloadEffect(final String p_path) {
		stopEffectByFilePath(p_path);
		final Integer v_soundId = m_soundIds.remove(p_path);
		if (v_soundId != null) {
			m_soundPool.unload(v_soundId);
		}
	}

	public void pauseAllEffects() {
		m_soundPool.autoPause();
	}

	public void resumeAllEffects() {
		m_soundPool.autoResume();
	}

	public synchronized void stopAllEffects() {
		for (final String v_path : m_streams.keySet().toArray(new String[0])) {
			stopEffectByFilePath(v_path);
		}
	}

	// The device's music stream volume, 0..1
	public float getSystemVolume() {
		return m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) m_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public void setSystemVolume(final float p_volume) {
		m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(p_volume * m_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
	}

	// A muted stream reports volume 0
	public boolean isSystemMute() {
		return m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
	}

	public synchronized void end() {
		m_soundPool.release();
		m_soundIds.clear();
		m_streams.clear();
		m_pendingPlays.clear();
	}
}
