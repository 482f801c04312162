/*
 * Holds one contact's fields with getters only. With no setters or constructor arguments, the
 * values can only be filled by code that writes fields directly, such as a JSON mapper matching
 * field names to keys, and for such a mapper renaming a field changes which key fills it.
 */
package com.bravidor.model;

import java.io.Serializable;

/**
 * One contact of the history list. Serializable so that it can travel in an intent.
 */
public class CommonHistoryModel implements Serializable {

    private String frd_id;
    private String fname;
    private String lname;
    private String email;
    private String profile_photo;
    private String contact_no;
    private String device_id;

    public String getFrd_id() {
        return frd_id;
    }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }

    public String getEmail() {
        return email;
    }

    public String getProfile_photo() {
        return profile_photo;
    }

    public String getContact_no() {
        return contact_no;
    }

    public String getDevice_id() {
        return device_id;
    }
}
