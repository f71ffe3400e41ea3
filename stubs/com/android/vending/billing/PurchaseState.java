/*
 * Stand-in for the app store's in-app billing service, which cannot be had here: it knows of no
 * purchase, so every product answers unpaid. Only a test's own call to setPurchased changes that.
 */
package com.android.vending.billing;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class PurchaseState {

    private static final Set<String> purchased = new HashSet<String>();

    private PurchaseState() {
    }

    /** Whether the user owns the product. */
    public static synchronized boolean isPurchased(Context context, String productId) {
        return purchased.contains(productId);
    }

    /** For tests only: records the product as bought, or no longer bought. */
    public static synchronized void setPurchased(String productId, boolean owned) {
        if (owned) {
            purchased.add(productId);
        } else {
            purchased.remove(productId);
        }
    }
}
