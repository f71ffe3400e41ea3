/*
 * Stand-in for RootTools 2.x's execution.Shell (com.b.a.c.c): b() = startRootShell(),
 * c() = startShell(), a(Command) = add(Command). Each added command runs in this machine's `sh`
 * (the ShellHelper stand-in); the process's own user stands for the device's, so the root shell is
 * denied when that user is not root.
 */
package com.b.a.c;

import com.superuser.shell.ShellHelper;

import java.io.IOException;

public class c {
    private static final c SHELL = new c();

    private c() {
    }

    /** startRootShell(). */
    public static c b() throws IOException {
        if (!ShellHelper.isRootAvailable()) {
            throw new IOException("Root Access Denied");
        }
        return SHELL;
    }

    /** startShell(). */
    public static c c() throws IOException {
        return SHELL;
    }

    /** add(command): starts it; the caller waits on the command. */
    public a a(a command) throws IOException {
        command.start();
        return command;
    }
}
