/*
 * Stand-in for the device's root shell utility (a library that is not served), as WidgetBackupAction
 * calls it. It hands on to the ShellHelper stand-in, which runs each command in this machine's `sh`.
 */
package com.rootutil.shell;

import com.superuser.shell.ShellHelper;

public class RootShell {

    private RootShell() {
    }

    public static boolean isProcessRunning(String processName) {
        return ShellHelper.isProcessRunning(processName);
    }

    public static boolean killProcess(String processName) {
        return ShellHelper.killProcess(processName);
    }

    /** Makes the file readable by everyone (a `chmod a+r`); true when that succeeded. */
    public static boolean grantAccess(String path, boolean asRoot) {
        return ShellHelper.run("chmod a+r '" + path.replace("'", "'\\''") + "'", null) == 0;
    }
}
