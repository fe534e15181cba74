/*
 * Keeps the app's small persistent values in one private SharedPreferences file: an open counter
 * and a stored age in years. Creating an instance adds one to the counter, so each construction
 * counts as one app open. The age can be set outright, or filled in only when it is absent.
 */
package com.alnelix.classicalringtone;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    Context context;

    private final String prefsName = "com.alnelix.classicalringtone";
    private final String openCountKey = "app_open_count";
    private final String privacyDialogKey = "is_show_privacy_policy_dialog";
    private final String userYearOldKey = "userYearOld";
    private final String userReviewedKey = "user_reviewed_app";
    private SharedPreferences prefs;

    public AppPreferences(Context applicationContext) {
        this.context = applicationContext;
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Reads the old count before writing it back, so the first construction on a fresh install
        // stores 1. apply() writes the change asynchronously.
        editor.putInt(openCountKey, getOpenCount() + 1);
        editor.apply();
    }

    int getOpenCount() {
        return prefs.getInt(openCountKey, 0);
    }

    int getUserYearOld() {return prefs.getInt(userYearOldKey, 0);}

    void setUserYearOld(int yearOld){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(userYearOldKey, yearOld);
        editor.apply();
    }

    /**
     * Stores the given age only when none is stored yet.
     */
    void setDefaultYearOld(int yearOld) {
        if (!prefs.contains(userYearOldKey)) {
            setUserYearOld(yearOld);
        }
    }
}
