/*
 * Static helpers for device queries. They read a Dolby system property through reflection, open
 * the system settings screen, and report the product name.
 */
package org.sydetro.lib.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

public class LBDeviceUtil 
{	
	public static boolean isDolbyEnabled() 
	{	    
	    boolean v_dolbyEnabled = false;
	    try {
	        // SystemProperties is reached by reflection. Any failure, including a missing property
	        // that leaves prop null, is caught and the result stays false.
	        Class<?> getSysProp = Class.forName("android.os.SystemProperties");
	        Method method = getSysProp.getDeclaredMethod("get", String.class);
	        String prop = (String) method.invoke(null, "dolby.ds.state");
	        // Only the text "on", in any letter case, counts as enabled.
	        v_dolbyEnabled = prop.toLowerCase().equals("on");
	    } catch (Exception e) {
	        Log.e("LBAudioUtil","Error: error getting dolby.ds.state");
	    }
	    return v_dolbyEnabled;
	}

	public static void OpenActivityDeviceAudioSettings(Context p_context) throws ActivityNotFoundException
	{
		try	
		{
			// Opens the general settings screen, not an audio-specific one.
			Intent v_settings = new Intent(Settings.ACTION_SETTINGS);
	        ResolveInfo v_resolveInfoSetting = 
	        		p_context.getPackageManager().resolveActivity(v_settings, 0);
			if(v_resolveInfoSetting == null)
				throw new Exception("ACTION_SETTINGS");
		
			p_context.startActivity(v_settings);
		}
		catch(Exception ex)
		{
			// Every failure, including a missing settings activity (message "ACTION_SETTINGS"), is
			// rethrown as ActivityNotFoundException.
			throw new ActivityNotFoundException(ex.getMessage());
		}
    }
	
	public static String GetDevice()
	{
		// Lowercased so callers can compare names without caring about case.
		return Build.PRODUCT.toLowerCase();
	}
}
