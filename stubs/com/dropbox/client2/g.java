/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2;

import java.util.List;

/**
 * A metadata entry: d is a folder, g the path, i the revision, m deleted, n the folder's
 * entries (null unless listed).
 */
public class g {
    public final boolean d;
    public final String g;
    public final String i;
    public final boolean m;
    public final List<g> n;

    g(boolean isDir, String path, String rev, List<g> contents) {
        this.d = isDir;
        this.g = path;
        this.i = rev;
        this.m = false;
        this.n = contents;
    }
}
