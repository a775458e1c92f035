/*
 * Sends a pack purchase to the transaction service. registerPack packs the user id, receipt,
 * in-app purchase id and a semicolon-separated product list into one JSON object. RegisterPackTask
 * then posts that object off the UI thread and parses the reply. Of the path constants, only the
 * pack path is used in this file.
 */
package org.sydetro.lib.bookshelf.aws.web;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebTransactionController
{
	private static final String TAG = "WebService.Transaction";
	
	public static final String K_PATH_REGISTER_SUBSCRIPTION = "transaction/registerSubscription";
	public static final String K_PATH_REGISTER_PACK = "transaction/registerPack";
	public static final String K_PATH_REGISTER_SINGLE_PRODUCT = "transaction/registerSingleProduct";
	public static final String K_PATH_VERIFY_SUBSCRIPTION = "transaction/verifySubscription";
	
	public static void registerPack(String p_userId, String p_iapID, String p_receipt, String p_idsList)
	{
		JSONObject v_data;
		try
		{
			v_data = new JSONObject();
			v_data.put("userID", p_userId);
			v_data.put("receipt", p_receipt);
			v_data.put("inAppPurchaseID", p_iapID);
			// split drops trailing empty pieces, so "a;b;" becomes ["a","b"], while an empty
			// string yields one empty id, [""].
			v_data.put("productIDList", new JSONArray(Arrays.asList(p_idsList.split(";"))));
		}
		catch(JSONException e)
		{
			Log.d(TAG, "Error executing registerPack: unable to create json.");
			// If the object cannot be built, the method returns before any task is created, so
			// nothing is sent.
			return;
		}
		
		RegisterPackTask task = new RegisterPackTask();
		task.execute(v_data);
	}
	
	public static class RegisterPackTask extends AsyncTask<JSONObject, Void, JSONObject>
	{
		protected String m_name;
		public RegisterPackTask()
		{
			super();
			// The simple class name is kept only so the failure log in doInBackground can say
			// which task failed.
			m_name = this.getClass().getSimpleName();
		}
		
		@Override
		protected JSONObject doInBackground(JSONObject... p_params)
		{
			JSONObject v_json = null;
	    
			// This runs on the AsyncTask worker thread, and only the first parameter is posted;
			// any extra objects passed to execute are ignored.
			String v_jsonStr = WebServiceController.post(K_PATH_REGISTER_PACK, p_params[0]);
			try
			{
				v_json = new JSONObject(v_jsonStr);
				return v_json;
			}
			catch(JSONException jsonException)
			{
				Log.d("DBInterface.WebServiceTask", "Failed to execute: " + m_name);
				// A reply that is not a JSON object gives null instead of an exception escaping
				// the background thread.
				return null;
			}
		}
	}
}
