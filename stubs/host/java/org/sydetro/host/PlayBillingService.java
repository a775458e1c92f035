/*
 * Stand-in for Google Play's in-app billing service (API v3), which can't be had here. It knows the
 * catalogue in billing/catalogue.json and answers unpaid: nothing is owned, and a purchase screen
 * ends without payment (ERROR). Only a test's own call to markPurchased may make an item owned (or
 * pay on an open purchase screen).
 * HostApplication registers it for every run as the service bound by its action.
 */
package org.sydetro.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public class PlayBillingService extends IInAppBillingService.Stub {

	public static final String K_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String K_PACKAGE = "com.android.vending";

	private static final int K_OK = 0;
	private static final int K_BILLING_UNAVAILABLE = 3;
	private static final int K_ITEM_UNAVAILABLE = 4;
	private static final int K_DEVELOPER_ERROR = 5;
	private static final int K_ERROR = 6;
	private static final int K_ITEM_ALREADY_OWNED = 7;

	private final Context m_context;
	private final Map<String, JSONObject> m_catalogue = new LinkedHashMap<String, JSONObject>();
	/** Owned items by SKU: { purchase JSON, signature }. */
	private final Map<String, String[]> m_owned = new LinkedHashMap<String, String[]>();

	public PlayBillingService(Context p_context) {
		m_context = p_context;
		try (InputStream v_in = PlayBillingService.class.getResourceAsStream("/billing/catalogue.json")) {
			JSONArray v_items = new JSONArray(new Scanner(v_in, "UTF-8").useDelimiter("\\A").next());
			for (int i = 0; i < v_items.length(); i++) {
				JSONObject v_item = v_items.getJSONObject(i);
				v_item.put("type", "inapp");
				m_catalogue.put(v_item.getString("productId"), v_item);
			}
		} catch (Exception e) {
			throw new IllegalStateException("billing catalogue unreadable", e);
		}
	}

	/** For a test only: the item becomes owned, with the given purchase JSON and signature. */
	public synchronized void markPurchased(String p_sku, String p_purchaseJson, String p_signature) {
		m_owned.put(p_sku, new String[] { p_purchaseJson, p_signature });
	}

	/**
	 * The purchase screen p_caller opened with the last buy intent ends: with the item's purchase
	 * data and signature if it was paid for meanwhile (markPurchased), else unpaid with ERROR. The
	 * caller gets that as its activity result for the request code it used.
	 */
	public synchronized void endPurchaseScreen(Activity p_caller) {
		ShadowActivity v_caller = shadowOf(p_caller);
		String[] v_paid = m_owned.get(v_caller.getNextStartedActivity().getStringExtra("sku"));
		Intent v_result = new Intent().putExtra("RESPONSE_CODE", v_paid == null ? K_ERROR : K_OK);
		if (v_paid != null) {
			v_result.putExtra("INAPP_PURCHASE_DATA", v_paid[0]).putExtra("INAPP_DATA_SIGNATURE", v_paid[1]);
		}
		v_caller.callOnActivityResult(v_caller.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, v_result);
	}

	@Override
	public int isBillingSupported(int p_apiVersion, String p_packageName, String p_type) {
		return (p_apiVersion >= 3 && "inapp".equals(p_type)) ? K_OK : K_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int p_apiVersion, String p_packageName, String p_type, Bundle p_skusBundle) {
		ArrayList<String> v_skus = p_skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (v_skus == null) {
			return response(K_DEVELOPER_ERROR);
		}
		ArrayList<String> v_details = new ArrayList<String>();
		for (String v_sku : v_skus) {
			if (m_catalogue.containsKey(v_sku)) {
				v_details.add(m_catalogue.get(v_sku).toString());
			}
		}
		Bundle v_answer = response(K_OK);
		v_answer.putStringArrayList("DETAILS_LIST", v_details);
		return v_answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int p_apiVersion, String p_packageName, String p_sku, String p_type, String p_developerPayload) {
		if (!m_catalogue.containsKey(p_sku)) {
			return response(K_ITEM_UNAVAILABLE);
		}
		if (m_owned.containsKey(p_sku)) {
			return response(K_ITEM_ALREADY_OWNED);
		}
		// The purchase screen: endPurchaseScreen ends it.
		Intent v_screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(K_PACKAGE).putExtra("sku", p_sku);
		Bundle v_answer = response(K_OK);
		v_answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, v_screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return v_answer;
	}

	@Override
	public synchronized Bundle getPurchases(int p_apiVersion, String p_packageName, String p_type, String p_continuationToken) {
		ArrayList<String> v_skus = new ArrayList<String>();
		ArrayList<String> v_data = new ArrayList<String>();
		ArrayList<String> v_signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> v_entry : m_owned.entrySet()) {
			v_skus.add(v_entry.getKey());
			v_data.add(v_entry.getValue()[0]);
			v_signatures.add(v_entry.getValue()[1]);
		}
		Bundle v_answer = response(K_OK);
		v_answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", v_skus);
		v_answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", v_data);
		v_answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", v_signatures);
		return v_answer;
	}

	private static Bundle response(int p_code) {
		Bundle v_bundle = new Bundle();
		v_bundle.putInt("RESPONSE_CODE", p_code);
		return v_bundle;
	}
}
