/*
 * Stand-in for RootTools 2.x's execution.Command, with its blocking 2.x API (exitCode(timeout),
 * waitForFinish(timeout), waitForFinish()) as util/SystemUtils calls it. The command lines run
 * joined by newlines in this machine's `sh` (the ShellHelper stand-in); output() receives each line
 * of the output.
 */
package com.stericson.RootTools.execution;

import com.superuser.shell.ShellHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class Command {
    final int id;
    final String[] command;
    private Process process;
    private boolean finished = false;
    private int exitCode = -1;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    /** Receives each line the command prints. */
    public abstract void output(int id, String line);

    /** Called by Shell.add: starts the command; a thread reads its output and exit code. */
    void start() throws IOException {
        StringBuilder lines = new StringBuilder();
        for (String line : command) {
            lines.append(line).append('\n');
        }
        process = ShellHelper.start(lines.toString());
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        output(id, line);
                    }
                    code = process.waitFor();
                } catch (IOException e) {
                } catch (InterruptedException e) {
                }
                finish(code);
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private synchronized void finish(int code) {
        if (!finished) {
            exitCode = code;
            finished = true;
            notifyAll();
        }
    }

    /**
     * Waits up to timeout ms (0 = no limit). A command still running then is killed and its exit
     * code stays -1.
     */
    public void waitForFinish(int timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (this) {
            while (!finished) {
                long left = end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) {
                    break;
                }
                wait(timeout > 0 ? left : 0);
            }
        }
        if (!finished) {
            process.destroy();
            finish(-1);
        }
    }

    /** waitForFinish with no time limit. */
    public void waitForFinish() throws InterruptedException {
        waitForFinish(0);
    }

    /** Waits as waitForFinish(timeout) does, then returns the exit code. */
    public int exitCode(int timeout) throws InterruptedException {
        waitForFinish(timeout);
        synchronized (this) {
            return exitCode;
        }
    }
}
