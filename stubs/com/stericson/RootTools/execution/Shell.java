/*
 * Stand-in for RootTools 2.x's execution.Shell. Each added command runs in this machine's `sh` (the
 * ShellHelper stand-in); the process's own user stands for the device's, so the root shell is
 * denied when that user is not root.
 */
package com.stericson.RootTools.execution;

import com.superuser.shell.ShellHelper;

import java.io.IOException;

public class Shell {
    private static final Shell SHELL = new Shell();

    private Shell() {
    }

    public static Shell startRootShell() throws IOException {
        if (!ShellHelper.isRootAvailable()) {
            throw new IOException("Root Access Denied");
        }
        return SHELL;
    }

    public static Shell startShell() throws IOException {
        return SHELL;
    }

    /** Starts the command; the caller waits on it. */
    public Command add(Command command) throws IOException {
        command.start();
        return command;
    }
}
