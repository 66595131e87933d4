package com.raltavik.threetv.controls;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The class provides the common UI style which will not change during user
 * interaction
 */
public class UICommons {
    public static void setTitleSize(Activity activity) {

        // The title view may be missing or may not be a TextView. Only tablets get the 18sp size
        // and 5-pixel left padding.
        if (activity.findViewById(android.R.id.title) instanceof TextView) {
            if (SettingsProvider.isTablet(activity)) {
                TextView txtTitle = (TextView) activity.findViewById(android.R.id.title);
                txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                txtTitle.setPadding(5, 0, 0, 0);
            }
        }
    }
}
