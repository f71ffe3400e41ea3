/*
 * Negative button of the Wi-Fi tip. It restores the parent's selection passing false, so the
 * actions do not require Wi-Fi.
 */
package com.fenmeria.easebackup.cloud;

class RestoreWithoutWifiRunnable implements Runnable {

    final RestoreWifiCheckRunnable parent;

    RestoreWithoutWifiRunnable(RestoreWifiCheckRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.fragment.restoreUserData(parent.backups, false);
    }
}
