/*
 * Display helpers: screen size in pixels, conversion between pixels and density-independent units,
 * and rotation constants turned into degrees.
 */
package org.sydetro.lib.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Suppresses warnings about the deprecated Display getWidth/getHeight calls below.
 */
@SuppressWarnings("deprecation")
public class LBWindowUtil {
	
	public static int getScreenWidth(Context p_context) {
		int v_width = 0;
		
		WindowManager v_windowManager = (WindowManager) p_context.getSystemService(Context.WINDOW_SERVICE);
		// This is the width of the default display in its current rotation, so it swaps with the
		// height when the device turns.
		v_width = v_windowManager.getDefaultDisplay().getWidth();
		
		return v_width;
	}

	public static int getScreenHeight(Context p_context) {
		int v_height = 0;
		
		WindowManager v_windowManager = (WindowManager) p_context.getSystemService(Context.WINDOW_SERVICE);
		v_height = v_windowManager.getDefaultDisplay().getHeight();
		
		return v_height;
	}
	
	/*
         * Converts pixels to dp taking into account the device
         * resolution.
         */
	public static float dpFromPx(Context p_context, float p_pxValue) {
	    // Divides by the density scale. For example, 100 px at density 2.0 gives 50 dp.
	    return p_pxValue / p_context.getResources().getDisplayMetrics().density;
	}
	
	/*
         * Converts dp to pixels taking into account the device
         * resolution.
         */	
	public static float pxFromDp(Context p_context, float p_dpValue) {
	    // The inverse of dpFromPx: 50 dp at density 2.0 gives 100 px.
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p_dpValue, p_context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Maps Surface rotation constants to degrees. For example, ROTATION_270 gives 270, and
	 * ROTATION_0 or any unknown value gives 0.
	 */
	public static int getDegreesFromOrientation(int p_screenOrientation) {
		int v_degrees = 0;

		switch (p_screenOrientation) {
			case Surface.ROTATION_90: v_degrees = 90; break;
			case Surface.ROTATION_180: v_degrees = 180; break;
			case Surface.ROTATION_270: v_degrees = 270; break;
			case Surface.ROTATION_0: default: break;
		}
		
		return v_degrees;
	}
}
