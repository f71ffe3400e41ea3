/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file being uploaded. b() sends it, a() from another thread breaks it off. The bytes go to a
 * part file first, so a broken upload leaves the stored file as it was.
 */
public class j {
    private final File target;
    private final InputStream in;
    private final long length;
    private final k listener;
    private final boolean overwrite;

    j(File target, InputStream in, long length, k listener, boolean overwrite) {
        this.target = target;
        this.in = in;
        this.length = length;
        this.listener = listener;
        this.overwrite = overwrite;
    }

    public g b() throws com.dropbox.client2.a.a {
        if (!overwrite && target.exists()) {
            throw new com.dropbox.client2.a.h(409, "conflict");
        }
        target.getParentFile().mkdirs();
        File part = new File(target.getParentFile(), "." + target.getName() + ".part");
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                DropboxAPI.copy(in, out, length, listener);
            } finally {
                out.close();
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot replace " + target);
            }
        } catch (IOException e) {
            throw new com.dropbox.client2.a.c(e);
        } finally {
            part.delete();
        }
        return DropboxAPI.entry(target, false);
    }

    public void a() {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
