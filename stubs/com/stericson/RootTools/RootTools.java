/*
 * Stand-in for RootTools 2.x's class RootTools (com.stericson.RootTools.RootTools), as
 * util/SystemUtils calls it. Commands run in this machine's `sh` through the ShellHelper stand-in;
 * busybox is the system's (Debian's /usr/bin/busybox).
 */
package com.stericson.RootTools;

import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;
import com.stericson.RootTools.execution.Shell;
import com.superuser.shell.ShellHelper;

public class RootTools {

    private RootTools() {
    }

    /** A busybox binary is on the shell's PATH. */
    public static boolean isBusyboxAvailable() {
        return ShellHelper.run("command -v busybox", null) == 0;
    }

    /**
     * For a busybox, whether its applet list names util; for a toolbox, whether it knows the tool.
     * Other boxes have no utils.
     */
    public static boolean hasUtil(String util, String box) {
        StringBuilder out = new StringBuilder();
        if (box.endsWith("toolbox")) {
            return ShellHelper.run(box + " " + util, out) == 0 && !out.toString().contains("no such tool");
        }
        if (!box.endsWith("busybox") || ShellHelper.run(box + " --list", out) != 0) {
            return false;
        }
        for (String line : out.toString().split("\n")) {
            if (line.trim().equals(util)) {
                return true;
            }
        }
        return false;
    }

    /**
     * `cp -f` (with `p` to keep the attributes) in the root shell. There is no read-only system
     * partition here to remount.
     */
    public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
        String command = (preserveFileAttributes ? "cp -fp " : "cp -f ") + quote(source) + " " + quote(destination);
        Command cmd = new CommandCapture(0, command);
        try {
            Shell.startRootShell().add(cmd);
            return cmd.exitCode(0) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static String quote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }
}
