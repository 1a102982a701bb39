/*
 * Loads lists of DownloadItem rows page by page on AsyncTask threads and hands them to a
 * SongListener. load(url, true) resets the paging state and starts a LoadTask with the URL;
 * load(url, false) raises pageIndex and starts one with no argument, which continues from
 * currentResult and currentUrl. In fallback mode a first-page load instead reads music rows from
 * MediaStore and shuffles them. The paging fields are written on the main thread by load and on
 * the background thread by fetchSongs, and the constructor fills the static pattern and format
 * strings used by extractVideoId, cleanUrl and formatDuration.
 */
package app.connect.probe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.obravel.sounds.R;
import com.obravel.sounds.NeededBeginningsDictionarycom;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import m.g.a.a.c;
import m.g.a.a.f;
import m.g.a.a.i;
import m.g.a.a.k_2;
import m.g.a.a.n.e;
import m.g.a.a.s.b;
import m.g.a.a.u.d;

public class SongLoader {

    /**
     * These statics are rewritten by every constructor call, so formatDuration and extractVideoId use
     * whichever loader was built last.
     */
    public static String urlCleanupRegex;
    public static String[] videoIdPatterns;

    /**
     * Format strings for formatDuration, taking four, three and two numeric arguments
     * respectively, largest unit first.
     */
    public static String daysDurationFormat, hoursDurationFormat, minutesDurationFormat;


    public final SongListener listener;
    public final Context context;
    /**
     * Only read, as an index into Constants.sourceIds when results are reported; nothing here
     * changes it from 0.
     */
    public int sourceIndex = 0;
    /**
     * Null means the next fetch calls o() for a first page; otherwise fetchSongs passes it to q()
     * to continue, and replaces it with each page's result.c().
     */
    public i currentResult = null;
    /**
     * URL of the last fetch after keyword mapping; a follow-up task with no argument reuses it.
     */
    public String currentUrl = null;
    /**
     * Picks which factory call fetchSongs makes; only set when the URL matches a keyword and only
     * cleared on a first page, so follow-up pages keep the first page's choice.
     */
    public boolean useAlternate = false;
    /**
     * Set when a page's result.d() is false; after that every follow-up fetch returns null, which
     * the listener receives as onLoadFailed.
     */
    public boolean exhausted = false;
    /**
     * Stays -1 until the first load, is 0 for a first page and rises by one per follow-up; rows
     * are numbered pageIndex * 20 + count.
     */
    public int pageIndex = -1;
    /** The last load started; a new search cancels it, so its rows cannot join the new list. */
    public LoadTask task;


    public SongLoader(SongListener listener, Context context, boolean usingFallback) {
        this.listener = listener;
        this.context = context;

        urlCleanupRegex = StringResources.getString(context, R.string.OscillatorsSellsVocalSociety);
        // Order matters: extractVideoId tries these patterns in this order and stops at the first
        // match.
        videoIdPatterns = new String[]{
                StringResources.getString(context, R.string.LocalAmrProjectorBooksEmail),
                StringResources.getString(context, R.string.PretripChosenExchangeEtymology),
                StringResources.getString(context, R.string.SwitchhookRatherPananen),
                StringResources.getString(context, R.string.SafetySecondsBeen)
        };

        daysDurationFormat = StringResources.getString(context, R.string.DownloadedConnectionLargeHyper);
        hoursDurationFormat = StringResources.getString(context, R.string.WorldwideStephanieFaithSalesedit);
        minutesDurationFormat = StringResources.getString(context, R.string.GregDistinctiveChakuutaSeven);
    }

    /**
     * Splits the seconds into days, hours, minutes and seconds and uses the widest format whose
     * leading unit is nonzero; e.g. 3725 gives 0 days, 1 hour, 2 minutes and 5 seconds, so
     * hoursDurationFormat gets (1, 2, 5). Negative input is clamped to 0 and yields the minutes
     * format with (0, 0). Locale.US fixes the digit style whatever the device locale.
     */
    public static String formatDuration(long seconds) {
        if (seconds < 0) seconds = 0;

        long days = seconds / (24 * 3600);
        seconds = seconds % (24 * 3600);

        long hours = seconds / 3600;
        seconds %= 3600;

        long minutes = seconds / 60;
        seconds %= 60;

        if (days > 0) {
            return String.format(Locale.US, daysDurationFormat, days, hours, minutes, seconds);
        }

        if (hours > 0) {
            return String.format(Locale.US, hoursDurationFormat, hours, minutes, seconds);
        }

        return String.format(Locale.US, minutesDurationFormat, minutes, seconds);
    }

    /**
     * Patterns are compiled on every call and each must have a capturing group 1, or group(1)
     * throws. Returns null when no pattern matches; fetchSongs uses the result as the key for the
     * download database lookups.
     */
    public final String extractVideoId(String rawUrl) {
        String cleaned = cleanUrl(rawUrl);

        // The first pattern that matches wins; its first group is returned
        for (String patternStr : videoIdPatterns) {
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(cleaned);

            if (matcher.find()) {
                return matcher.group(1);
            }
        }

        return null;
    }

    /**
     * A follow-up neither cancels the running task nor passes the url, so fetchSongs continues
     * with currentUrl and currentResult; pageIndex is raised before the task starts, so the second
     * page's rows start at position 20.
     */
    public void load(String url, boolean fromStart) {
        if (fromStart) {
            currentResult = null;
            exhausted = false;
            pageIndex = 0;
            useAlternate = false;
            // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, and true also
            // interrupts the old task's thread if it is running.
            if (task != null) task.cancel(true);
            (task = new LoadTask(true)).execute(url);
        } else {
            pageIndex++;
            (task = new LoadTask(false)).execute();
        }
    }

    /**
     * Removes every occurrence of the first substring matched by urlCleanupRegex, not only the matched
     * position.
     */
    public final String cleanUrl(String url) {
        Pattern pattern = Pattern.compile(urlCleanupRegex);
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            String found = matcher.group();
            // String.replace treats found as literal text, not as a pattern, and swaps each
            // occurrence for Constants.emptyText.
            url = url.replace(found, Constants.emptyText);
            return url;
        }
        return url;
    }

    /**
     * One page load; fromStart decides whether fetchSongs resets the paging state and whether the
     * local fallback returns anything.
     */
    public class LoadTask extends AsyncTask<String, Void, ArrayList<DownloadItem>> {

        public final boolean fromStart;

        public LoadTask(boolean fromStart) {
            this.fromStart = fromStart;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public ArrayList<DownloadItem> doInBackground(String... params) {
            // Fallback mode is decided on each run from AppInfoHolder; in that mode only
            // first-page loads return rows.
            if (AppInfoHolder.getInstance(context).usingFallback) {
                return queryLocalSongs();
            } else {
                ArrayList<DownloadItem> songs = null;
                // The catches cover the declared e and IOException, any other Exception and any
                // Error, so every failure is printed and leaves songs null, which onPostExecute
                // turns into onLoadFailed.
                try {
                    songs = fetchSongs(params);
                } catch (e e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error error) {
                    error.printStackTrace();
                }
                return songs;
            }
        }

        @Override
        public void onPostExecute(ArrayList<DownloadItem> results) {
            // Null, from an error, exhausted paging or a fallback follow-up, becomes onLoadFailed;
            // an empty list still goes to onSongsLoaded.
            if (results != null) {
                listener.onSongsLoaded(results, Constants.sourceIds[sourceIndex]);
            } else {
                listener.onLoadFailed();
            }
            super.onPostExecute(results);
        }

        /**
         * Returns null for follow-ups, so the fallback list is delivered only once per search.
         */
        public final ArrayList<DownloadItem> queryLocalSongs() {
            if (!fromStart) return null;

            ArrayList<DownloadItem> songs = new ArrayList<>();
            // try-with-resources closes the cursor, and Java skips close on a null resource, so a
            // null cursor just leaves the list empty. The selection is built from IS_MUSIC, a
            // string resource and "1".
            try (Cursor cursor = context.getContentResolver().query(NeededBeginningsDictionarycom.getMediaUri(true), new String[]{
                    MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME
            }, MediaStore.Audio.Media.IS_MUSIC + StringResources.getString(context, R.string.InstrumentsWidespreadSomeVeskuService) + "1", null, null)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Column indexes follow the projection order: 0 is _ID, 1 is DATA, 2 is
                        // DISPLAY_NAME; the DATA path also serves as the thumbnail.
                        DownloadItem song = new DownloadItem(cursor.getString(0));
                        song.originUrl = cursor.getString(1);
                        song.title = cursor.getString(2);
                        song.isLocal = true;
                        song.thumbnailUrl = song.originUrl;
                        songs.add(song);
                    }
                }
            }

            try {
                // Shuffling gives each fallback first page a new order.
                Collections.shuffle(songs);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return songs;
        }

        /**
         * Returns null without fetching when a first page has no URL, when paging is exhausted, or
         * when a follow-up has neither a URL nor a currentResult; otherwise it returns one page,
         * possibly empty.
         */
        public final ArrayList<DownloadItem> fetchSongs(String[] params) throws e, IOException, Error {
            String url = null;
            // A first page clears the paging state again and requires params[0].
            if (fromStart) {
                currentUrl = null;
                useAlternate = false;
                currentResult = null;
                exhausted = false;
                if (params.length > 0) {
                    url = params[0];
                } else {
                    return null;
                }
            } else if (exhausted) {
                return null;
            }

            // A follow-up that does carry a URL uses it, but still continues from the existing
            // currentResult.
            if (params.length > 0) {
                url = params[0];
            }

            // With no URL, a follow-up falls back to currentUrl only while currentResult is set;
            // e.g. after load(x, true) yields a page with a result, load(y, false) ignores y and
            // fetches the next page of x's mapped URL.
            if (url == null) {
                if (exhausted) {
                    return null;
                } else {
                    if (currentResult == null) {
                        return null;
                    } else {
                        url = currentUrl;
                    }
                }
            }

            if (url == null && fromStart) {
                return null;
            }

            // Each fixed keyword string is replaced by its own query string and switches the fetch
            // to the alternate call; Constants.countryTitle maps only when Constants.countryQuery
            // is set. Any other URL passes through unchanged.
            if (url.equals(StringResources.getString(context, R.string.LandlineDrivingBeingCombines))) {
                useAlternate = true;
                url = StringResources.getString(context, R.string.RecordingsFormatToyReduces);
            } else if (url.equals(Constants.countryTitle) && Constants.countryQuery != null) {
                useAlternate = true;
                url = Constants.countryQuery;
            } else if (url.equals(StringResources.getString(context, R.string.CopiesSmartphonesTextPotsLinksedit))) {
                useAlternate = true;
                url = StringResources.getString(context, R.string.HertzActivateSameVariationVesku);
            } else if (url.equals(StringResources.getString(context, R.string.BeingBeginningsAnimatedVibration))) {
                useAlternate = true;
                url = StringResources.getString(context, R.string.HenceInstrumentsOthersRing);
            } else if (url.equals(StringResources.getString(context, R.string.PhotographyIosApocalypse))) {
                useAlternate = true;
                url = StringResources.getString(context, R.string.BeforeDualtoneDeals);
            } else if (url.equals(StringResources.getString(context, R.string.FirstGraphicsSunday))) {
                useAlternate = true;
                url = StringResources.getString(context, R.string.ModernBarksIdoElectric);
            }

            // Stored after mapping, so follow-up pages request the mapped query rather than the
            // keyword.
            currentUrl = url;

            ArrayList<DownloadItem> songs = new ArrayList<>();
            String emptyText = Constants.emptyText;
            k_2 factory = ConnectionFactory.getService(0);
            // The default branch calls f(url) and the alternate calls c(url); both page and
            // convert rows in the same way.
            if (!useAlternate) {
                b api = factory.f(url);
                api.b();
                f.a_2<c> result;

                if (currentResult == null) {
                    result = api.o();
                } else {
                    result = api.q(currentResult);
                }

                // When result.d() is true, result.c() is kept for the next page; otherwise
                // exhausted is set. This page's rows are returned in both cases.
                if (result.d()) {
                    currentResult = result.c();
                } else {
                    exhausted = true;
                }

                int count = 0;
                DownloadDatabase dbHelper = DownloadDatabase.getInstance(context);

                // Only entries whose a() is STREAM become rows, so count skips other entries; e.g.
                // on pageIndex 1 the third stream row gets position 22, whatever the page's real
                // size.
                for (c entry : result.b()) {
                    if (entry.a() == c.a_2.STREAM) {
                        d stream = (d) entry;

                        String artist = emptyText;
                        String thumbnailUrl = emptyText;
                        String id = emptyText;
                        String name = emptyText;
                        String streamUrl = emptyText, uploader = emptyText, viewCount = emptyText;

                        // The id is derived from the same value stored as streamUrl, passed
                        // through cleanUrl and the patterns; the id local stays empty text.
                        String videoId = extractVideoId(stream.e());
                        uploader = stream.j();
                        name = stream.b();
                        artist = stream.k();
                        streamUrl = stream.e();
                        thumbnailUrl = stream.d();
                        String duration = formatDuration(stream.g());
                        // A value of 0 or less leaves viewCount as the empty text.
                        if (stream.l() > 0) {
                            // getIntegerInstance groups digits for the default locale, e.g.
                            // 1234567 becomes "1,234,567" in a US locale.
                            viewCount = NumberFormat.getIntegerInstance().format(stream.l());
                        }

                        // The two flags are passed into the item and also decide whether getPaths
                        // is read.
                        boolean[] stored = dbHelper.hasPaths(videoId);

                        DownloadItem song = new DownloadItem(1, videoId, uploader, name, id, streamUrl, thumbnailUrl, 0, viewCount, duration, stored[0], stored[1]);
                        song.artist = artist;
                        song.position = pageIndex * 20 + count;

                        // getPaths is read only when at least one flag is set; element 0 becomes
                        // originUrl and element 1 secondaryUrl.
                        if (stored[0] || stored[1]) {
                            String[] values = dbHelper.getPaths(song.id);
                            song.originUrl = values[0];
                            song.secondaryUrl = values[1];
                        }

                        song.note = emptyText;
                        songs.add(song);
                        count++;
                    }
                }
            } else {
                // Same handling as the branch above, except viewCount stays as the empty text.
                m.g.a.a.r.a_2 api = factory.c(url);
                api.b();
                f.a_2<d> result;
                if (currentResult == null) {
                    result = api.o();
                } else {
                    result = api.q(currentResult);
                }

                if (result.d()) {
                    currentResult = result.c();
                } else {
                    exhausted = true;
                }

                int count = 0;
                DownloadDatabase dbHelper = DownloadDatabase.getInstance(context);

                for (c entry : result.b()) {
                    if (entry.a() == c.a_2.STREAM) {
                        d stream = (d) entry;

                        String artist = emptyText;
                        String thumbnailUrl = emptyText;
                        String id = emptyText;
                        String name = emptyText;
                        String streamUrl = emptyText, uploader = emptyText, viewCount = emptyText;
                        String videoId = extractVideoId(stream.e());
                        uploader = stream.j();
                        name = stream.b();
                        artist = stream.k();
                        streamUrl = stream.e();
                        thumbnailUrl = stream.d();
                        String duration = formatDuration(stream.g());

                        boolean[] stored = dbHelper.hasPaths(videoId);
                        DownloadItem song = new DownloadItem(1, videoId, uploader, name, id, streamUrl, thumbnailUrl, 0, viewCount, duration, stored[0], stored[1]);
                        song.artist = artist;
                        // Positions use the same pageIndex * 20 + count numbering as the default
                        // branch.
                        song.position = pageIndex * 20 + count;

                        if (stored[0] || stored[1]) {
                            String[] values = dbHelper.getPaths(song.id);
                            song.originUrl = values[0];
                            song.secondaryUrl = values[1];
                        }
                        song.note = emptyText;
                        songs.add(song);
                        count++;
                    }
                }
            }

            // Empty when the page held no STREAM entries; onPostExecute still reports it through
            // onSongsLoaded.
            return songs;
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before the background step, passing fromStart to the
            // listener.
            listener.onLoadStarted(fromStart);
            super.onPreExecute();
        }
    }
}
