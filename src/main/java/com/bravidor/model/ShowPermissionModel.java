/*
 * A mutable label and value pair for one row of the detail list; both are plain strings and null
 * until their setters run.
 */
package com.bravidor.model;

/**
 * One shared profile field as shown on the contact detail screen: its label and value.
 */
public class ShowPermissionModel {

    private String perName;
    private String perValue;

    public String getPerName() {
        return perName;
    }

    public void setPerName(String perName) {
        this.perName = perName;
    }

    public String getPerValue() {
        return perValue;
    }

    public void setPerValue(String perValue) {
        this.perValue = perValue;
    }
}
