/*
 * Adapts a Box user to CloudAccount by copying its id and login once at construction; getId and
 * getName return those copies.
 */
package com.fenmeria.easebackup.cloud;

import com.box.boxjavalibv2.dao.BoxUser;

public class BoxAccount implements CloudAccount {
    private String userId;
    private String userLogin;

    public BoxAccount(BoxUser mBoxUser) {
        this.userId = mBoxUser.getId();
        this.userLogin = mBoxUser.getLogin();
    }

    @Override
    public Object getId() {
        return userId;
    }

    @Override
    public String getName() {
        return userLogin;
    }

}
