/*
 * Forwards account requests (book sync, password handling, registration and login) to static
 * WebUserController methods, passing every argument unchanged and keeping no state. Nothing is
 * returned here. The native success and fail methods in WSUserControllerJni share these operation
 * names.
 */
package org.sydetro.lib.jni;

import org.sydetro.lib.bookshelf.aws.web.WebUserController;

public class LBWSUserControllerJni
{

    public static void syncBooks(final String userId, final String language)
    {
        WebUserController.syncBooks( userId, language );
    }

    public static void changePassword(final String email, final String oldPassword, final String newPassword, final String repeatPassword, final String callback )
    {
        WebUserController.changePassword( email, oldPassword, newPassword, repeatPassword, callback );
    }

    /**
     * The birth date arrives as three separate strings and subscribe is a string rather than a
     * boolean; all of them are forwarded as given.
     */
    public static void registerUser(final String name, final String email, final String password,
                                    final String confirmPassword, final String day, final String month,
                                    final String year, final String subscribe, final String callback,
                                    final String favoriteLanguage)
    {
        WebUserController.registerUser( name, email, password, confirmPassword, day, month, year, subscribe, callback, favoriteLanguage);
    }
    public static void forgotPassword(final String email, final String callback )
    {
        WebUserController.forgotPassword( email, callback );
    }
    /**
     * Unlike changePassword, forgotPassword and registerUser, login takes no callback string.
     */
    public static void login(final String userName, final String password, final String language )
    {
        WebUserController.login( userName, password, language );
    }
    /**
     * Takes neither a password nor a callback string, unlike registerUser.
     */
    public static void registerUserSimplified(final String userName, final String email, final String lastName, final String subscribe,final String year , final String language)
    {
        WebUserController.registerUserSimplified(userName, email, lastName ,subscribe, year, language);
    }
}
