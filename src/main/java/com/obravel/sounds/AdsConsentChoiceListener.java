/*
 * Applies a pick from the two-item ads consent dialog: index 0 maps to PERSONALIZED and 1 to
 * NON_PERSONALIZED. For either one, m(...) on the ConsentInformation chain is called only when b()
 * does not already equal that status.
 */
package com.obravel.sounds;

import android.content.DialogInterface;
import android.preference.Preference;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/** Used to react on chosen ads pref. */
public class AdsConsentChoiceListener implements DialogInterface.OnClickListener {

    public final AdsConsentClickListener clickListener;

    public AdsConsentChoiceListener(AdsConsentClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        switch (which) {
            case 0: // personal ads
                if (!ConsentInformation.e(clickListener.activity).b().equals(ConsentStatus.PERSONALIZED)) {
                    ConsentInformation.e(clickListener.activity).m(ConsentStatus.PERSONALIZED);
                }
                break;
            case 1: // nonpersonal ads
                if (!ConsentInformation.e(clickListener.activity).b().equals(ConsentStatus.NON_PERSONALIZED)) {
                    ConsentInformation.e(clickListener.activity).m(ConsentStatus.NON_PERSONALIZED);
                }
                break;
        }
        // Runs for every index, including any outside 0 and 1, so the ads preference summary
        // follows b() as read after any m call.
        clickListener.preference.setSummary(NeededBeginningsDictionarycom.getConsentLabel(clickListener.activity, ConsentInformation.e(clickListener.activity)
                .b().equals(ConsentStatus.PERSONALIZED)));
    }
}
