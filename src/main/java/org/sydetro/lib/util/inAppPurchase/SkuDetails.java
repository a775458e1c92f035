package org.sydetro.lib.util.inAppPurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one product, as one entry of the service's DETAILS_LIST.
 */
public class SkuDetails
{
    private final String m_json;
    private final String m_sku;

    public SkuDetails(String p_json) throws JSONException {
        m_json = p_json;
        m_sku = new JSONObject(p_json).optString("productId");
    }

    public String getSku() {
        return m_sku;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + m_json;
    }
}
