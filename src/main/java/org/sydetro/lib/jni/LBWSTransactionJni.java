/*
 * Forwards a pack registration, with its reference, p_iosID, receipt and id list strings,
 * unchanged to the static WebTransactionController.
 */
package org.sydetro.lib.jni;

import org.sydetro.lib.bookshelf.aws.web.WebTransactionController;

public class LBWSTransactionJni
{
    public static void registerPack( final String p_reference, final String p_iosID, final String p_receipt, final String p_idsList )
    {
        WebTransactionController.registerPack( p_reference, p_iosID, p_receipt, p_idsList );
    }
}
