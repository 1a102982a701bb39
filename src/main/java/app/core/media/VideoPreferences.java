package app.core.media;

import android.content.Context;

import com.obravel.sounds.NeededBeginningsDictionarycom;

/**
 * The video settings a stream lookup passes on: whether the better quality may be picked on
 * Wi-Fi and on mobile data (the two settings checkboxes the link lookup reads as well).
 */
public class VideoPreferences {

    public static boolean isHdVideoOnWifi(Context context) {
        return NeededBeginningsDictionarycom.isHdOnWifiEnabled(context);
    }

    public static boolean isHdVideoOnMobileData(Context context) {
        return NeededBeginningsDictionarycom.isHdOnMobileEnabled(context);
    }
}
