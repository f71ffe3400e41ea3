package com.fenmeria.easebackup;

import com.fenmeria.easebackup.util.SystemUtils;
import com.superuser.shell.ShellHelper;

/**
 * The app's Application: HoloEverywhere's, plus the root check its screens and tasks ask.
 */
public class EaseBackupApplication extends org.holoeverywhere.app.Application {

    private Boolean rooted;

    @Override
    public void onCreate() {
        super.onCreate();
        // the built-in busybox that the copy and tar helpers fall back on
        SystemUtils.installBusybox(this);
    }

    /**
     * Whether the app's shell has root. With useCache, the first answer is kept; otherwise the shell is asked again.
     */
    public synchronized boolean hasRootAccess(boolean useCache) {
        if (rooted == null || !useCache) {
            rooted = ShellHelper.isRootAvailable();
        }
        return rooted;
    }
}
