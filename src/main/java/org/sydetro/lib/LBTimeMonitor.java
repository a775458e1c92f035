/*
 * A single, lazily created stopwatch that writes elapsed wall-clock time to the Android log.
 * Creating the instance starts timing at once, so the first sharedInstance call is also the first
 * start. startTimeMonitor resets the clock to now. stopTimeMonitor freezes the elapsed
 * milliseconds. showMonitoredTimeOnLog prints either that frozen total or a live reading. Every
 * caller of sharedInstance shares the same start time, total and state.
 */
package org.sydetro.lib;

import android.util.Log;

import java.util.concurrent.TimeUnit;

//--------------------------------------------------------------------------------------------------------------------
/***
* This class will be used to monitor different called methods and know how much it takes each one.
* 
***/
public class LBTimeMonitor 
//--------------------------------------------------------------------------------------------------------------------
{
	/**
	 * Tag passed to every Log.i call here, so all of these messages can be filtered together.
	 */
	private final static String LOG_TAG = "LBTimeMonitor";
	
	/**
	 * Stays null until the first sharedInstance call creates it, then keeps that one object.
	 */
	private static LBTimeMonitor g_instance = null;
	
	/**
	 * The constructor sets CREATED and then moves straight to STARTED, so CREATED is only seen
	 * again if a caller sets it through setState.
	 */
	public static enum ETimeMonitor {TIME_MONITOR_CREATED, TIME_MONITOR_STARTED, TIME_MONITOR_STOPPED};
		
	/**
	 * Wall-clock milliseconds taken at the last start, so a change to the system clock while
	 * running shifts every reading.
	 */
	protected long m_initialTime;
	
	/**
	 * Written only by stopTimeMonitor, and stays 0 until the first stop.
	 */
	protected long m_elapsedTime;
	
	/**
	 * Decides whether a stop records anything and which message showMonitoredTimeOnLog prints.
	 */
	protected ETimeMonitor m_state;
	
	//--------------------------------------------------------------------------------------------------------------------
	public ETimeMonitor getState() {
		return m_state;
	}

	//--------------------------------------------------------------------------------------------------------------------
	public void setState(ETimeMonitor p_state) {
		m_state = p_state;
	}

	//------------------------------------------------------------------------------------------------------------------------------------------------
	// Constructor
	private LBTimeMonitor() 
	//------------------------------------------------------------------------------------------------------------------------------------------------
	{
		// CREATED is set first, but startTimeMonitor below replaces it at once.
		setState(ETimeMonitor.TIME_MONITOR_CREATED);
		startTimeMonitor();
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public static LBTimeMonitor sharedInstance()
	//------------------------------------------------------------------------------------------------------------------------------------------------
	{
		// The instance is created on first use, and later calls return that same object.
		if(g_instance == null)
		{
			g_instance = new LBTimeMonitor();
		}
		
		return g_instance;
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public void startTimeMonitor()
	//------------------------------------------------------------------------------------------------------------------------------------------------
	{
		// Calling this again, whether running or stopped, throws away the earlier start, so any
		// later reading counts from this call.
		m_initialTime = System.currentTimeMillis();
		setState(ETimeMonitor.TIME_MONITOR_STARTED);
		Log.i(LOG_TAG, "LBTimeMonitor Java:: time counting was started");
	};
	
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public void stopTimeMonitor()
	//------------------------------------------------------------------------------------------------------------------------------------------------
	{
		// A second stop is ignored, so the first measured duration is kept rather than replaced by
		// a longer one.
		if(!getState().equals(ETimeMonitor.TIME_MONITOR_STOPPED))
		{
			m_elapsedTime = System.currentTimeMillis() - m_initialTime;
			setState(ETimeMonitor.TIME_MONITOR_STOPPED);
			Log.i(LOG_TAG, "LBTimeMonitor Java:: time counting was stopped");
		}
	};
	
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public void showMonitoredTimeOnLog(String p_additionalMessage)
	//------------------------------------------------------------------------------------------------------------------------------------------------
	{
		// Stopped: prints the frozen total as minutes plus leftover seconds. For example, 125000
		// ms gives toMinutes 2 and 125 % 60 = 5, so "02 min, 05 sec". In the CREATED state nothing
		// is logged.
		if(getState().equals(ETimeMonitor.TIME_MONITOR_STOPPED))
		{
			Log.i(LOG_TAG, "LBTimeMonitor Java:: final time counting is: " + 
					(String.format("%02d min, %02d sec", 
							TimeUnit.MILLISECONDS.toMinutes(getFinalTimeCounting()),
							TimeUnit.MILLISECONDS.toSeconds(getFinalTimeCounting()) % 60)) +
					" ------- " + p_additionalMessage);
		}		
		else if(getState().equals(ETimeMonitor.TIME_MONITOR_STARTED))
		{
			// Running: prints a live reading that is worked out again on each call and does not
			// stop the clock.
			Log.i(LOG_TAG, "LBTimeMonitor Java:: parcial time counting is: " + getFormattedParcialTimeCounting() 
					+ " ------- " + p_additionalMessage);
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------------
	protected String getFormattedParcialTimeCounting()
	//------------------------------------------------------------------------------------------------------------------------------------------------
	{
		// Minutes, seconds and milliseconds elapsed since the last start.
		long v_elapsed = System.currentTimeMillis() - m_initialTime;
		// Third field is the millisecond remainder, and %02d does not cut it to two digits. For
		// example, 65250 ms gives 1 minute, 65 % 60 = 5 seconds and 250, so "01:05:250".
		return String.format("%02d:%02d:%02d", 
				TimeUnit.MILLISECONDS.toMinutes(v_elapsed),
				TimeUnit.MILLISECONDS.toSeconds(v_elapsed) % 60,
				v_elapsed % 1000);
	}
	
	//------------------------------------------------------------------------------------------------------------------------------------------------
	protected long getFinalTimeCounting()
	//------------------------------------------------------------------------------------------------------------------------------------------------
	{
		// The duration stopTimeMonitor measured from the last start to the stop.
		return m_elapsedTime;
	}
}
