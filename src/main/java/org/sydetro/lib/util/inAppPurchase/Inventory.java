package org.sydetro.lib.util.inAppPurchase;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and product details returned by IabHelper.queryInventoryAsync, keyed by SKU as
 * the store spells it.
 */
public class Inventory
{
    final Map<String,SkuDetails> m_details = new HashMap<String,SkuDetails>();
    final Map<String,Purchase>   m_purchases = new HashMap<String,Purchase>();

    public boolean hasDetails(String p_sku) {
        return m_details.containsKey(p_sku);
    }

    public SkuDetails getSkuDetails(String p_sku) {
        return m_details.get(p_sku);
    }

    public Purchase getPurchase(String p_sku) {
        return m_purchases.get(p_sku);
    }
}
