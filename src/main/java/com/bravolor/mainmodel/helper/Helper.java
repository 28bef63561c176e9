package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.util.TypedValue;

/**
 * Static helpers the screens and the data layer share.
 */
public final class Helper {

    private Helper() {
    }

    /** The theme's primary text colour. */
    public static int getTextColorPrimary(Context context) {
        return getColorFromAttr(context, android.R.attr.textColorPrimary);
    }

    /** Resolves a colour attribute of the context's theme. */
    public static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            return context.getResources().getColor(value.resourceId, context.getTheme());
        }
        return value.data;
    }
}
