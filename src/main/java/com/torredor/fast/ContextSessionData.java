/*
 * Holds every user setting as plain fields, read once from a private SharedPreferences file in the
 * constructor and written back all at once by overwritePrefData. MainApplication stores one object
 * in the static instance at start. Screens change its fields and then call overwritePrefData.
 * MainService reads the fields each time it builds or refreshes the display. Nothing reaches the
 * file until overwritePrefData runs, so a second object built from the same context sees only
 * saved values.
 */
package com.torredor.fast;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * The user's settings, loaded from SharedPreferences by MainApplication and saved back by
 * overwritePrefData().
 */
public class ContextSessionData {

    /**
     * Saved by constant name, so renaming a constant makes an older saved value fail valueOf in
     * the constructor.
     */
    public enum ANIMATION_TYPE {
        TYPE_NO_ANIMATION, TYPE_FADE_OUT
    }

    public enum CLOCK_FORMAT {
        /**
         * text is the label shown to the user, while the constant's name is what gets saved.
         */
        TYPE_AM_PM("12 hours (AM/PM)"), TYPE_24H("24 hours");

        public final String text;

        CLOCK_FORMAT(String text) {
            this.text = text;
        }
    }

    /**
     * Display timeouts, parallel to TIMEOUT_SECS_ARR_TEXT. Position 0 keeps the display on until
     * it is tapped.
     */
    public static final int[] TIMEOUT_SECS_ARR = {0, 10, 30, 60, 300};
    /**
     * Same length and order as TIMEOUT_SECS_ARR, and timeOutIndex indexes both, so the default 2
     * means 30 seconds.
     */
    public static final String[] TIMEOUT_SECS_ARR_TEXT = {"Never", "10 seconds", "30 seconds", "1 minute", "5 minutes"};

    private static final String PREF_NAME = "context_session_data";

    /**
     * Set by MainApplication.onCreate, so getInstance returns null before that runs.
     */
    public static ContextSessionData instance;

    public static ContextSessionData getInstance() {
        return instance;
    }

    private final SharedPreferences preferences;

    private boolean enable;
    /**
     * Index into TIMEOUT_SECS_ARR, not a number of seconds.
     */
    public int timeOutIndex;
    public CLOCK_FORMAT clockFormat;
    public int clockColorCode;
    public int dividerColorCode;
    public int dateColorCode;
    public int textColorCode;
    public ANIMATION_TYPE animationType;
    public boolean proximityEnable;
    public boolean notificationEnable;
    public boolean showNotificationContent;
    /**
     * Percent from 0 to 100; MainService divides it by 100 for the window brightness, so 50 gives
     * 0.5.
     */
    public float brightnessPercent;
    public boolean showAdsSorryPopup;
    public boolean showRatePopup;

    public ContextSessionData(Context context) {
        // Each default below applies only to a key that was never saved.
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        enable = preferences.getBoolean("isEnable", false);
        timeOutIndex = preferences.getInt("timeOutIndex", 2);
        // Reads back the constant name that overwritePrefData wrote; valueOf throws
        // IllegalArgumentException for a name that matches no constant.
        clockFormat = CLOCK_FORMAT.valueOf(preferences.getString("clockFormat", CLOCK_FORMAT.TYPE_AM_PM.name()));
        clockColorCode = preferences.getInt("clockColorCode", Color.WHITE);
        dividerColorCode = preferences.getInt("dividerColorCode", Color.GRAY);
        dateColorCode = preferences.getInt("dateColorCode", Color.WHITE);
        textColorCode = preferences.getInt("textColorCode", Color.LTGRAY);
        animationType = ANIMATION_TYPE.valueOf(preferences.getString("animationType", ANIMATION_TYPE.TYPE_FADE_OUT.name()));
        proximityEnable = preferences.getBoolean("proximityEnable", false);
        notificationEnable = preferences.getBoolean("notificationEnable", true);
        showNotificationContent = preferences.getBoolean("showNotificationContent", true);
        brightnessPercent = preferences.getFloat("brightnessPercent", 50f);
        showAdsSorryPopup = preferences.getBoolean("showAdsSorryPopup", true);
        showRatePopup = preferences.getBoolean("showRatePopup", true);
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Writes every field in one edit. apply updates the in-memory preferences at once and writes
     * to disk in the background, so a new ContextSessionData built right after sees the new
     * values.
     */
    public void overwritePrefData() {
        preferences.edit()
                .putBoolean("isEnable", enable)
                .putInt("timeOutIndex", timeOutIndex)
                .putString("clockFormat", clockFormat.name())
                .putInt("clockColorCode", clockColorCode)
                .putInt("dividerColorCode", dividerColorCode)
                .putInt("dateColorCode", dateColorCode)
                .putInt("textColorCode", textColorCode)
                .putString("animationType", animationType.name())
                .putBoolean("proximityEnable", proximityEnable)
                .putBoolean("notificationEnable", notificationEnable)
                .putBoolean("showNotificationContent", showNotificationContent)
                .putFloat("brightnessPercent", brightnessPercent)
                .putBoolean("showAdsSorryPopup", showAdsSorryPopup)
                .putBoolean("showRatePopup", showRatePopup)
                .apply();
    }
}
