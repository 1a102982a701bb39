package app.connect.probe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloads database. Table "entries" keeps one row per video id with its title and its two
 * local files ("primary" = audio, "secondary" = video, each a path or a content URI). Table
 * "history" keeps one row per id and kind (1 primary, 0 secondary) for a download that did not
 * finish, so the next attempt can resume it.
 */
public class DownloadDatabase extends SQLiteOpenHelper {

    private static final String ENTRIES = "entries";
    private static final String HISTORY = "history";
    private static final String KEY = "key";
    private static final String LABEL = "label";
    private static final String PRIMARY = "primary_path";
    private static final String SECONDARY = "secondary_path";
    private static final String WHERE_KEY = KEY + "=?";
    /**
     * kind is bound as text "1" or "0". The column's INTEGER affinity lets it compare equal to the
     * stored integer.
     */
    private static final String WHERE_HISTORY = "id=? AND kind=?";

    /**
     * A single helper for the app, built on the application context so that no activity is held.
     */
    private static DownloadDatabase instance;

    private DownloadDatabase(Context context) {
        // Version 1. onUpgrade does nothing, so raising the version would keep the old tables as
        // they are.
        super(context, "downloads.db", null, 1);
    }

    public static synchronized DownloadDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, so an entry has at most one row per id.
        db.execSQL("CREATE TABLE " + ENTRIES + " (" + KEY + " TEXT PRIMARY KEY, " + LABEL + " TEXT, "
                + PRIMARY + " TEXT, " + SECONDARY + " TEXT)");
        // The key (id, kind) makes the CONFLICT_REPLACE insert in saveHistoryEntry overwrite the
        // earlier row of the same id and kind.
        db.execSQL("CREATE TABLE " + HISTORY + " (id TEXT, kind INTEGER, path TEXT, title TEXT, file_size INTEGER,"
                + " downloaded INTEGER, url TEXT, artwork TEXT, PRIMARY KEY (id, kind))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Entries with an audio file, as downloads-list rows. */
    public ArrayList<DownloadItem> getOriginItems() {
        return getItems(PRIMARY, false);
    }

    /** Entries with a video file, as downloads-list rows. */
    public ArrayList<DownloadItem> getSecondaryItems() {
        return getItems(SECONDARY, true);
    }

    private ArrayList<DownloadItem> getItems(String column, boolean secondary) {
        ArrayList<DownloadItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(ENTRIES, new String[]{KEY, LABEL, column},
                column + " IS NOT NULL AND " + column + "!=''", null, null, null, "rowid DESC")) {
            while (c.moveToNext()) {
                DownloadItem item = new DownloadItem(c.getString(0));
                item.title = c.getString(1);
                if (secondary) item.secondaryUrl = c.getString(2);
                else item.originUrl = c.getString(2);
                item.secondary = secondary;
                // Rows listed here are finished files, so they show as complete.
                item.progress = 100;
                items.add(item);
            }
        }
        return items;
    }

    /** Forgets the audio file of the entry; returns whether a row changed. */
    public boolean deleteOrigin(String key) {
        return clearPath(key, PRIMARY);
    }

    /** Forgets the video file of the entry; returns whether a row changed. */
    public boolean deleteSecondary(String key) {
        return clearPath(key, SECONDARY);
    }

    /** Clears one path; a row left with neither path is deleted. */
    private synchronized boolean clearPath(String key, String column) {
        // Synchronized on this helper, the same lock as save, so the update and the delete are not
        // split by a save.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.putNull(column);
        // True whenever the key has a row, even if that path was already empty.
        boolean changed = db.update(ENTRIES, values, WHERE_KEY, new String[]{key}) > 0;
        // Deletes only when both paths are null or empty after the update.
        db.delete(ENTRIES, WHERE_KEY + " AND IFNULL(" + PRIMARY + ",'')='' AND IFNULL(" + SECONDARY + ",'')=''",
                new String[]{key});
        return changed;
    }

    /** Stores the item's title and whichever of its two files it has. */
    public void saveItem(DownloadItem item) {
        save(item.id, item.title, item.originUrl, item.secondaryUrl);
    }

    public void savePrimaryPath(String key, String path, String label) {
        save(key, label, path, null);
    }

    public void saveSecondaryPath(String key, String path, String label) {
        save(key, label, null, path);
    }

    /** Inserts or updates an entry; a null path keeps the stored one. */
    private synchronized void save(String key, String label, String primary, String secondary) {
        ContentValues values = new ContentValues();
        // The label is always written, so a null label clears the stored title.
        values.put(LABEL, label);
        if (primary != null) values.put(PRIMARY, primary);
        if (secondary != null) values.put(SECONDARY, secondary);
        SQLiteDatabase db = getWritableDatabase();
        // Update first, and insert only when no row has the key.
        if (db.update(ENTRIES, values, WHERE_KEY, new String[]{key}) == 0) {
            values.put(KEY, key);
            db.insert(ENTRIES, null, values);
        }
    }

    /** Sets the file of the kind the item was copied to the media store for (its secondaryInMediaStore). */
    public void updatePath(DownloadItem item, String uri) {
        ContentValues values = new ContentValues();
        // Only updates; no row is made when the key has none.
        values.put(item.secondaryInMediaStore ? SECONDARY : PRIMARY, uri);
        getWritableDatabase().update(ENTRIES, values, WHERE_KEY, new String[]{item.id});
    }

    /** {has an audio file, has a video file} of the entry. */
    public boolean[] hasPaths(String key) {
        String[] paths = getPaths(key);
        // An empty path counts as no file, as in getItems.
        return new boolean[]{paths[0] != null && !paths[0].isEmpty(), paths[1] != null && !paths[1].isEmpty()};
    }

    /** {audio file, video file} of the entry; null where there is none. */
    public String[] getPaths(String key) {
        try (Cursor c = getReadableDatabase().query(ENTRIES, new String[]{PRIMARY, SECONDARY}, WHERE_KEY,
                new String[]{key}, null, null, null)) {
            // With no row, both entries are null.
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : new String[2];
        }
    }

    /** Every entry with its title and both files (for the backup). */
    public List<DownloadItem> getAllEntries() {
        List<DownloadItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(ENTRIES, new String[]{KEY, LABEL, PRIMARY, SECONDARY},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                DownloadItem item = new DownloadItem(c.getString(0));
                item.title = c.getString(1);
                item.originUrl = c.getString(2);
                item.secondaryUrl = c.getString(3);
                items.add(item);
            }
        }
        return items;
    }

    public void clearEntries() {
        // The history table is left untouched.
        getWritableDatabase().delete(ENTRIES, null, null);
    }

    /** Records an unfinished download of the given kind (1 primary, 0 secondary), replacing an earlier one. */
    public void saveHistoryEntry(String id, String path, String title, int kind, long fileSize, long downloadedBytes,
                                 String url, String artworkUrl) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("kind", kind);
        values.put("path", path);
        values.put("title", title);
        values.put("file_size", fileSize);
        values.put("downloaded", downloadedBytes);
        values.put("url", url);
        values.put("artwork", artworkUrl);
        // Replacing on the (id, kind) key keeps at most one unfinished record per id and kind.
        getWritableDatabase().insertWithOnConflict(HISTORY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The unfinished download of the id and kind: its link in resolvedUrl and its file in originUrl or secondaryUrl; null if none. */
    public DownloadItem findHistoryEntry(String id, boolean primary) {
        try (Cursor c = getReadableDatabase().query(HISTORY,
                new String[]{"path", "title", "file_size", "downloaded", "url", "artwork"}, WHERE_HISTORY,
                new String[]{id, primary ? "1" : "0"}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            DownloadItem item = new DownloadItem(id);
            // Primary rows fill originUrl and secondary rows fill secondaryUrl; the other stays
            // null.
            if (primary) item.originUrl = c.getString(0);
            else item.secondaryUrl = c.getString(0);
            item.secondary = !primary;
            item.title = c.getString(1);
            item.fileSize = c.getLong(2);
            item.downloadedBytes = c.getLong(3);
            item.resolvedUrl = c.getString(4);
            item.artworkUrl = c.getString(5);
            return item;
        }
    }

    /** Deletes the history row of the item's id and kind (its secondary flag). */
    public void deleteHistoryEntry(DownloadItem item) {
        // secondary true maps to kind 0 and false to kind 1, the reverse of the primary flag in
        // findHistoryEntry.
        getWritableDatabase().delete(HISTORY, WHERE_HISTORY, new String[]{item.id, item.secondary ? "0" : "1"});
    }
}
