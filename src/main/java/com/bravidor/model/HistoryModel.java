/*
 * Holds the reply's contact list; getData returns the stored list itself and is null until filled.
 */
package com.bravidor.model;

import java.util.ArrayList;

/**
 * The contact history reply: "data" lists the contacts.
 */
public class HistoryModel {

    private ArrayList<CommonHistoryModel> data;

    public ArrayList<CommonHistoryModel> getData() {
        return data;
    }
}
