/*
 * Hands out one shared in-app purchase object, created on the first sharedInstance call as an
 * InAppPurchaseImpl. The nested interface lists the operations callers use through it.
 */
package org.sydetro.lib.bookshelf.inAppPurchase;

import android.content.Context;

import java.util.List;

public class InAppPurchase {

    private static InAppPurchaseInterface s_instance;

        /**
         * Creates the instance lazily with no locking, so each later call returns the same object.
         */
        public static  InAppPurchaseInterface sharedInstance() {
        if (s_instance == null)
            s_instance = new InAppPurchaseImpl();
        return s_instance;
    }

    public interface  InAppPurchaseInterface {
        public abstract void dispose();

            public abstract void doLaunchPurchase(String editionId, int forbookId, String contentId);

            public abstract void doQueryInventoryAsync();

            public abstract void restorePurchases(List<String> listOfInapp);

        public abstract void setContext(Context context);

            public abstract void setSKUList(List<String> paramList);

            public abstract void setupInAppPurchase();
        }
    }
