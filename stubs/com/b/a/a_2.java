/*
 * Stand-in for RootTools 2.x's class RootTools (com.stericson.RootTools.RootTools), under the
 * obfuscated name util/SystemUtils calls (com.b.a.a_2). Commands run in this machine's `sh` through
 * the ShellHelper stand-in; busybox is the system's (Debian's /usr/bin/busybox).
 */
package com.b.a;

import com.superuser.shell.ShellHelper;

public class a_2 {

    private a_2() {
    }

    /** isBusyboxAvailable(): a busybox binary is on the shell's PATH. */
    public static boolean d() {
        return ShellHelper.run("command -v busybox", null) == 0;
    }

    /**
     * hasUtil(util, box): for a busybox, whether its applet list names util; for a toolbox, whether
     * it knows the tool. Other boxes have no utils.
     */
    public static boolean a(String util, String box) {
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
     * copyFile(source, destination, remountAsRw, preserveFileAttributes): `cp -f` (with `p` to keep
     * the attributes) in the root shell. There is no read-only system partition here to remount.
     */
    public static boolean a(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
        String command = (preserveFileAttributes ? "cp -fp " : "cp -f ") + quote(source) + " " + quote(destination);
        com.b.a.c.b cmd = new com.b.a.c.b(0, command);
        try {
            com.b.a.c.c.b().a(cmd);
            return cmd.d(0) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static String quote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }
}
