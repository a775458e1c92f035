/*
 * Lazily created singleton that answers connectivity questions for an activity: whether a network
 * is usable, whether the app's preferences are being read for the first time, and whether the web
 * service responds. setContext must be called with an LBActivity before isReachable or
 * getJustInstalledApp, because both read m_context.
 */
package org.sydetro.lib.bookshelf.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.sydetro.lib.LBActivity;
import org.sydetro.lib.bookshelf.aws.web.WebServiceController;

public class NetworkStatusInterface
{
	private static final String TAG = "NetworkStatusInterface";
	private static NetworkStatusInterface m_instance;
	
	private LBActivity m_context;
	
	public static NetworkStatusInterface sharedInstance(){
		if(m_instance == null){
			m_instance = new NetworkStatusInterface();
		}
		return m_instance;
	}
	
	public void setContext(Context p_context){
		// Throws ClassCastException if the context is not an LBActivity.
		m_context = (LBActivity)p_context;
	}
	
    public boolean isReachable(){
        ConnectivityManager v_connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo v_activeNetwork = v_connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as reachable; no active network gives false.
        boolean v_isConnected = (v_activeNetwork != null && v_activeNetwork.isConnectedOrConnecting());
        
        Log.d(TAG, "IsReachable called: "+v_isConnected);
        return v_isConnected;
    }
    
    public boolean getJustInstalledApp(){
        SharedPreferences v_prefs = m_context.getPreferences(Context.MODE_PRIVATE);
        boolean v_notFirstTime = v_prefs.getBoolean("not-first-time", false);

        // The flag is set here, so only the first call on a fresh preferences store returns true.
        if (!v_notFirstTime){
            // first time
            SharedPreferences.Editor v_editor = v_prefs.edit();
            v_editor.putBoolean("not-first-time", true);
            v_editor.apply();
            return true;
        }
        else{
        	return false;
        }
    }
    
    public boolean isServerAlive(){
        return WebServiceController.isServerAlive();
    }
}
