package com.fenmeria.easebackup.cloud;

import com.dropbox.client2.DropboxAPI;

/**
 * A Dropbox account: the id is the user's uid as a Long, the name its display name.
 */
public class DropboxAccountInfo implements CloudAccount {
    private long uid;
    private String name;

    public DropboxAccountInfo(long uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public DropboxAccountInfo(DropboxAPI.Account account) {
        this(account.uid, account.displayName);
    }

    @Override
    public Object getId() {
        return uid;
    }

    @Override
    public String getName() {
        return name;
    }
}
