/*
 * Holds one partial wake lock in a static field, which keeps the CPU running from acquireWakeLock
 * until releaseWakeLock.
 */
package com.fenmeria.easebackup.schedules;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {

    private static PowerManager.WakeLock wakeLock;

    public static PowerManager.WakeLock createWakeLock(Context ctxt) {
        PowerManager pmgr = (PowerManager) ctxt.getSystemService(Context.POWER_SERVICE);
        return pmgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EaseBackup");
    }

    /**
     * A second call while the field is set does nothing, so acquisitions don't nest and one
     * release frees the lock.
     */
    public static void acquireWakeLock(Context ctxt) {
                if (wakeLock == null) {
                    wakeLock = createWakeLock(ctxt);
                    wakeLock.acquire();
                }
    }
    /**
     * Exceptions from release are ignored, and the field is cleared either way so the next acquire
     * creates a fresh lock.
     */
    public static void releaseWakeLock() {

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                 try {
                     wakeLock.release();
                 } catch (Exception ignored) {

                 }
             }
             wakeLock = null;
        }
    }
}
