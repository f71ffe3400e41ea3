package com.fenmeria.easebackup.util;

/**
 * The exit code and captured output of a shell command.
 */
public class CommandResult {

    private final int exitCode;

    private final String output;

    public CommandResult(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOutput() {
        return output;
    }
}
