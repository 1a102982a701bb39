/*
 * Opens a titled two-item dialog when the ads preference is clicked, and hands itself to
 * AdsConsentChoiceListener so the choice can reach the same activity and preference. The item
 * order (index 0, then 1) must match the cases in that listener. The dialog is skipped once the
 * activity is finishing, and the click returns false, so it is reported as not handled.
 */
package com.obravel.sounds;

import android.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import app.connect.probe.StringResources;

/** Used to react on ads pref click. */
public class AdsConsentClickListener implements Preference.OnPreferenceClickListener {

    public final Preference preference;
    public final HavingAdvertisingPots activity;

    public AdsConsentClickListener(HavingAdvertisingPots activity, Preference preference) {
        this.activity = activity;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringResources.getString(activity, R.string.CarrTruetonesButSipuraEdition));
        builder.setItems(new String[]{StringResources.getString(activity, R.string.DeclineMadeBigelow), StringResources.getString(activity, R.string.BecameJuneBefore)},
                new AdsConsentChoiceListener(AdsConsentClickListener.this));
        if (!activity.isFinishing()) {
            builder.show();
        }
        return false;
    }
}
