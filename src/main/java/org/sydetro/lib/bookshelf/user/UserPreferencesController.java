package org.sydetro.lib.bookshelf.user;

import android.app.Activity;
import android.content.Context;

import org.sydetro.lib.persistence.SharedPreferencesPersistence;

//this class is aimed to be used to access/save to simple key/value data from the app
public class UserPreferencesController extends BasePreferencesController {
	private static UserPreferencesController m_instance;
	
	/**
	 * Lazily created. init must be called with an Activity before any accessor, otherwise m_prefs
	 * is still null.
	 */
	public static UserPreferencesController sharedInstance(){
		if(m_instance == null){
			m_instance = new UserPreferencesController(); 
		}
		
		return m_instance;
	}
	
	@Override
	public void init(Context p_context)
	{
		// The context must be an Activity. getPreferences returns a preferences file private to
		// that activity.
		m_prefs = new SharedPreferencesPersistence(((Activity)p_context).getPreferences(Context.MODE_PRIVATE));
	}
	
}
