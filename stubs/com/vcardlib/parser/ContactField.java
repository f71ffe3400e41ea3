/*
 * Stand-in for the vCard library's contact field (a fork of AOSP com.android.vcard, not served): one
 * row of ContactsContract.Data (its MIME type and column values) that a parsed vCard entry inserts.
 */
package com.vcardlib.parser;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ContactField {

    final String mimeType;

    final ContentValues values;

    private final boolean invalid;

    /** MIME type and the text columns, sorted: what equal entries must share. */
    final String key;

    ContactField(String mimeType, ContentValues values) {
        this.mimeType = mimeType;
        this.values = values;
        boolean blob = false;
        List<String> parts = new ArrayList<String>();
        for (Map.Entry<String, Object> e : values.valueSet()) {
            if (e.getValue() instanceof byte[]) {
                blob = true;
            } else if (e.getValue() != null) {
                parts.add(e.getKey() + "=" + e.getValue());
            }
        }
        Collections.sort(parts);
        invalid = blob;
        key = mimeType + parts;
    }

    /**
     * True for a field whose row holds binary data (an inline PHOTO). Such rows make large
     * batches, so callers flush contacts that have one sooner. It stays true after compact().
     */
    public boolean isInvalid() {
        return invalid;
    }

    /** Drops the binary data; the key and isInvalid() are kept. */
    void compact() {
        for (String column : new ArrayList<String>(values.keySet())) {
            if (values.get(column) instanceof byte[]) {
                values.remove(column);
            }
        }
    }
}
