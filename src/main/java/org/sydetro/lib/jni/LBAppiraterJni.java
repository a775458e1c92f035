/*
 * Lets native code ask for an app rating. rateApp opens the store page for this package through
 * the lazily created single instance, then tells native code on the GL thread that rating was
 * chosen.
 */
package org.sydetro.lib.jni;

import android.content.Context;

import org.sydetro.lib.LBHelper;

public class LBAppiraterJni {

	private static LBAppiraterJni s_instance = null;

	private static LBAppiraterJni getInstance() {
		if (s_instance == null) {
			s_instance = new LBAppiraterJni();
		}
		return s_instance;
	}

	public static void appLaunched(final Context p_context) {
		getInstance().doAppLaunched(p_context);
	}

	private void doAppLaunched(final Context p_context) {
	}

	public static void rateApp() {
		getInstance().doRateApp();
	}

	private void doRateApp() {
		LBStandaloneProductHandlerJni.openStoreUrl(LBHelper.getCocos2dxPackageName());
		onOkClicked();
	}

	public void onOkClicked() {
		callNativeClickedRateApp();
	}

	private static void callNativeClickedRateApp() {
		// Posted through runOnGLThread so the native callback runs on the GL thread rather than on
		// the caller's thread.
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeClickedRateApp();
			}
		});
	}

	private static native void nativeClickedRateApp();
}
