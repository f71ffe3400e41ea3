package com.fenmeria.easebackup;

import android.support.v4.app.Fragment;

import com.android.vending.billing.PurchaseState;

/**
 * Runs a paid feature: the main task when the full version is bought, else the alternative (the
 * upsell dialog). Both run on the calling thread.
 */
public final class TaskRunner {

    /** The app store's product id of the full version. */
    public static final String FULL_VERSION = "full_version";

    private TaskRunner() {
    }

    public static void run(Fragment fragment, Runnable main, Runnable alternative) {
        if (PurchaseState.isPurchased(fragment.getActivity(), FULL_VERSION)) {
            main.run();
        } else {
            alternative.run();
        }
    }
}
