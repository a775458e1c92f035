/*
 * Relays download and connectivity events from Java to native code on the GL thread. Each emit
 * method can be called from any thread. It captures its argument and posts a Runnable through the
 * main activity's runOnGLThread. Inside that Runnable it logs the event and calls the matching
 * private native method.
 */
package org.sydetro.lib.jni;

import android.util.Log;

import org.sydetro.lib.LBHelper;
import org.sydetro.lib.bookshelf.aws.dto.DTOProgress;

public class LBDownloadControllerJni {

	private static final String TAG = "LBDownloadControllerJni";

	public static void emitDownloadStarted(final DTOProgress p_dtoProgress) {
		// Builds a new DTOProgress from the caller's object on the calling thread and hands that
		// new object to the GL thread, so the Runnable never holds the caller's instance.
		final DTOProgress v_progress = new DTOProgress(p_dtoProgress);
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, String.format("emitDownloadStarted: %s", v_progress.getDownloadFile()));
				doEmitDownloadStarted(v_progress);
			}
		});

	}

	public static void emitDownloadFinished(final DTOProgress p_dtoProgress) {
		final DTOProgress v_progress = new DTOProgress(p_dtoProgress);
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, String.format("emitDownloadFinished: %s", v_progress.getDownloadFile()));
				doEmitDownloadFinished(v_progress);
			}
		});
	}

	/**
	 * Logged at error level, while start and finish log at info level.
	 */
	public static void emitDownloadError(final DTOProgress p_dtoProgress) {
		final DTOProgress v_progress = new DTOProgress(p_dtoProgress);
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {

			@Override
			public void run() {
				Log.e(TAG, String.format("emitDownloadError: %s", v_progress.getDownloadFile()));
				doEmitDownloadError(v_progress);
			}
		});
	}

	public static void emitDownloadWaitingInQueueToStart(final DTOProgress p_dtoProgress) {
		final DTOProgress v_progress = new DTOProgress(p_dtoProgress);
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, String.format("emitDownloadWaitingInQueueToStart: %s", v_progress.getDownloadFile()));
				doEmitDownloadWaitingInQueueToStart(v_progress);
			}
		});
	}

	/**
	 * The only download event with no log line; it forwards the new DTOProgress straight to native
	 * code.
	 */
	public static void emitDownloadProgress(final DTOProgress p_dtoProgress) {
		final DTOProgress v_progress = new DTOProgress(p_dtoProgress);
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {

			@Override
			public void run() {
				doEmitDownloadProgress(v_progress);
			}
		});
	}

	/**
	 * Logged at warning level; otherwise it follows the same copy-and-post flow as the other
	 * download events.
	 */
	public static void emitRetryRequest(final DTOProgress p_dtoProgress) {
		final DTOProgress v_progress = new DTOProgress(p_dtoProgress);
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {

			@Override
			public void run() {
				Log.w(TAG, String.format("emitRetryRequest: %s", v_progress.getDownloadFile()));
				doEmitRetryRequest(v_progress);
			}
		});
	}

	/**
	 * The boolean is captured by the Runnable directly, since a primitive needs no copy before
	 * crossing threads.
	 */
	public static void emitConnectionWeaknessChanged(final boolean p_weak) {
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, String.format("emitConnectionWeaknessChanged"));
				doEmitConnectionWeaknessChanged(p_weak);
			}
		});
	}

	public static void emitConnectionWeaknessMonitoringFinished() {
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, String.format("emitConnectionWeaknessMonitoringFinished"));
				doEmitConnectionWeaknessMonitoringFinished();
			}
		});
	}

	public static void emitInternetConnectivityChanged(final boolean p_connected) {
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {

			@Override
			public void run() {
				// The log text names the new state as connected or disconnected before native code
				// is told.
				Log.d(TAG, String.format("emitInternetConnectivityChanged: %s", p_connected?"connected":"disconnected"));
				doEmitInternetConnectivityChanged(p_connected);
			}
		});
	}

	/**
	 * Private native receivers. Only the Runnables above reach them, so native code gets every one
	 * of these events on the GL thread.
	 */
	private native static void doEmitDownloadStarted(DTOProgress p_dtoProgress);

	private native static void doEmitDownloadFinished(DTOProgress p_dtoProgress);

	private native static void doEmitDownloadError(DTOProgress p_dtoProgress);

	private native static void doEmitDownloadWaitingInQueueToStart(DTOProgress p_dtoProgress);

	private native static void doEmitDownloadProgress(DTOProgress p_dtoProgress);

	private native static void doEmitRetryRequest(DTOProgress p_dtoProgress);

	private native static void doEmitConnectionWeaknessChanged(boolean p_weak);

	private native static void doEmitConnectionWeaknessMonitoringFinished();

	private native static void doEmitInternetConnectivityChanged(boolean p_connected);
}
