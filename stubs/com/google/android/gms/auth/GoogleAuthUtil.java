/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth-base, served only as an AAR).
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.UUID;

/**
 * Plain sign-in: a Google account on the device gets a new access token, with no consent screen
 * and no Play services. Any other name fails.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return UUID.randomUUID().toString();
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    /**
     * Tokens are not cached here, so there is nothing to clear.
     */
    public static void clearToken(Context context, String token) {
    }
}
