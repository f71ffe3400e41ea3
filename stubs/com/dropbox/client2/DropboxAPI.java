/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served).
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
public class DropboxAPI<S extends Session> {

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

    /**
     * A metadata entry: isDir, path, rev (the revision), isDeleted, contents (a folder's entries,
     * null unless listed).
     */
    public static class Entry {
        public final boolean isDir;
        public final String path;
        public final String rev;
        public final boolean isDeleted;
        public final List<Entry> contents;

        Entry(boolean isDir, String path, String rev, List<Entry> contents) {
            this.isDir = isDir;
            this.path = path;
            this.rev = rev;
            this.isDeleted = false;
            this.contents = contents;
        }
    }

    /**
     * A file being downloaded. close() from another thread breaks off a running copy.
     */
    public static class DropboxInputStream {
        private final InputStream in;
        private final long length;

        DropboxInputStream(File file) throws FileNotFoundException {
            this.in = new FileInputStream(file);
            this.length = file.length();
        }

        public void copyStreamToOutput(OutputStream out, ProgressListener listener) throws DropboxException {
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

    /**
     * A file being uploaded. upload() sends it, abort() from another thread breaks it off. The
     * bytes go to a part file first, so a broken upload leaves the stored file as it was.
     */
    public static class UploadRequest {
        private final File target;
        private final InputStream in;
        private final long length;
        private final ProgressListener listener;
        private final boolean overwrite;

        UploadRequest(File target, InputStream in, long length, ProgressListener listener, boolean overwrite) {
            this.target = target;
            this.in = in;
            this.length = length;
            this.listener = listener;
            this.overwrite = overwrite;
        }

        public Entry upload() throws DropboxException {
            // With overwrite off, an existing file fails here with a 409 error. The real Dropbox
            // API instead stores such an upload under an automatically renamed name.
            if (!overwrite && target.exists()) {
                throw new DropboxServerException(409, "conflict");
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
                throw new DropboxIOException(e);
            } finally {
                part.delete();
            }
            return DropboxAPI.entry(target, false);
        }

        public void abort() {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    public Account accountInfo() throws DropboxException {
        linked();
        String name = System.getProperty("user.name");
        // The real API returns the Dropbox account, but here uid comes from the local user name's
        // hash. Masking the sign bit and adding one keeps it between 1 and 2^31, the same on every
        // call for one user.
        return new Account((name.hashCode() & 0x7fffffffL) + 1, name);
    }

    /**
     * Deletes a file or a folder with everything in it.
     */
    public void delete(String path) throws DropboxException {
        File file = existing(path);
        deleteTree(file);
        if (file.exists()) {
            throw new DropboxIOException(new IOException("cannot delete " + path));
        }
    }

    /**
     * This stub ignores fileLimit, hash and rev, so it always describes the current file or folder
     * with every child listed. The real API can cap the listing, answer an unchanged hash with a
     * 304 error and look up an older revision.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        return entry(existing(path), list);
    }

    /**
     * This stub ignores rev and always streams the file's current contents, unlike the real API,
     * which can serve an older revision.
     */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        File file = existing(path);
        try {
            return new DropboxInputStream(file);
        } catch (FileNotFoundException e) {
            throw new DropboxServerException(404, "not a file");
        }
    }

    public UploadRequest putFileOverwriteRequest(String path, InputStream in, long length, ProgressListener listener) throws DropboxException {
        linked();
        return new UploadRequest(file(path), in, length, listener, true);
    }

    public UploadRequest putFileRequest(String path, InputStream in, long length, String parentRev, ProgressListener listener) throws DropboxException {
        linked();
        return new UploadRequest(file(path), in, length, listener, false);
    }

    private void linked() throws DropboxUnlinkedException {
        if (session.getAccessTokenPair() == null) {
            throw new DropboxUnlinkedException();
        }
    }

    private static File root() {
        String folder = System.getProperty("dropbox.app.folder");
        return folder != null ? new File(folder) : new File(System.getProperty("java.io.tmpdir"), "Dropbox/Apps/EaseBackup");
    }

    private File existing(String path) throws DropboxException {
        linked();
        File file = file(path);
        if (!file.exists()) {
            throw new DropboxServerException(404, "not found");
        }
        return file;
    }

    private static File file(String path) throws DropboxException {
        File root = root();
        root.mkdirs();
        File file = new File(root, path);
        try {
            String base = root.getCanonicalPath();
            String name = file.getCanonicalPath();
            if (!name.equals(base) && !name.startsWith(base + File.separator)) {
                throw new DropboxServerException(400, "bad path");
            }
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
        return file;
    }

    static Entry entry(File file, boolean list) throws DropboxException {
        List<Entry> contents = null;
        if (list && file.isDirectory()) {
            contents = new ArrayList<Entry>();
            for (File child : file.listFiles()) {
                contents.add(entry(child, false));
            }
        }
        String path;
        try {
            path = file.getCanonicalPath().substring(root().getCanonicalPath().length());
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
        return new Entry(file.isDirectory(), path.length() == 0 ? "/" : path, Long.toHexString(file.lastModified()), contents);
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

    static void copy(InputStream in, OutputStream out, long total, ProgressListener listener) throws DropboxPartialFileException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (listener != null && total > 0) {
                    listener.onProgress(done, total);
                }
            }
        } catch (IOException e) {
            throw new DropboxPartialFileException(e);
        }
    }
}
