/*
 * Stand-in for RootTools 2.x's execution.CommandCapture: a Command whose toString() is the captured
 * output, one line each.
 */
package com.stericson.RootTools.execution;

public class CommandCapture extends Command {
    private final StringBuilder sb = new StringBuilder();

    public CommandCapture(int id, String... command) {
        super(id, command);
    }

    @Override
    public void output(int id, String line) {
        synchronized (sb) {
            sb.append(line).append('\n');
        }
    }

    @Override
    public String toString() {
        synchronized (sb) {
            return sb.toString();
        }
    }
}
