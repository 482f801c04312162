/*
 * Holds the Activity passed to its constructor in a private field.
 */
package com.bravidor.common;

import android.app.Activity;

public class ActivityHolder {
    private Activity activity;
    public ActivityHolder(Activity activity){
        this.activity=activity;
    }
}
