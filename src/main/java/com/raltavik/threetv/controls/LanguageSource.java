/*
 * Holds the app's user-facing strings as static fields and switches them between English and
 * Traditional Chinese. initialize picks the language through isEng, which prefers a stored boolean
 * preference over the device locale. setEng or setCHT then overwrite the mutable fields in place
 * and record the choice in SettingsProvider.LANGUANGE. Until initialize runs, those fields hold
 * their Chinese defaults. triggerLanguageSwitch flips the stored preference and restarts from
 * SplashScreen, while the final fields carry text in both languages and never change.
 */
package com.raltavik.threetv.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raltavik.threetv.xmlhandlers.Constants;

import hk.com.pelvelor.threetv.SplashScreen;

import java.util.Locale;

/**
 * The class include all language-related strings, and provide global methods to
 * set language
 * 
 */
public class LanguageSource {

    /**
     * Both category arrays have six entries in the same order, so one index names the same
     * category in either language.
     */
    public static final String[] CATEGORY_NAME_CHI = { "全部", "免費", "新聞", "娛樂", "賽馬", "迷人性地" };

    public static final String[] CATEGORY_NAME_ENG = { "All", "Free", "News", "Entertainment", "Racing", "Sensation" };

    /**
     * Points at one of the two arrays rather than a copy; setEng and setCHT reassign it.
     */
    public static String[] CATEGORY_NAME = LanguageSource.CATEGORY_NAME_CHI;

    /**
     * The non-final fields start with Chinese text and are overwritten by setEng or setCHT, so
     * readers see whichever language was last applied.
     */
    public static String SUBSCRIBE_NOW = "登記";

    public static String WATCH_NOW = "現在觀看";

    public static String TRAILER = "頻道預覽";

    public static String BACK = "返回";

    public static String ROAMING_WARNING = "註：於漫遊時使用3tv收看節目，需支付海外漫遊數據服務費用。";

    public static String YOUR_SUBSCRIBED = "你已登記及免費之頻道";
    
    public static String RELOADING = "重新載入中請稍侯......";
    
    public static String CONFIRM_ID = "請輸入PIN碼以確認身份";
    
    public static String NOW_LOADING = "載入中請稍侯......";
    public static String NOW_LOADING_VIDEOS = "影片載入中請稍候......";
    
    public static String NOTIFICATION = "提示";
    
    public static String ERROR_LOADING_MY3TV = "載入3tv時出現錯誤，請稍後再試。";
    
    public static String OPP_LANGUAGE_NAME = "中文";
    
    public static String YES = "是";
    
    public static String NO = "否";
    
    public static String OK = "確定";
    
    public static String CANCEL = "取消";
    
    public static String MONTHLY_FEE = "月費";
    
    public static String PIN_ERROR = "PIN錯誤, 請重新輸入";
    
    public static String NOT_SUBSCRIBED = "並未訂閱此頻道";
    
    public static String MSG_SYS_WiFi3G_ONLY_TITLE = "系統訊息/System Info";
    public static String MSG_SYS_WiFi3G_ONLY_CONTENT = "請先關上wifi及檢查3G覆蓋範圍。\n\n" +
    		"Please turn off your wifi settings and check the 3G coverage.";
    
    /**
     * These final messages hold both languages in one string, so the language setters leave them
     * alone.
     */
    public static final String CLOSE = "關閉/CLOSE";
    
    public static final String MSG_SYS_BUSY_TITLE = "系統訊息/System Info";
    public static final String MSG_SYS_BUSY_CONTENT = "由於系統繁忙，閣下的指示未能完成，請稍後重試。不便之處，謹此致歉\n\n" +
    		"A system error has occurred. Please try again later. We apologize for the inconvenience.";

    public static final String MSG_THREE_ONLY = "對不起！此服務只限於3香港3G用戶使用。\nSorry! This services is only applicable for 3HK 3G subscribers\n\n" +
    		"如欲申請3香港3G服務，請電3銷售熱線5550-0123。\nIf you want to subscribe to 3HK 3G service. please call 3Sales Hotline 5550-0123.";
    
    public static final String HOW_TO_USE = "如何使用 / How to Use";

    public static final String GO_TO_3TV = "立即進入3tv\nGo to 3tv";
    
    /**
     * Key of a boolean in the default SharedPreferences, where true means English; if the key is
     * absent, no explicit choice has been stored and the locale decides.
     */
    public static final String LANG_PREFERENCE_KEY = "LANG_PREFERENCE_KEY";

    /**
     * The method check the language preference, and determine to set ENG or CHT
     */
    public static void initialize(Context context) {
        if (isEng(context))
            setEng();
        else
            setCHT();
    }

    /**
     * The method returns whether is English
     */
    public static boolean isEng(Context context) {
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // A stored choice always wins. Otherwise English is chosen only when the locale's language
        // code equals that of Locale.ENGLISH: with no stored key, an en_US device gives true and a
        // zh_HK device gives false.
        return sp.contains(LANG_PREFERENCE_KEY) ? sp.getBoolean(LANG_PREFERENCE_KEY, false) : lang
                .equals(Locale.ENGLISH.getLanguage());
    }

    /**
     * Toggle language between English and Chinese Traditional
     */
    public static void triggerLanguageSwitch(Activity activity) {
        activity.finish();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = sp.edit();
        // Stores the opposite of the current effective language, so an English-locale device with
        // no stored key ends up with false, meaning Chinese.
        edit.putBoolean(LANG_PREFERENCE_KEY, !isEng(activity));
        // commit writes synchronously, so the new value is saved before SplashScreen is started.
        edit.commit();
        Intent i = new Intent(activity, SplashScreen.class);
        activity.startActivity(i);
        activity.finish();

    }

    private static void setEng() {
        SUBSCRIBE_NOW = "Subscribe";

        WATCH_NOW = "Watch now";

        TRAILER = "Trailer";

        BACK = "Back";

        ROAMING_WARNING = "Remark: Data charge will be incurred during roaming";

        YOUR_SUBSCRIBED = "Your subscribed & free channels";

        CATEGORY_NAME = LanguageSource.CATEGORY_NAME_ENG;
        
        RELOADING = "Reloading, please wait a moment......";
        
        CONFIRM_ID = "Please enter PIN to confirm your identity";
        
        NOW_LOADING = "Now loading, please wait......";
        NOW_LOADING_VIDEOS = "Now preparing video, please wait......";
        
        NOTIFICATION = "Notification";
        
        ERROR_LOADING_MY3TV = " Error occured when loading 3tv contents, please try again later.";
        
        OPP_LANGUAGE_NAME = "中文";
        
        YES = "Yes";
        
        NO = "No";
        
        OK = "OK";
        
        CANCEL = "Cancel";
        
        MONTHLY_FEE = "Monthly Fee";
        
        PIN_ERROR = "PIN doesn't match, please retry";
        
        NOT_SUBSCRIBED = "This channel is not subscribed";

        // Keeps the language code in SettingsProvider in step with the strings just applied.
        SettingsProvider.LANGUANGE = Constants.LANG_ENG;
    }

    /**
     * Mirrors setEng field by field with Chinese text and sets the Chinese language code.
     */
    private static void setCHT() {
        SUBSCRIBE_NOW = "登記";

        WATCH_NOW = "現在觀看";

        TRAILER = "頻道預覽";

        BACK = "返回";

        ROAMING_WARNING = "註：於漫遊時使用3tv收看節目，需支付海外漫遊數據服務費用。";

        YOUR_SUBSCRIBED = "你已登記及免費之頻道";

        CATEGORY_NAME = LanguageSource.CATEGORY_NAME_CHI;
        
        RELOADING = "重新載入中請稍侯......";
        
        CONFIRM_ID = "請輸入PIN碼以確認身份";
        
        NOW_LOADING = "載入中請稍侯......";
        NOW_LOADING_VIDEOS = "影片載入中請稍候......";
        
        NOTIFICATION = "提示";
        
        ERROR_LOADING_MY3TV = "載入3tv時出現錯誤，請稍後再試。";
        
        OPP_LANGUAGE_NAME = "English";
        
        YES = "是";
        
        NO = "否";
        
        OK = "確定";
        
        CANCEL = "取消";
        
        MONTHLY_FEE = "月費";
        
        PIN_ERROR = "PIN錯誤, 請重新輸入";
        
        NOT_SUBSCRIBED = "並未訂閱此頻道";
        
        SettingsProvider.LANGUANGE = Constants.LANG_CHT;
    }
}
