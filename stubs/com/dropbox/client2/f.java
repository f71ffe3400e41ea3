/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file being downloaded. close() from another thread breaks off a running copy.
 */
public class f {
    private final InputStream in;
    private final long length;

    f(File file) throws FileNotFoundException {
        this.in = new FileInputStream(file);
        this.length = file.length();
    }

    public void a(OutputStream out, k listener) throws com.dropbox.client2.a.a {
        try {
            DropboxAPI.copy(in, out, length, listener);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public void close() throws IOException {
        in.close();
    }
}
