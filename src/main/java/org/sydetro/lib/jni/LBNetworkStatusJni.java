/*
 * Gives native code access to the shared NetworkStatusInterface. init passes it the Context, the
 * query methods return its answers directly, and nativeReachabilityChanged is the native receiver
 * for reachability changes.
 */
package org.sydetro.lib.jni;

import android.content.Context;

import org.sydetro.lib.bookshelf.network.NetworkStatusInterface;

public class LBNetworkStatusJni {

	public static void init(final Context p_context) {
		NetworkStatusInterface.sharedInstance().setContext(p_context);
	}

	public static boolean getJustInstalledApp() {
		return NetworkStatusInterface.sharedInstance().getJustInstalledApp();
	}

	public static boolean isReachable() {
		return NetworkStatusInterface.sharedInstance().isReachable();
	}
	
	public static boolean isServerAlive() {
		return NetworkStatusInterface.sharedInstance().isServerAlive();
	}

	public native static void nativeReachabilityChanged(boolean p_reachable);
}
