// Stands in for the consent SDK's ConsentInformation (com.google.ads.consent): keeps the user's ads
// consent choice in the app's preferences; no consent server is asked.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

/** The consent status, stored per app; UNKNOWN until one is set. */
public class ConsentInformation {

    private static final String PREFS = "ads_consent", KEY = "consent_status";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** getInstance */
    public static ConsentInformation e(Context context) {
        // This stub makes a new object on each call, where the consent SDK's getInstance returns
        // one shared instance; both read the same preferences.
        return new ConsentInformation(context);
    }

    /** getConsentStatus */
    public ConsentStatus b() {
        return ConsentStatus.valueOf(prefs.getString(KEY, ConsentStatus.UNKNOWN.name()));
    }

    /** setConsentStatus */
    public void m(ConsentStatus status) {
        prefs.edit().putString(KEY, status.name()).apply();
    }
}
