/*
 * Serves search suggestions by merging the recent-query history kept by
 * SearchRecentSuggestionsProvider with extra rows. If the typed text is empty or matches a fixed
 * entry, query puts a preset list ahead of the history. Otherwise it fetches suggestions for the
 * text over HTTP and adds them after the history. loadCountryInfo computes country data once and
 * keeps it in static Constants fields, which isPreset also reads. Any exception falls back to a
 * plain history query.
 */
package com.obravel.sounds;

import android.app.SearchManager;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import java.net.URLEncoder;
import java.util.Locale;

import app.connect.probe.StringResources;
import app.connect.probe.Constants;
import app.connect.probe.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignalingProblemFlint extends SearchRecentSuggestionsProvider {

    public SignalingProblemFlint() {

        // The authority must match the provider's manifest entry, and DATABASE_MODE_QUERIES stores
        // only the query text for each saved entry.
        setupSuggestions("com.obravel.sounds.SignalingProblemFlint", DATABASE_MODE_QUERIES);
    }

    /** A query of the fixed list: the five presets and the country row. */
    public static boolean isPreset(Context context, String query) {
        // query must not be null. A countryTitle that is still null never matches, because
        // equals(null) is false.
        return query.equals(StringResources.getString(context, R.string.LandlineDrivingBeingCombines)) || query.equals(Constants.countryTitle) ||
                query.equals(StringResources.getString(context, R.string.CopiesSmartphonesTextPotsLinksedit)) || query.equals(StringResources.getString(context, R.string.BeingBeginningsAnimatedVibration)) ||
                query.equals(StringResources.getString(context, R.string.PhotographyIosApocalypse)) || query.equals(StringResources.getString(context, R.string.FirstGraphicsSunday));
    }

    /**
     * The lookup runs only while countryCode is null. A successful call is cached for the process,
     * and a rejected one is tried again on the next preset query.
     */
    public final void loadCountryInfo() {
        if (null != Constants.countryCode) {
            return;
        }

        Constants.countryCode = Locale.getDefault().getCountry();
        // A locale with no region gives an empty string, and a numeric region gives three digits
        // such as 419. Both reset countryCode, so nothing is cached.
        if (Constants.countryCode.length() != 2) {
            Constants.countryCode = null;

            return;
        }

        // Locale.ENGLISH makes the lowercasing ignore the device locale, so US becomes us
        // everywhere.
        Constants.countryCode = Constants.countryCode.toLowerCase(Locale.ENGLISH);

        Constants.countryTitle = Locale.getDefault().getDisplayCountry();
        // countryTitle is set here even if the lookup below fails.
        Constants.countryTitle = String.format(StringResources.getString(getContext(), R.string.EtymologyDataDeclineLead), Constants.countryTitle);

        try {
            // The resource holds a JSON object keyed by lowercase country code. A missing key
            // throws JSONException, which is printed and leaves countryQuery unchanged.
            Constants.countryQuery = new JSONObject(StringResources.getString(getContext(), R.string.PlayPopularizationExternal)).getString(Constants.countryCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // With suggestions turned off, the provider returns no cursor at all.
        if (!Constants.suggestionsEnabled) {
            return null;
        }

        String query = selectionArgs[0];

        Cursor history = null;
        try {
            history = super.query(uri, projection, selection, selectionArgs, sortOrder);
            if (history != null) {
                // Each branch builds its extra cursor with exactly the columns of history, in the same
                // order. MergeCursor takes its column names from the first cursor and reads the
                // others by index.
                if (history.getColumnCount() == 5) {
                    if (query == null || query.length() == 0 || isPreset(getContext(), query)) {

                        loadCountryInfo();

                        // Preset ids count up from 0: 0 to 5 with the country row, 0 to 4 without
                        // it.
                        int position = 0;

                        MatrixCursor presetRows = null;
                        presetRows = new MatrixCursor(new String[]{SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY, "_id"});
                        presetRows.addRow(new Object[]{null, null, StringResources.getString(getContext(), R.string.LandlineDrivingBeingCombines), StringResources.getString(getContext(), R.string.LandlineDrivingBeingCombines), position++});

                        // The country row needs both a title and a query mapping. A title without
                        // a mapping is left out here, yet isPreset still matches it.
                        if (Constants.countryTitle != null && Constants.countryQuery != null) {
                            presetRows.addRow(new Object[]{null, null, Constants.countryTitle, Constants.countryTitle, position++});
                        }

                        presetRows.addRow(new Object[]{null, null, StringResources.getString(getContext(), R.string.CopiesSmartphonesTextPotsLinksedit), StringResources.getString(getContext(), R.string.CopiesSmartphonesTextPotsLinksedit), position++});

                        presetRows.addRow(new Object[]{null, null, StringResources.getString(getContext(), R.string.BeingBeginningsAnimatedVibration), StringResources.getString(getContext(), R.string.BeingBeginningsAnimatedVibration), position++});

                        presetRows.addRow(new Object[]{null,null, StringResources.getString(getContext(), R.string.PhotographyIosApocalypse), StringResources.getString(getContext(), R.string.PhotographyIosApocalypse), position++});

                        presetRows.addRow(new Object[]{null,null, StringResources.getString(getContext(), R.string.FirstGraphicsSunday), StringResources.getString(getContext(), R.string.FirstGraphicsSunday), position++});

                        Cursor[] subCursors = {presetRows, history};

                        return new MergeCursor(subCursors);
                    }

                    String response = "";

                    int position = 0;
                    MatrixCursor remoteRows;
                    if (history.moveToFirst()) {
                        // Column 4 is _id in this five-column layout. Remote ids start one past
                        // the first history row's id, so a first id of 12 gives 13, 14 and so on;
                        // an empty history starts them at 1.
                        position = history.getInt(4) + 1;
                    } else {
                        position = 1;
                    }
                    remoteRows = new MatrixCursor(new String[]{SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY, "_id"});
                    // The query is URL-encoded with the charset named by a string resource, then
                    // appended to the base address.
                    response = HttpClient.fetchBody(StringResources.getString(getContext(), R.string.ReadUnderstandingHiptopLoadList) + URLEncoder.encode(query, StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.OnlineDealsSpecial)));

                    // The response must be a JSON array whose element 1 is an array of strings;
                    // for example ["abc", ["abc one", "abc two"]] adds two rows. Any other shape
                    // throws and reaches the catch below.
                    JSONArray array = new JSONArray(response);
                    array = (JSONArray) array.get(1);
                    for (int i = 0; i < array.length(); ++i) {
                        remoteRows.addRow(new Object[]{null, null, array.getString(i), array.getString(i), position + i});
                    }

                    // Here the history comes first and the remote rows after it, the reverse of
                    // the preset path.
                    Cursor[] subCursors = {history, remoteRows};
                    return new MergeCursor(subCursors);
                } else if (history.getColumnCount() == 4) {
                    // Same test as isPreset, for the four-column layout, which has no icon column.
                    if (query == null || query.length() == 0 ||
                            query.equals(StringResources.getString(getContext(), R.string.LandlineDrivingBeingCombines)) || query.equals(Constants.countryTitle) ||
                            query.equals(StringResources.getString(getContext(), R.string.CopiesSmartphonesTextPotsLinksedit)) || query.equals(StringResources.getString(getContext(), R.string.BeingBeginningsAnimatedVibration)) ||
                            query.equals(StringResources.getString(getContext(), R.string.PhotographyIosApocalypse)) || query.equals(StringResources.getString(getContext(), R.string.FirstGraphicsSunday))) {

                        loadCountryInfo();

                        int position = 0;

                        MatrixCursor presetRows = new MatrixCursor(new String[]{SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY, "_id"});
                        presetRows.addRow(new Object[]{null, StringResources.getString(getContext(), R.string.LandlineDrivingBeingCombines), StringResources.getString(getContext(), R.string.LandlineDrivingBeingCombines), position++});

                        if (Constants.countryTitle != null && Constants.countryQuery != null) {
                            presetRows.addRow(new Object[]{null, Constants.countryTitle, Constants.countryTitle, position++});
                        }

                        presetRows.addRow(new Object[]{null, StringResources.getString(getContext(), R.string.CopiesSmartphonesTextPotsLinksedit), StringResources.getString(getContext(), R.string.CopiesSmartphonesTextPotsLinksedit), position++});

                        presetRows.addRow(new Object[]{null, StringResources.getString(getContext(), R.string.BeingBeginningsAnimatedVibration), StringResources.getString(getContext(), R.string.BeingBeginningsAnimatedVibration), position++});

                        presetRows.addRow(new Object[]{null, StringResources.getString(getContext(), R.string.PhotographyIosApocalypse), StringResources.getString(getContext(), R.string.PhotographyIosApocalypse), position++});

                        presetRows.addRow(new Object[]{null, StringResources.getString(getContext(), R.string.FirstGraphicsSunday), StringResources.getString(getContext(), R.string.FirstGraphicsSunday), position++});

                        Cursor[] subCursors = {presetRows, history};

                        return new MergeCursor(subCursors);
                    }

                    String response = "";

                    int position = 0;
                    MatrixCursor remoteRows;
                    if (history.moveToFirst()) {
                        // Column 3 is _id in this layout; the id offset works as in the
                        // five-column branch.
                        position = history.getInt(3) + 1;
                    } else {
                        position = 1;
                    }
                    remoteRows = new MatrixCursor(new String[]{SearchManager.SUGGEST_COLUMN_FORMAT, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_QUERY, "_id"});
                    response = HttpClient.fetchBody(StringResources.getString(getContext(), R.string.ReadUnderstandingHiptopLoadList) + URLEncoder.encode(query, StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.OnlineDealsSpecial)));

                    JSONArray array = new JSONArray(response);
                    array = (JSONArray) array.get(1);
                    for (int i = 0; i < array.length(); ++i) {
                        remoteRows.addRow(new Object[]{null, array.getString(i), array.getString(i), position + i});
                    }

                    Cursor[] subCursors = {history, remoteRows};
                    return new MergeCursor(subCursors);
                }

                // Any other column count returns the history unchanged.
                return history;
            }
        } catch (Exception e) {
            // A network, parse or cast failure closes the history cursor, and the provider answers
            // with a fresh plain history query instead.
            e.printStackTrace();
            if (history != null) {
                history.close();
            }
        }

        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
