package com.fenmeria.easebackup.cloud;

import com.fenmeria.easebackup.util.SystemUtils;

/**
 * Positive action of the Wi-Fi prompt. It only opens the system Wi-Fi settings and does not
 * restore.
 */
class OpenWifiSettingsRunnable3 implements Runnable {

    final RestoreWifiCheckRunnable parent;

    OpenWifiSettingsRunnable3(RestoreWifiCheckRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        SystemUtils.openWifiSettings(parent.fragment.getActivity());
    }
}
