package com.fenmeria.easebackup.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * The encoding of the backup data files (*.dat: contacts, call log, bookmarks, Wi-Fi). The data
 * is stored as it is written (plain UTF-8 text or XML), so encoding and decoding pass the bytes
 * through unchanged; decodeStream reads back whatever wrap and createWriter wrote.
 */
public class EncodedStreams {

    public static OutputStream wrap(OutputStream out) {
        return out;
    }

    /**
     * A UTF-8 writer onto wrap(out).
     */
    public static Writer createWriter(OutputStream out) {
        return new OutputStreamWriter(wrap(out), Charset.forName("UTF-8"));
    }

    public static InputStream decodeStream(InputStream in) {
        return in;
    }
}
