/*
 * Sends a promocode redemption as a POST through a WebServiceTask. The JSON reply, or a failure
 * response on a server error, goes to LBWSPromocodeJni on the GL thread.
 */
package org.sydetro.lib.bookshelf.aws.web;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.sydetro.lib.LBHelper;
import org.sydetro.lib.jni.LBWSPromocodeJni;

public class WebPromocodeController extends WebServiceController {

	private static final String TAG = "WebService.Promocode";

    private static final String K_PATH_REDEEM_PROMOCODE = "promocode/redeem";

	// ---------------------------------
	// redeemPromocode
	// ---------------------------------

	// wrapper
	public static void redeemPromocode(String p_promocode,
    		                           String p_product_id,
    		                           String p_language){
		// Argument order must match the indexes read in getParameterMap: promocode, then product
		// id, then language.
		new RedeemPromocodeTask().execute(p_promocode,
				                          p_product_id,
    		                              p_language);
	}
     
    // event callback
    private static void callbackRedeemPromocode(final String p_json) {

         LBHelper.getMainActivity().runOnGLThread(new Runnable() {
		 	@Override
            public void run() {
                 LBWSPromocodeJni.callbackRedeemPromocode(p_json);
             }
        });
    }

    // async task class
    private static class RedeemPromocodeTask extends WebServiceTask {

        public RedeemPromocodeTask() {
        	m_url    = K_PATH_REDEEM_PROMOCODE;
        	m_method = WebServiceDBTask.httpMethod.POST;
        }

		@Override
		protected void onServerError() {
			callbackRedeemPromocode(getFailureResponse());
		}

		@Override
		protected Map<String, String> getParameterMap(String... p_params) {
	        // set the parameter map
	    	Map<String, String> v_ret = new HashMap<String, String>(4);
	        v_ret.put("promocode", p_params[0]);
	        // The user field is always sent as an empty string.
	        v_ret.put("user", "");
	        v_ret.put("selectedProductId", p_params[1]);
	        v_ret.put("language", p_params[2]);
	        // The country comes from the device's default locale, lowercased; e.g. "US" becomes
	        // "us", and a locale with no country sends "".
	        v_ret.put("country", Locale.getDefault().getCountry().toLowerCase());
	        return v_ret;
		}

		@Override
        protected void onPostExecute(JSONObject result) {
			// A null result produces no callback, so native code is not told about that request.
			if (result != null) {
				callbackRedeemPromocode(result.toString());
        	}
      	}
    }

}
