/*
 * Opens store pages, and checks for or launches other installed apps by package name. It uses the
 * main activity from LBHelper both for its package manager and for starting activities.
 */
package org.sydetro.lib.jni;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.sydetro.lib.LBHelper;

public class LBStandaloneProductHandlerJni
{
    /**
     * A name that already contains the store prefix is opened as is. Otherwise the prefix is
     * prepended, so "com.example.app" becomes prefix + "com.example.app".
     */
    public static void openStoreUrl(String packageName)
    {
        final String storeUrl = LBHelper.getStoreURLPreffix();

        if(!packageName.contains(storeUrl))
        {
            LBHelper.openUrl(storeUrl + packageName);
        }
        else
        {
            LBHelper.openUrl(packageName);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package the manager cannot find, and that
     * case is mapped to false.
     */
    public static boolean hasStandaloneAppInstalled(String packageName)
    {
        PackageManager pm = LBHelper.getMainActivity().getPackageManager();
        boolean is_standalone_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            is_standalone_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            is_standalone_installed = false;
        }

        return is_standalone_installed;
    }

    public static void openStandaloneApp(String packageName)
    {
        Intent launchIntent = LBHelper.getMainActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage gives null when the package is missing or has no launcher
        // activity, and then nothing happens.
        if(launchIntent != null) {
            LBHelper.getMainActivity().startActivity(launchIntent);
        }
    }
}
