// Stands in for the ad network the app shows its player ads with: an ad refresh is handed here and
// logged; no ad is requested or shown.
package standin.ads;

import android.util.Log;

/** The ads of the player screen. */
public final class AdStandIn {

    private AdStandIn() {}

    /** Refreshes the player ads (HomeActivity.refreshPlayerAds hands its flag on). */
    public static void refresh(boolean force) {
        Log.i("AdStandIn", "player ads refreshed" + (force ? " (forced)" : ""));
    }
}
