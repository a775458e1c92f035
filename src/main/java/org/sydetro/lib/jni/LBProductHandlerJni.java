/*
 * Shows an uninstall confirmation dialog for native code and reports acceptance back to it. The
 * strings are copied and the dialog is built on the UI thread. OK dismisses the dialog and calls
 * the native onUninstallOK on that UI thread, while cancel only dismisses it.
 */
package org.sydetro.lib.jni;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.sydetro.lib.LBHelper;

public class LBProductHandlerJni {

	public static void showUninstallConfirmation(final String p_title, final String p_message, 
			final String p_ok, final String p_cancel) {
		final String v_message = new String(p_message);
		final String v_title = new String(p_title);
		final String v_ok = new String(p_ok);
		final String v_cancel = new String(p_cancel);
		
		LBHelper.getMainActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				doShowDialog(v_title, v_message, v_ok, v_cancel);
			}
		});
	}
	
	private static void doShowDialog(String p_title, String p_message, 
			String p_ok, String p_cancel)
	{
		AlertDialog.Builder v_dialog = new AlertDialog.Builder(
				LBHelper.getMainActivity());
		
		v_dialog.setTitle(p_title);
		v_dialog.setMessage(p_message);
		
		v_dialog.setPositiveButton(p_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Called directly on the UI thread, not posted through runOnGLThread.
						onUninstallOK();
					}
				});
		v_dialog.setNegativeButton(p_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		v_dialog.show();	}
	
	public static native void onUninstallOK();

}
