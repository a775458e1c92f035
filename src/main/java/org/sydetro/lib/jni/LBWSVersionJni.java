/*
 * Sends the current version string to WebVersionController, and declares a native callback that
 * carries the valid and forced flags.
 */
package org.sydetro.lib.jni;

import org.sydetro.lib.bookshelf.aws.web.WebVersionController;

public class LBWSVersionJni
{
    public static native void callbackValidatedVersion( boolean valid, boolean forced );

    public static void validateVersion( final String p_currentVersion )
    {
        WebVersionController.validateVersion( p_currentVersion );
    }
}
