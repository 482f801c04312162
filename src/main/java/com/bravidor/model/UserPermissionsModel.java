/*
 * A plain data holder for eight per-field sharing flags of a user profile, filled and read only
 * through its getters and setters, with no logic or checks between them. Each getter and setter
 * pair reads or writes exactly one field, so the object carries whatever text it was given.
 */
package com.bravidor.model;

/**
 * Which profile fields the user shares, each "true" or "false" as the server sends them.
 */
public class UserPermissionsModel {

    /**
     * The flags stay strings rather than booleans, so callers compare text such as "true". A field
     * that was never set reads as null, which is neither "true" nor "false".
     */
    private String company_name;
    private String contact_no;
    private String country;
    private String dob;
    private String email;
    private String name;
    private String occ_address;
    private String position;

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public String getContact_no() {
        return contact_no;
    }

    public void setContact_no(String contact_no) {
        this.contact_no = contact_no;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOcc_address() {
        return occ_address;
    }

    public void setOcc_address(String occ_address) {
        this.occ_address = occ_address;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
