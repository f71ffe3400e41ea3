/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2;

import com.dropbox.client2.c.m;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Dropbox API over a local folder standing in for the app's Dropbox folder: the system
 * property dropbox.app.folder, by default Dropbox/Apps/EaseBackup in the temporary folder. Paths
 * are "/"-rooted in it. Every call needs a linked session.
 */
public class DropboxAPI<S extends m> {

    /**
     * The signed-in account: plain sign-in makes it this machine's user.
     */
    public static class Account {
        public final long uid;
        public final String displayName;

        Account(long uid, String displayName) {
            this.uid = uid;
            this.displayName = displayName;
        }
    }

    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S a() {
        return session;
    }

    public Account b() throws com.dropbox.client2.a.a {
        linked();
        String name = System.getProperty("user.name");
        return new Account((name.hashCode() & 0x7fffffffL) + 1, name);
    }

    /**
     * Deletes a file or a folder with everything in it.
     */
    public void a(String path) throws com.dropbox.client2.a.a {
        File file = existing(path);
        deleteTree(file);
        if (file.exists()) {
            throw new com.dropbox.client2.a.c(new IOException("cannot delete " + path));
        }
    }

    public g a(String path, int fileLimit, String hash, boolean list, String rev) throws com.dropbox.client2.a.a {
        return entry(existing(path), list);
    }

    public f a(String path, String rev) throws com.dropbox.client2.a.a {
        File file = existing(path);
        try {
            return new f(file);
        } catch (FileNotFoundException e) {
            throw new com.dropbox.client2.a.h(404, "not a file");
        }
    }

    public j a(String path, InputStream in, long length, k listener) throws com.dropbox.client2.a.a {
        linked();
        return new j(file(path), in, length, listener, true);
    }

    public j a(String path, InputStream in, long length, String parentRev, k listener) throws com.dropbox.client2.a.a {
        linked();
        return new j(file(path), in, length, listener, false);
    }

    private void linked() throws com.dropbox.client2.a.j {
        if (session.e() == null) {
            throw new com.dropbox.client2.a.j();
        }
    }

    private static File root() {
        String folder = System.getProperty("dropbox.app.folder");
        return folder != null ? new File(folder) : new File(System.getProperty("java.io.tmpdir"), "Dropbox/Apps/EaseBackup");
    }

    private File existing(String path) throws com.dropbox.client2.a.a {
        linked();
        File file = file(path);
        if (!file.exists()) {
            throw new com.dropbox.client2.a.h(404, "not found");
        }
        return file;
    }

    private static File file(String path) throws com.dropbox.client2.a.a {
        File root = root();
        root.mkdirs();
        File file = new File(root, path);
        try {
            String base = root.getCanonicalPath();
            String name = file.getCanonicalPath();
            if (!name.equals(base) && !name.startsWith(base + File.separator)) {
                throw new com.dropbox.client2.a.h(400, "bad path");
            }
        } catch (IOException e) {
            throw new com.dropbox.client2.a.c(e);
        }
        return file;
    }

    static g entry(File file, boolean list) throws com.dropbox.client2.a.a {
        List<g> contents = null;
        if (list && file.isDirectory()) {
            contents = new ArrayList<g>();
            for (File child : file.listFiles()) {
                contents.add(entry(child, false));
            }
        }
        String path;
        try {
            path = file.getCanonicalPath().substring(root().getCanonicalPath().length());
        } catch (IOException e) {
            throw new com.dropbox.client2.a.c(e);
        }
        return new g(file.isDirectory(), path.length() == 0 ? "/" : path, Long.toHexString(file.lastModified()), contents);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    static void copy(InputStream in, OutputStream out, long total, k listener) throws com.dropbox.client2.a.f {
        byte[] buffer = new byte[8192];
        long done = 0;
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (listener != null && total > 0) {
                    listener.a(done, total);
                }
            }
        } catch (IOException e) {
            throw new com.dropbox.client2.a.f(e);
        }
    }
}
