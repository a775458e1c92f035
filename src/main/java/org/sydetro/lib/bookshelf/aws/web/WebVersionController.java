/*
 * Asks the version service whether this app build is still accepted and reports the answer to
 * native code. validateVersion gathers the version string, a platform name and the language on the
 * calling thread. validateVersionAsync then runs the request and the callback on a new
 * low-priority thread. The callback receives two flags, the validity answer and whether the
 * request succeeded, and errors report both as false.
 */
package org.sydetro.lib.bookshelf.aws.web;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.sydetro.lib.LBHelper;
import org.sydetro.lib.jni.LBWSVersionJni;
import org.sydetro.lib.util.aws.JSONUtils;

public class WebVersionController extends WebServiceController
{
	private static final String TAG = "WebService.Version";
	
	private static final String K_PATH_VALIDATE_VERSION = "version/validateVersion";
	
	public static void validateVersion(String p_language)
	{
		String v_version = LBHelper.getVersionString();
		// A manufacturer name that contains amazon in any letter case selects amazon; every other
		// device reports google.
		String v_platform = Build.MANUFACTURER.toLowerCase().contains("amazon") ? "amazon" : "google";
		String v_language = new String(p_language);
		validateVersionAsync(v_version, v_platform, v_language);
	}
	
	private static void validateVersionAsync(final String v_version, final String v_platform, final String v_language)
	{
		Thread v_task = new Thread(new Runnable() {
		    public void run() {
				// Both the process-level priority and, below, the Java thread priority are lowered
				// for this request thread.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		        try
		        {
		    		Map<String, String> v_parameters = new HashMap<String, String>();
		    		v_parameters.put("version", v_version);
		    		v_parameters.put("platform", v_platform);
		    		v_parameters.put("language", v_language);
		    		String v_response = WebServiceController.get(K_PATH_VALIDATE_VERSION, v_parameters, null);
		    		JSONObject v_json = new JSONObject(v_response);
		    		// The callbacks below run on this worker thread, not on the UI thread.
		    		if (JSONUtils.getSuccess(v_json))
		    		{
		    			// The extracted content is parsed as JSON again and its valid string is
		    			// read; Boolean.parseBoolean returns true only for "true" in any case, and
		    			// a missing key throws into the catch below.
		    			LBWSVersionJni.callbackValidatedVersion(Boolean.parseBoolean(new JSONObject(JSONUtils.extractContentFromResponse(v_json)).getString("valid")), true);
		    		}
		    		else
		    		{
		    			LBWSVersionJni.callbackValidatedVersion(false, false);
		    		}
		        }
		        catch (Exception e)
		        {
		            Log.e(TAG, "Failed to execute validate version service.", e);
		            LBWSVersionJni.callbackValidatedVersion(false, false);
		        }
		    }
		});
		v_task.setPriority(Thread.MIN_PRIORITY);
		v_task.start();
	}
}
