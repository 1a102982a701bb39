/*
 * Robolectric tests that drive MainActivity and HomeActivity with launch, search, share and menu
 * intents, then check the activity title, the result rows and what gets stored. Searches are sent
 * through controller.newIntent with ACTION_SEARCH and then polled until rows appear under the new
 * title. One test stops and restarts SiteServer to make a page fail. Limited mode reads the
 * LocalSongs provider, and one test adds the Retrievers shadow, whose static counter follows
 * MediaMetadataRetriever data sources. Saved queries are read straight from the suggestions
 * database.
 */
package com.obravel.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import app.connect.probe.UriPathsTest;
import m.g.a.a.h;
import standin.SiteServer;

/** Launch, search, presets, shared text and limited mode. */
public class SearchScreenTest extends HomeTestBase {

    @Test
    public void launcherForwardsToHome() {
        // MainActivity must pass the action and text on to HomeActivity, add a positive long extra
        // and finish itself.
        Intent launch = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "x");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, next.getAction());
        assertEquals("x", next.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(next.getLongExtra(str(R.string.GreetingBookFilenamesSoundsRegistered), 0) > 0);
        assertTrue(main.isFinishing());
    }

    /** The first visit runs preset 1; a preset query opens its playlist. */
    @Test
    public void presetsOpenTheirPlaylists() throws Exception {
        startWithRows();
        // With no query, the first visit must show preset 1's title and one page of 20 rows.
        assertEquals(str(R.string.LandlineDrivingBeingCombines), home.getTitle().toString());
        assertEquals(20, rows().getItemCount());

        search(str(R.string.CopiesSmartphonesTextPotsLinksedit));
        // Row 0 of the preset search must match the id derived from the playlist by
        // firstOfPlaylist.
        assertEquals(firstOfPlaylist(str(R.string.HertzActivateSameVariationVesku)), rows().getItem(0).id);
    }

    /**
     * A submitted query is saved for suggestions (a preset is not) and searched; scrolling to the
     * end loads the next page; a search without a query repeats the last one and saves nothing.
     */
    @Test
    public void searchSubmitPagesOnScroll() throws Exception {
        // Registers the suggestions provider under its authority before the activity starts, so
        // that queries written to suggestions.db can be checked.
        Robolectric.setupContentProvider(SignalingProblemFlint.class, "com.obravel.sounds.SignalingProblemFlint");
        startWithRows();
        // A preset search runs before "bells", so the test can check that only "bells" ends up
        // among the saved queries.
        search(str(R.string.BeingBeginningsAnimatedVibration));
        search("bells");
        assertEquals("bells", home.getTitle().toString());
        assertEquals(20, rows().getItemCount());
        waitFor(() -> savedQueries().contains("bells"));
        assertFalse(savedQueries().contains(str(R.string.BeingBeginningsAnimatedVibration)));

        // Scrolling to index 19, the last of 20 rows, must load the next page and raise the count
        // to 40.
        recycler().scrollToPosition(19);
        waitFor(() -> rows().getItemCount() == 40);

        // An ACTION_SEARCH with no query must reload only the first page of "bells", back to 20
        // rows, and save nothing, so exactly 1 entry remains.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH));
        waitFor(() -> rows().getItemCount() == 20);
        assertEquals("bells", home.getTitle().toString());
        assertEquals(1, savedQueries().size());
    }

    /** A page that fails to load does not stop the paging. */
    @Test
    public void pagingGoesOnAfterAFailedPage() throws Exception {
        startWithRows();
        // With the server down, the load at the end fails. The test waits for that view to be
        // hidden, restarts the server, then scrolls away and back so the end is reached again and
        // the second page arrives.
        SiteServer.stop();
        recycler().scrollToPosition(19);
        settle();
        waitFor(() -> home.findViewById(R.id.eithervesamattitreoottspecial).getVisibility() == View.GONE);
        SiteServer.start(SiteServer.DEFAULT_PORT);
        recycler().scrollToPosition(0);
        settle();
        recycler().scrollToPosition(19);
        waitFor(() -> rows().getItemCount() == 40);
    }

    /** A search made while the first visit's preset still loads lists only its own rows. */
    @Test
    public void newSearchDropsEarlierLoad() throws Exception {
        start(new Intent(ctx, HomeActivity.class), true);
        search("bells");
        // The sleep gives the preset's earlier load time to finish. The count must still be one
        // page of 20, so its late rows were not added.
        Thread.sleep(2000);
        settle();
        assertEquals(20, rows().getItemCount());
    }

    /** Shared text reaches the search through MainActivity; a later share without text repeats the search. */
    @Test
    public void sharedTextBecomesSearch() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:8765/v/chkVideo001?si=ab&t=1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        start(shadowOf(main).getNextStartedActivity(), true);
        waitFor(() -> rows().getItemCount() > 0);
        // The shared link's query string (si and t) is dropped from the title, and the last path
        // segment becomes row 0's id.
        assertEquals("http://127.0.0.1:8765/v/chkVideo001", home.getTitle().toString());
        assertEquals("chkVideo001", rows().getItem(0).id);

        // A share with no text must bring back the last search under the same title.
        controller.newIntent(new Intent(Intent.ACTION_SEND));
        waitFor(() -> rows().getItemCount() > 0);
        assertEquals("http://127.0.0.1:8765/v/chkVideo001", home.getTitle().toString());
    }

    /** Limited mode lists the device's songs and hides the online buttons. */
    @Test
    public void limitedModeListsLocalSongs() throws Exception {
        Robolectric.setupContentProvider(LocalSongs.class, "media");
        start(new Intent(ctx, HomeActivity.class), false);
        // AppInfoHolder must report fallback mode, both LocalSongs rows must load, and the menu
        // item with that id must be absent.
        assertTrue(app.connect.probe.AppInfoHolder.getInstance(ctx).usingFallback);
        waitFor(() -> rows().getItemCount() == 2);
        assertNull(shadowOf(home).getOptionsMenu().findItem(R.id.rtttlrtxseptsnippetsdrivinggopinath));

        String title = ((android.widget.TextView) rowView(0, R.id.foundtoneoriginalworldwideourpdb)).getText().toString();
        // The file name "First Song.mp3" has to be shown as "first song". Either row order is
        // accepted.
        assertTrue(title, title.equals("first song") || title.equals("second song"));
        // These are the RING and CONTACT ids of ResultRowTest, which must be hidden here, while
        // the play id stays visible.
        assertEquals(View.GONE, rowView(0, R.id.consectexcerptschanneldeviceswhat).getVisibility());
        assertEquals(View.GONE, rowView(0, R.id.vibrationwhendisconnectwrotedistinguish).getVisibility());
        assertEquals(View.VISIBLE, rowView(0, R.id.songsfactsubcycle).getVisibility());
    }

    /** Each local row gives back the retriever that read its file. */
    @Test
    @Config(shadows = Retrievers.class)
    public void localRowsReleaseTheirRetrievers() throws Exception {
        Robolectric.setupContentProvider(LocalSongs.class, "media");
        start(new Intent(ctx, HomeActivity.class), false);
        // Fetching row 1's thumbnail view makes the list bind it. Every retriever opened so far
        // must already be released, bringing the counter back to 0.
        rowView(1, R.id.believedseoemail);
        assertEquals(0, Retrievers.open);
    }

    /** The menu opens the downloads list (back returns to the results) and the settings screen. */
    @Test
    public void menuReachesDownloadsAndSettings() throws Exception {
        start(new Intent(ctx, HomeActivity.class), false);
        androidx.fragment.app.Fragment list = home.getSupportFragmentManager().findFragmentById(R.id.downloads_fragment);
        shadowOf(home).clickMenuItem(R.id.menu_downloads);
        settle();
        // The downloads list and the player fragment are shown in turn, and back swaps them again.
        assertTrue(list.isVisible() && home.getPlayerFragment().isHidden());
        home.onBackPressed();
        settle();
        assertTrue(list.isHidden() && home.getPlayerFragment().isVisible());

        shadowOf(home).clickMenuItem(R.id.menu_settings);
        assertEquals(HavingAdvertisingPots.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // A theme chosen there is applied on return.
        controller.pause();
        NeededBeginningsDictionarycom.setThemeMode(ctx, 2, true);
        controller.resume();
        settle();
        // Changing the theme while paused must make resume recreate the activity, so the
        // controller then holds a different instance.
        assertNotSame(home, controller.get());
    }

    void search(String query) throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        // Polls until rows exist and the title equals the query, so a search that never shows rows
        // or never sets this title does not pass.
        waitFor(() -> rows().getItemCount() > 0 && home.getTitle().toString().equals(query));
    }

    String firstOfPlaylist(String url) throws Exception {
        m.g.a.a.r.a_2 list = h.getService(0).c(url);
        list.b();
        // The greedy pattern removes everything up to and including the last "v=". For example,
        // "x?v=abc" becomes "abc", the form of row 0's id.
        return list.o().b().get(0).e().replaceAll(".*v=", "");
    }

    /**
     * Opens the database read-only and collects every saved query. Until the database or table
     * exists, any exception is swallowed and what was read so far is returned, so waitFor can poll
     * before the first write.
     */
    List<String> savedQueries() {
        List<String> queries = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("suggestions.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT query FROM suggestions", null)) {
            while (c.moveToNext()) queries.add(c.getString(0));
        } catch (Exception e) {
            // not written yet
        }
        return queries;
    }

    /** Counts the retrievers given a file and not released. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retrievers extends ShadowMediaMetadataRetriever {
        /**
         * Shared by every shadowed retriever, so one count covers all of them.
         */
        static int open;

        @Implementation
        protected void setDataSource(android.content.Context context, Uri uri) {
            // Counts a data source set by URI before delegating, so a retriever that is never
            // released leaves the count above 0.
            open++;
            super.setDataSource(context, uri);
        }

        @Implementation
        protected void release() {
            open--;
        }
    }

    /** The device's music: two songs. */
    public static class LocalSongs extends UriPathsTest.MediaProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Fills each row in order of the requested projection, so the three values must line
            // up with the first three projected columns. Selection, arguments and order are
            // ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"1", "/sdcard/Music/First Song.mp3", "First Song.mp3"});
            cursor.addRow(new Object[]{"2", "/sdcard/Music/Second Song.mp3", "Second Song.mp3"});
            return cursor;
        }
    }
}
