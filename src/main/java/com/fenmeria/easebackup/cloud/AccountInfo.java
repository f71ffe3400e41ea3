/*
 * Adapts an Android Account to CloudAccount, keeping its name and using the decimal string of the
 * name's hashCode as the id.
 */
package com.fenmeria.easebackup.cloud;

import android.accounts.Account;

public class AccountInfo
        implements CloudAccount {
    private String name;
    private String id;

    public AccountInfo(Account account) {
        this.name = account.name;
        this.id = Integer.toString(name.hashCode());
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
