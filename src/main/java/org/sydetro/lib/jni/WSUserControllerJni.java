/*
 * Declares only native methods, implemented outside Java, that report user account results in
 * success and fail pairs. Each failure carries an error string. Each success carries nothing or
 * the values the operation produces, such as a hash id after login or registration.
 */
package org.sydetro.lib.jni;

public class WSUserControllerJni
{
    public static native void nativeChangePasswordFail(String error);

    public static native void nativeChangePasswordSuccess();

    public static native void nativeForgotPasswordFail(String error);

    public static native void nativeForgotPasswordSuccess();

    public static native void nativeLoginFail(String error);

    public static native void nativeLoginSuccess(String hashId, String session_id, boolean companyProducts);

    public static native void nativeRegisterUserFail(String error);

    public static native void nativeRegisterUserSuccess(String hashId);

    public static native void nativeSyncBooksFail(String error);

    public static native void nativeSyncBooksSuccess(String success);
}
