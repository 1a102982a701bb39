/*
 * Robolectric tests for the search suggestion provider. Before each test, one history entry is
 * inserted, and then the suggestion URI is queried with an empty or a partial text. An empty text
 * must give the preset titles in a fixed order followed by the history entry. A text matching the
 * history must return that entry first, then further rows that start with the same text and whose
 * id is one higher.
 */
package com.obravel.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.connect.probe.OnlineTestSupport;

/** The search suggestions: presets above history, or history followed by remote suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SignalingProblemFlintTest {

    static final String AUTHORITY = "com.obravel.sounds.SignalingProblemFlint";
    Context ctx;
    SignalingProblemFlint provider;

    @Before
    public void setUp() throws Exception {
        // Online mode is switched on so that the provider may add remote suggestions for
        // remoteRowsAfterHistory.
        ctx = OnlineTestSupport.online(true);
        provider = Robolectric.setupContentProvider(SignalingProblemFlint.class, AUTHORITY);
        ContentValues history = new ContentValues();
        history.put("display1", "quiet storm");
        history.put("query", "quiet storm");
        history.put("date", 1L);
        provider.insert(Uri.parse("content://" + AUTHORITY + "/suggestions"), history);
    }

    Cursor query(String text) {
        // The typed text is passed as selection argument 0 for the " ?" placeholder, the way the
        // search framework passes it.
        return provider.query(Uri.parse("content://" + AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[]{text}, null);
    }

    @Test
    public void presetsAboveHistory() {
        List<String> rows = new ArrayList<>();
        // Collects SUGGEST_COLUMN_TEXT_1 from every row in order, so the assertion checks both the
        // content and the ordering.
        for (Cursor c = query(""); c.moveToNext(); ) rows.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals(Arrays.asList(ctx.getString(R.string.LandlineDrivingBeingCombines), "Top in United States",
                ctx.getString(R.string.CopiesSmartphonesTextPotsLinksedit), ctx.getString(R.string.BeingBeginningsAnimatedVibration),
                ctx.getString(R.string.PhotographyIosApocalypse), ctx.getString(R.string.FirstGraphicsSunday), "quiet storm"), rows);
    }

    @Test
    public void remoteRowsAfterHistory() {
        Cursor c = query("quiet");
        assertTrue(c.getCount() > 2);
        c.moveToFirst();
        // Column 2 holds the text and column 4 an id. The row after the history entry must carry
        // the next id, so ids run on consecutively from history into the following rows.
        assertEquals("quiet storm", c.getString(2));
        int id = c.getInt(4);
        c.moveToNext();
        assertTrue(c.getString(2).startsWith("quiet"));
        assertEquals(id + 1, c.getInt(4));
    }
}
