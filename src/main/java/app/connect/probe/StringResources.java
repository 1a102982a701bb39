package app.connect.probe;

import android.content.Context;

import com.obravel.sounds.NeededBeginningsDictionarycom;

/**
 * Looks up string resources. A null context falls back to the application context, so callers
 * holding a cleared weak reference still get the text.
 */
public class StringResources {

    public static String getString(Context ctx, int id) {
        // Only a null context is replaced; any other context is used as given, so its own
        // resources supply the text.
        if (ctx == null) ctx = NeededBeginningsDictionarycom.getAppContext();
        return ctx.getString(id);
    }
}
