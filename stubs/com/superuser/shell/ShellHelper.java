/*
 * Stand-in for the device's root shell helper (a library that is not served). Each command runs in this
 * machine's `sh`; the process that runs the app stands for the device, so its own user decides whether
 * the shell has root.
 */
package com.superuser.shell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;

public class ShellHelper {

    private ShellHelper() {
    }

    /**
     * Starts one command line in `sh`, output and errors in one stream. The shell's PATH starts with
     * the folder of the device commands this machine lacks (`pm`): the system property
     * easebackup.stubs.bin, or else `stubs/bin` under the working directory. The device's own
     * files (a path under /data/, quoted or not) are under the folder the system property
     * easebackup.device.root names, where it is set, and else under this machine's /.
     */
    public static Process start(String command) throws IOException {
        String deviceRoot = System.getProperty("easebackup.device.root");
        if (deviceRoot != null) {
            command = command.replaceAll("(?<![^\\s'\"])/data/", Matcher.quoteReplacement(deviceRoot + "/data/"));
        }
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true);
        String bin = System.getProperty("easebackup.stubs.bin", new File("stubs/bin").getAbsolutePath());
        String path = builder.environment().get("PATH");
        builder.environment().put("PATH", path == null ? bin : bin + File.pathSeparator + path);
        return builder.start();
    }

    /** Runs one command line in `sh`; returns its exit code, or -1 when it could not run. */
    public static int run(String command, StringBuilder output) {
        try {
            Process process = start(command);
            InputStream in = process.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            int exitCode = process.waitFor();
            if (output != null) {
                output.append(bytes.toString("UTF-8"));
            }
            return exitCode;
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** True when the shell runs as the super user (uid 0). */
    public static boolean isRootAvailable() {
        StringBuilder out = new StringBuilder();
        return run("id -u", out) == 0 && "0".equals(out.toString().trim());
    }

    public static boolean fileExists(String path, boolean asRoot) {
        return run("ls '" + path + "'", null) == 0;
    }

    public static boolean isProcessRunning(String processName) {
        return run("pgrep -f -x '" + processName + "'", null) == 0;
    }

    public static boolean killProcess(String processName) {
        return run("pkill -f -x '" + processName + "'", null) == 0 || !isProcessRunning(processName);
    }
}
