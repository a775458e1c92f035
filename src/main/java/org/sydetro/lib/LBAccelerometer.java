package org.sydetro.lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer while enabled and hands every reading to native code on the GL thread.
 */
public class LBAccelerometer implements SensorEventListener {
	private final SensorManager m_sensorManager;
	private final Sensor m_accelerometer;
	// A SensorManager.SENSOR_DELAY_ code until setInterval gives microseconds; registerListener takes both
	private int m_delay = SensorManager.SENSOR_DELAY_GAME;
	private boolean m_enabled = false;

	public LBAccelerometer(final Context p_context) {
		m_sensorManager = (SensorManager) p_context.getSystemService(Context.SENSOR_SERVICE);
		m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void enable() {
		m_enabled = true;
		m_sensorManager.registerListener(this, m_accelerometer, m_delay);
	}

	public void disable() {
		m_enabled = false;
		m_sensorManager.unregisterListener(this);
	}

	public void setInterval(final float p_seconds) {
		m_delay = (int) (p_seconds * 1000000);
		// A registered listener keeps its rate, so it is registered again to take the new one
		if (m_enabled) {
			disable();
			enable();
		}
	}

	@Override
	public void onSensorChanged(final SensorEvent p_event) {
		final float v_x = p_event.values[0];
		final float v_y = p_event.values[1];
		final float v_z = p_event.values[2];
		final long v_timestamp = p_event.timestamp;
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onSensorChanged(v_x, v_y, v_z, v_timestamp);
			}
		});
	}

	@Override
	public void onAccuracyChanged(final Sensor p_sensor, final int p_accuracy) {
	}

	private static native void onSensorChanged(final float p_x, final float p_y, final float p_z, final long p_timestamp);
}
