/*
 * Groups device and network checks and holds a few process-wide settings in static fields.
 * LANGUANGE is written by LanguageSource when a language is applied. SCREENSIZE stays null until
 * setScreenSize stores a size string chosen by width. Each network check catches every exception
 * and reports false, so callers cannot tell a failure from a negative answer.
 */
package com.raltavik.threetv.controls;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;

import com.raltavik.threetv.xmlhandlers.Constants;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SettingsProvider {

    public static String MODEL = Constants.HANDSET_MODEL_GALAXY_TAB;
    
    public static String LANGUANGE = Constants.LANG_CHT;

    public static String SCREENSIZE = null;

    /**
     * Milliseconds, as passed to setReadTimeout.
     */
    public static final int TIMEOUT = 10000; // 10 seconds
    
    /** 
     * The method checks whether the subscriber check service returns a non-empty response
     */
    public static boolean isTheeHKUser() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://m1.carrier.example/iphone_chk_msisdn?service=3TV");
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(TIMEOUT);
            char temp[] = new char[1024];

            StringBuilder contentBuilder = new StringBuilder();

            InputStreamReader isr = new InputStreamReader(conn.getInputStream(), "ascii");

            // Reads in chunks of up to 1024 chars until read returns -1 at end of stream.
            while ((isr.read(temp, 0, temp.length)) > 0) {
                contentBuilder.append(temp);
            }

            // Any body with non-whitespace content counts as a match; an empty body or a failed
            // request yields false.
            if (contentBuilder.toString().trim().length() > 0) {
                return true;
            }
            else
            {
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // Runs on every path, including both early returns and the exception case.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The method checks if any data connectivity available
     */
    public static boolean haveDataConnection(Context context) {
        try {
            ConnectivityManager conMan = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean ret = false;
            NetworkInfo[] networkInfos = conMan.getAllNetworkInfo();
            for (NetworkInfo networkInfo : networkInfos) {
                // OR-ing over all networks gives true if at least one is both available and
                // connected; an empty array leaves false.
                ret |= networkInfo.isAvailable() && networkInfo.isConnected();
            }
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * The method checks if it is purely 3G network
     */
    public static boolean isUsing3GandNotWiFi(Context context) {
        try {  
            boolean ret = false;         
            ConnectivityManager conMan = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
            // With no active network, ret stays false.
            if(activeNetwork != null)
            {
                // Only the active network counts: true when it is mobile, false when Wi-Fi or any
                // other type is active.
                ret = (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
            }
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Check if this is the first time launching app
     */
    public static boolean isFirstStart(Context context) {
        // Opening the marker succeeds only if an earlier call wrote it; a missing file throws and
        // leaves firstStart true.
        boolean firstStart = true;
        try {
            FileInputStream fis = context.openFileInput("first.bin");
            fis.close();
            firstStart = false;
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        // The marker is written on every call, so once a write succeeds, every later call, even in
        // the same launch, returns false.
        try {
            FileOutputStream fos = context.openFileOutput("first.bin", Context.MODE_PRIVATE);
            fos.write(255);
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return firstStart;
    }

    /**
     * Check if this is a tablet
     */
    public static boolean isTablet(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Both dimensions must be at least 500 pixels: 600x1024 counts as a tablet, 480x800 does
        // not.
        if (display.getHeight() >= 500 && display.getWidth() >= 500)
            return true;
        else
            return false;
    }

    /**
     * Get the current screen size
     */
    public static String setScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Buckets by width alone, e.g. width 320 gives "320x480" and width 500 gives "600x1024";
        // the result is also kept in SCREENSIZE.
        if (display.getWidth() <= 260) {
            SCREENSIZE = String.format("%dx%d", 240, 320);
        }
        else if (display.getWidth() <= 340) {
            SCREENSIZE = String.format("%dx%d", 320, 480);
        }
        else if (display.getWidth() <= 499) {
            SCREENSIZE = String.format("%dx%d", 480, 800);
        }
        else {
            SCREENSIZE = String.format("%dx%d", 600, 1024);
        }
        
        return SCREENSIZE;
    }
}
