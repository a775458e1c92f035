/*
 * Wraps one purchase's JSON text: the constructor parses it once and keeps both the raw text and
 * the parsed object. The getters use opt lookups, so a missing key gives an empty string or 0
 * instead of an exception.
 */
package org.sydetro.lib.util.inAppPurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the store's purchase JSON (INAPP_PURCHASE_DATA).
 */
public class Purchase
{
    private final String     m_originalJson;
    private final JSONObject m_json;

    public Purchase(String p_json) throws JSONException {
        m_originalJson = p_json;
        m_json = new JSONObject(p_json);
    }

    public String getSku() {
        return m_json.optString("productId");
    }

    public String getOrderId() {
        return m_json.optString("orderId");
    }

    /**
     * 0 is purchased, 1 cancelled, 2 refunded.
     */
    public int getPurchaseState() {
        // A missing purchaseState key reads as 0, which is the same value as purchased.
        return m_json.optInt("purchaseState");
    }

    public String getOriginalJson() {
        return m_originalJson;
    }
}
