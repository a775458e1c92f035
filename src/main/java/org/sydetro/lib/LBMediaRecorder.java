package org.sydetro.lib;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * Records the microphone to an AAC/MPEG-4 file and plays that file back.
 * Call order: initializeRecording, setOutputFile, prepare, start, stop, then releaseRecorder or quitRecording.
 */
public class LBMediaRecorder {
	private static final String TAG = "LBMediaRecorder";
	private static final float K_MIN_POWER = -160f;

	private MediaRecorder m_recorder = null;
	private MediaPlayer m_player = null;
	private String m_outputFile = null;
	private boolean m_isRecording = false;
	private float m_avgPower = K_MIN_POWER;

	public void initializeRecording() {
		releaseRecorder();
		m_recorder = new MediaRecorder();
		m_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		m_recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		m_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	}

	public void setOutputFile(final String p_filePath) {
		m_outputFile = p_filePath;
		m_recorder.setOutputFile(p_filePath);
	}

	public void prepare() {
		try {
			m_recorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, "Cannot prepare recording to " + m_outputFile, e);
		}
	}

	public void start() {
		m_recorder.start();
		m_isRecording = true;
		m_avgPower = K_MIN_POWER;
	}

	public void stop() {
		if (m_isRecording) {
			m_isRecording = false;
			try {
				m_recorder.stop();
			} catch (RuntimeException e) {
				// Thrown when nothing was recorded yet; the output file is then not valid
				Log.e(TAG, "Recording stopped without data", e);
			}
		}
	}

	// Stops recording and playback and frees both
	public void quitRecording() {
		releaseRecorder();
		if (m_player != null) {
			m_player.release();
			m_player = null;
		}
	}

	public void releaseRecorder() {
		stop();
		if (m_recorder != null) {
			m_recorder.release();
			m_recorder = null;
		}
	}

	// Power in dBFS as audio meters give it: 20*log10(amplitude/32767), from -160 (silence) up to 0 (full
	// scale). Peak is the loudest sample since the previous reading; average smooths the peaks over readings.
	public float getPeakPower() {
		final int v_amplitude = m_isRecording ? m_recorder.getMaxAmplitude() : 0;
		final float v_power = v_amplitude > 0 ? (float) (20 * Math.log10(v_amplitude / 32767.0)) : K_MIN_POWER;
		m_avgPower += (v_power - m_avgPower) * 0.3f;
		return v_power;
	}

	public float getAvgPower() {
		getPeakPower();
		return m_avgPower;
	}

	public void playRecording() {
		if (m_player != null) {
			m_player.release();
		}
		m_player = new MediaPlayer();
		try {
			m_player.setDataSource(m_outputFile);
			m_player.prepare();
			m_player.start();
		} catch (IOException e) {
			Log.e(TAG, "Cannot play " + m_outputFile, e);
		}
	}
}
