/*
 * Starts product list, product detail and store price lookups through static WebProductController
 * calls, and declares the native callbacks whose parameters carry the results. The child-call and
 * cache-regeneration flags are forwarded unchanged, and the list and detail callbacks take the
 * same two flags.
 */
package org.sydetro.lib.jni;

import org.sydetro.lib.bookshelf.aws.web.WebProductController;

public class LBWSProductJni
{
    public static native void callbackGetProductList( String p_productList, boolean p_isChildCall, boolean p_forceCacheRegeneration );

    public static native void callbackGetProductDetails( String p_productData, boolean p_isChildCall, boolean p_forceCacheRegeneration );

    /**
     * Found and not-found price outcomes have separate callbacks, each keyed by a product id
     * string.
     */
    public static native void callbackPriceFromStore(String productId, float price);

    public static native void callbackPriceFromStoreNotFound(String productId);

    public static void getProductDetails( final String p_productId, boolean p_isChildCall, boolean p_forceCacheRegeneration )
    {
        WebProductController.getProductDetails( p_productId, p_isChildCall, p_forceCacheRegeneration );
    }

    /**
     * Forwards to getProductList; the "single" in the name does not change the call.
     */
    public static void getSingleProductList(final String p_platform, final String p_countryCode, final String p_languageCode, boolean isChildCall, boolean forceCacheRegeneration )
    {
            WebProductController.getProductList( p_platform, p_countryCode, p_languageCode, isChildCall, forceCacheRegeneration );
    }

    public static void getPriceFromStore(final String productId)
    {
        WebProductController.getPriceFromStore(productId);
    }
}
