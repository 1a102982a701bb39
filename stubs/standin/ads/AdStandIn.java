// Stands in for the ad network the app shows its player ads with: an ad refresh is handed here and
// recorded; no ad is requested or shown.
package standin.ads;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The ads of the player screen. */
public final class AdStandIn {

    /** The refreshes asked for so far, oldest first: the flag each one was handed. */
    public static final List<Boolean> refreshes = new CopyOnWriteArrayList<>();

    private AdStandIn() {}

    /** Refreshes the player ads (HomeActivity.refreshPlayerAds hands its flag on). */
    public static void refresh(boolean force) {
        refreshes.add(force);
        Log.i("AdStandIn", "player ads refreshed" + (force ? " (forced)" : ""));
    }
}
