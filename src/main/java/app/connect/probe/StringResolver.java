package app.connect.probe;

import android.content.Context;

/**
 * Older name of {@link StringResources#getString}; every method passes the call on.
 */
public class StringResolver {

    public static String get(Context ctx, int id) {
        return StringResources.getString(ctx, id);
    }

    public static String getString(Context ctx, int id) {
        return StringResources.getString(ctx, id);
    }

    public static String resolve(Context ctx, int id) {
        return StringResources.getString(ctx, id);
    }
}
