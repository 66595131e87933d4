/*
 * Sets text on a TextView from any thread by posting the update through the activity's
 * runOnUiThread; the Handler base's own message queue is not used by these methods. Exceptions
 * thrown by setText are printed and dropped.
 */
package com.raltavik.threetv.controls;

import android.app.Activity;
import android.os.Handler;
import android.widget.TextView;

/**
 * The class here allows to set a String message to a TextView instance on UI
 * thread
 */
public class TextViewHandler extends Handler {

    private final Activity activity;

    public TextViewHandler(Activity activity) {
        this.activity = activity;
    }

    public void sendMessage(final TextView txtView, final String text) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    txtView.setText(text);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * resid is a string resource id, resolved by TextView.setText.
     */
    public void sendMessage(final TextView txtView, final int resid) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    txtView.setText(resid);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
