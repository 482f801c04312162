/*
 * A one-field holder; getData is null until setData runs or the field is filled.
 */
package com.bravidor.model;

/**
 * The login reply: its "data" object is the user.
 */
public class LoginModel {

    private UserModel data;

    public UserModel getData() {
        return data;
    }

    public void setData(UserModel data) {
        this.data = data;
    }
}
