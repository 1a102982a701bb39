package app.core.media;

import android.content.Context;

import app.connect.probe.StringResources;

/**
 * Older name of {@link StringResources#getString}, kept for the playback service.
 */
public class ResourceStrings {

    public static String get(Context ctx, int id) {
        return StringResources.getString(ctx, id);
    }
}
