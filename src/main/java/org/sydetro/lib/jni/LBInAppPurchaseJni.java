/*
 * Bridges in-app purchases and purchase restore between native code and the shared InAppPurchase
 * object. Native code sets the SKU list, queries inventory and launches purchases directly.
 * Restore goes through a dialog built on the UI thread, whose OK button splits the ";"-joined ids
 * and asks InAppPurchase to restore them. Product-request and product-list events go the other way
 * and are posted to the GL thread before the native methods run.
 */
package org.sydetro.lib.jni;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Arrays;

import org.sydetro.lib.LBHelper;
import org.sydetro.lib.bookshelf.inAppPurchase.InAppPurchase;

public class LBInAppPurchaseJni {

	// ---- Helper methods: ---- //

	public static void setSKUList(String[] p_SKUList) {
		// Arrays.asList wraps the array as a fixed-size list backed by it.
		InAppPurchase.sharedInstance().setSKUList(
				Arrays.asList(p_SKUList));
	}

	public static void queryInventoryAsync() {
		InAppPurchase.sharedInstance().doQueryInventoryAsync();
	}

	public static void launchPurchase(String p_SKU, final int p_ResquestCode,
			String p_Payload) {
		InAppPurchase.sharedInstance().doLaunchPurchase(p_SKU, p_ResquestCode, p_Payload);
	}

	// ---- Callbacks: ---- //

	public static native void onPurchaseSuccess(String p_productId,
			String p_orderId, String p_receipt);

	public static native void onPurchaseFailed();

	// ---- Restore purchases dialog: ---- //

	public static void onRestoreAccepted(String p_ids) {
		// Ids are split on ";", so "a;b" restores two products; String.split drops trailing empty
		// strings, so "a;b;" gives the same two.
		InAppPurchase.sharedInstance().restorePurchases(Arrays.asList(p_ids.split(";")));
	}

	public static native void onProductsRestored(String p_ids,
			boolean p_restored);

	public static void showRestoreDialog(String p_ids, String p_message,
			String p_title, String p_ok, String p_cancel) {
		final String v_ids = new String(p_ids);
		final String v_message = new String(p_message);
		final String v_title = new String(p_title);
		final String v_ok = new String(p_ok);
		final String v_cancel = new String(p_cancel);

		// Dialogs must be built on the UI thread, so the copied strings are captured and the
		// dialog is shown from a posted Runnable.
		LBHelper.getMainActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				doShowDialog(v_ids, v_title, v_message, v_ok, v_cancel);
			}
		});
	}

	private static void doShowDialog(final String p_ids, String p_title,
			String p_message, String p_ok, String p_cancel) {
		AlertDialog.Builder v_dialog = new AlertDialog.Builder(
				LBHelper.getMainActivity());

		v_dialog.setTitle(p_title);
		v_dialog.setMessage(p_message);

		v_dialog.setPositiveButton(p_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						onRestoreAccepted(p_ids);
					}
				});
		// With no cancel text the dialog gets no negative button and cannot be cancelled, so OK,
		// which starts the restore, is the only way to close it.
		if(p_cancel.isEmpty() == false) {
			v_dialog.setNegativeButton(p_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		} else {
			v_dialog.setCancelable(false);
		}
		v_dialog.show();
	}

	// ---- Product requests: ---- //

	public static void onProductRequested(final String p_appleId,
			final float p_price) {
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				nativeOnProductRequested(p_appleId, p_price);
			}
		});
	}

	private static native void nativeOnProductRequested(String p_appleId,
			float p_price);

	// ---- Product list change notifications: ---- //

	public static void emitProductListChanged() {
		LBHelper.getMainActivity().runOnGLThread(new Runnable() {

			@Override
			public void run() {
				nativeEmitProductListChanged();
			}
		});
	}

	private static native void nativeEmitProductListChanged();
}
