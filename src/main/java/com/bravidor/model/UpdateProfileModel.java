/*
 * With no setter, data is null until it is written directly, for instance by a mapper.
 */
package com.bravidor.model;

/**
 * A profile reply: its "data" object is the user with the permissions they share.
 */
public class UpdateProfileModel {

    private UserModel data;

    public UserModel getData() {
        return data;
    }
}
