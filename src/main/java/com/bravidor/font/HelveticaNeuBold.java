/*
 * Sets the bold sans-serif typeface after the XML attributes are applied, so it wins over any
 * layout typeface; only the XML constructor exists.
 */
package com.bravidor.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the bold weight of the system sans-serif font.
 */
public class HelveticaNeuBold extends TextView {

    public HelveticaNeuBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }
}
