/*
 * Has no setter, so data stays null unless it is filled directly.
 */
package com.bravidor.model;

/**
 * The registration reply: its "data" object is the new user.
 */
public class RegistrationModel {

    private UserModel data;

    public UserModel getData() {
        return data;
    }
}
