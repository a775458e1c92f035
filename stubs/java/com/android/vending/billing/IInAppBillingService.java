// Stand-in for Google Play's in-app billing AIDL interface (com.android.vending.billing.IInAppBillingService,
// API v3): only the members IabHelper calls. A Service stand-in returns a Stub subclass from onBind, and
// asInterface hands that local object back; there is no remote proxy.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int p_apiVersion, String p_packageName, String p_type) throws RemoteException;

    Bundle getSkuDetails(int p_apiVersion, String p_packageName, String p_type, Bundle p_skusBundle) throws RemoteException;

    Bundle getBuyIntent(int p_apiVersion, String p_packageName, String p_sku, String p_type, String p_developerPayload) throws RemoteException;

    Bundle getPurchases(int p_apiVersion, String p_packageName, String p_type, String p_continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService
    {
        private static final String K_DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, K_DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder p_binder) {
            return p_binder == null ? null : (IInAppBillingService) p_binder.queryLocalInterface(K_DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
