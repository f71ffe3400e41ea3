/*
 * Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served), under the obfuscated names the app calls.
 */
package com.dropbox.client2.c;

/**
 * The access type: the app sees only its own app folder.
 */
public enum n {
    APP_FOLDER
}
