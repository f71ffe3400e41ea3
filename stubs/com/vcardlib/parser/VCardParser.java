/*
 * Stand-in for the vCard library's parser (a fork of AOSP com.android.vcard.VCardParser, not
 * served): reads the vCards of a UTF-8 stream one by one with ez-vcard and hands each, as a
 * ContactEntry, to an EntryHandler.
 */
package com.vcardlib.parser;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class VCardParser {

    private volatile boolean cancelled;

    /**
     * Calls handler.onStart(), onEntryCreated for each vCard until the stream ends or cancel() is
     * called, then onEnd(). The stream is not closed.
     */
    public void parse(InputStream in, EntryHandler handler) throws IOException {
        VCardReader reader = new VCardReader(new InputStreamReader(in, "UTF-8"));
        handler.onStart();
        VCard vcard;
        while (!cancelled && (vcard = reader.readNext()) != null) {
            handler.onEntryCreated(new ContactEntry(vcard));
        }
        handler.onEnd();
    }

    /** Stops parse() after the entry being handled. */
    public void cancel() {
        cancelled = true;
    }
}
