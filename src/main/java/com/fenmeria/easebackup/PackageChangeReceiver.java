package com.fenmeria.easebackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers itself for apps being installed, removed or changed and hands each such broadcast to
 * its listener. Whoever creates it unregisters it.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    private IntentListener listener;

    public PackageChangeReceiver(Context context, IntentListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onIntentReceived(intent);
    }

}
