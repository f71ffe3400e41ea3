/*
 * Stand-in for RootTools 2.x's execution.CommandCapture (com.b.a.c.b): a Command whose toString()
 * is the captured output, one line each.
 */
package com.b.a.c;

public class b extends a {
    private final StringBuilder sb = new StringBuilder();

    public b(int id, String... command) {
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
