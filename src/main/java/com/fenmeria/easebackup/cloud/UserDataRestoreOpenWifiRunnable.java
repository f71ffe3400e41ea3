/*
 * Positive button of the Wi-Fi tip. It opens Wi-Fi settings through the parent's fragment and does
 * not start a restore itself.
 */
package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.util.SystemUtils;

class UserDataRestoreOpenWifiRunnable implements Runnable {

    final RestoreWifiCheckRunnable parent;

    UserDataRestoreOpenWifiRunnable(RestoreWifiCheckRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        SystemUtils.openWifiSettings(parent.fragment.getActivity());
    }
}
