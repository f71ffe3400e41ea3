package com.fenmeria.easebackup.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives of folders. An archive holds the folder itself: every entry name starts with the
 * folder's name, so copyInto recreates the folder under the destination.
 */
public class FileUtils {

    /**
     * Zips dir, with its name as the top folder of the archive, into zipFile. False on an I/O
     * error; the caller deletes a partial file.
     */
    public static boolean zipDirectory(File dir, File zipFile) {
        try {
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            try {
                addToZip(out, dir, dir.getName());
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void addToZip(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(out, child, name + "/" + child.getName());
                }
            }
        } else {
            out.putNextEntry(new ZipEntry(name));
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }

    /**
     * Extracts a zip made by zipDirectory into dir and returns the extracted top folder
     * (dir/&lt;name of the zipped folder&gt;), or null on an I/O error or an empty archive.
     */
    public static File copyInto(File zipFile, File dir) {
        File top = null;
        try {
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            try {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    String name = entry.getName();
                    if (top == null) {
                        int slash = name.indexOf('/');
                        top = new File(dir, slash > 0 ? name.substring(0, slash) : name);
                    }
                    File target = new File(dir, name);
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        target.getParentFile().mkdirs();
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                        try {
                            copy(in, out);
                        } finally {
                            out.close();
                        }
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return top;
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }
}
