/*
 * Builds, but does not show, a localized dialog about Dolby audio. Pressing yes opens device
 * settings. Both buttons then record that the Dolby question was handled. The caller must create
 * and show the returned builder.
 */
package org.sydetro.lib.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.sydetro.lib.LBHelper;
import org.sydetro.lib.Preferences.LBAppPreferencesHandle;

public class LBMessageUtil {

	public static AlertDialog.Builder createDolbyAlertDialog(final Context p_context, String p_language){
		//Create listener for onClickButtons
		DialogInterface.OnClickListener v_dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        //Disable Dolby Message
		        case DialogInterface.BUTTON_POSITIVE:
		        	// This may throw ActivityNotFoundException, and nothing here catches it.
		        	LBDeviceUtil.OpenActivityDeviceAudioSettings(p_context);
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		            break;
		        }
		        
		        //Save Dolby config
		        LBAppPreferencesHandle.saveDolbyConfiguration(p_context,true);
		    }
		};
		
		//Load messages by language
		String v_message = "";
		// These stay empty when the language matches none of the branches below, which gives a
		// dialog with no text or button labels.
		String v_yesMessage = "";
		String v_noMessage = "";
		
		//Get app name to set it into the message
		String v_appName = p_context.getString(LBHelper.getResourseIdByName(p_context.getPackageName(), "string", "app_name"));
		
		
		
		// The match ignores case, so "en-us" and "EN-US" both pick these resources. Each string is
		// looked up by resource name in the app's own package.
		if(p_language.toUpperCase().equals("EN-US"))
		{
			// The app name is the single format argument for the message resource.
			v_message = String.format(p_context.getString(LBHelper.getResourseIdByName(p_context.getPackageName(), "string", "dolbyConfigMessage_EN_US")), v_appName);
			v_yesMessage = p_context.getString(LBHelper.getResourseIdByName(p_context.getPackageName(), "string", "dolbyConfigYes_EN_US"));
			v_noMessage = p_context.getString(LBHelper.getResourseIdByName(p_context.getPackageName(), "string", "dolbyConfigNo_EN_US"));
		}
		else if(p_language.toUpperCase().equals("ES-MX"))
		{
			v_message = String.format(p_context.getString(LBHelper.getResourseIdByName(p_context.getPackageName(), "string", "dolbyConfigMessage_ES_MX")), v_appName);
			v_yesMessage = p_context.getString(LBHelper.getResourseIdByName(p_context.getPackageName(), "string", "dolbyConfigYes_ES_MX"));
			v_noMessage = p_context.getString(LBHelper.getResourseIdByName(p_context.getPackageName(), "string", "dolbyConfigNo_ES_MX"));
		}else if(p_language.toUpperCase().equals("PT-BR"))
		{
			v_message = String.format(p_context.getString(LBHelper.getResourseIdByName(p_context.getPackageName(), "string", "dolbyConfigMessage_PT_BR")), v_appName);
			v_yesMessage = p_context.getString(LBHelper.getResourseIdByName(p_context.getPackageName(), "string", "dolbyConfigYes_PT_BR"));
			v_noMessage = p_context.getString(LBHelper.getResourseIdByName(p_context.getPackageName(), "string", "dolbyConfigNo_PT_BR"));
		}
		
		//create dialog for showing up
		AlertDialog.Builder v_dialog = new AlertDialog.Builder(p_context);
		// Both buttons share one listener, which tells them apart by the which argument.
		v_dialog.setMessage(v_message).setPositiveButton(v_yesMessage, v_dialogClickListener)
		    .setNegativeButton(v_noMessage, v_dialogClickListener);

	    return v_dialog;
	}	
}
