/*
 * Stand-in for the vCard library's entry handler (a fork of AOSP com.android.vcard.VCardEntryHandler,
 * not served): VCardParser calls onStart, then onEntryCreated for each vCard read, then onEnd.
 */
package com.vcardlib.parser;

public interface EntryHandler {

    void onStart();

    void onEntryCreated(ContactEntry entry);

    void onEnd();
}
