/*
 * Sends a promocode redemption, with its code, email and callback string, to
 * WebPromocodeController, and declares three native callbacks for success and failure, each taking
 * one string.
 */
package org.sydetro.lib.jni;

import org.sydetro.lib.bookshelf.aws.web.WebPromocodeController;

public class LBWSPromocodeJni
{
    public static native void callbackRedeemPromocodeSuccess( String p_success );
    public static native void callbackRedeemPromocode( String p_success );
    public static native void callbackRedeemPromocodeFailed( String p_error );

    public static void redeemPromocode( final String p_code, final String p_email, final String p_callback )
    {
        WebPromocodeController.redeemPromocode( p_code, p_email, p_callback );
    }
}
