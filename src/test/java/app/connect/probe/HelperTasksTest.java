/*
 * Checks four background tasks by calling doInBackground and then onPostExecute directly on the
 * test thread, so each result reaches its callback before the next assertion. The callbacks write
 * into the shared got array. SiteServer's static remoteNumber decides what the remote check reads,
 * and it is put back after each test.
 */
package app.connect.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.obravel.sounds.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SiteServer;

/** Lyrics, the remote check, the song lookup and the connection check, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HelperTasksTest {

    Context ctx;
    /**
     * got[0] holds the result text or a marker ("failed", "ok", "error", or the song lookup's two
     * flags), and got[1] holds the lyrics title. Between calls the entries are only overwritten,
     * never cleared.
     */
    final String[] got = new String[2];

    @Before
    public void setUp() throws Exception {
        ctx = OnlineTestSupport.online(true);
    }

    @After
    public void tearDown() throws Exception {
        // remoteNumber is static, so a value set by remoteCheck would otherwise carry into later
        // tests.
        SiteServer.remoteNumber = 209;
    }

    TranslateTask task() {
        return new TranslateTask(new TranslateTask.Callback() {
            @Override
            public void onFailed() {
                got[0] = "failed";
            }

            @Override
            public void onResult(String lines, String title) {
                got[0] = lines;
                got[1] = title;
            }

            @Override
            public void onStart() {
            }
        });
    }

    String[] lyrics(String query) {
        TranslateTask task = task();
        task.onPostExecute(task.doInBackground(query));
        return got;
    }

    @Test
    public void lyricsLinesAndTitle() {
        lyrics("Quiet Storm - Stella Reed");
        assertEquals("Quiet Storm - Stella Reed", got[1]);
        // The lines serve as the failure message, so a mismatch shows what came back.
        assertTrue(got[0], got[0].contains("\nQuiet storm, "));
        assertTrue(got[0].endsWith("\n\n\n"));
    }

    /** No song in the search page, or a song page without line elements (only the closing newlines). */
    @Test
    public void lyricsFailWithoutLines() {
        assertEquals("failed", lyrics("Zzz Qqq")[0]);
        // A failed lookup never reaches onResult, so the title slot stays null.
        assertNull(got[1]);
        got[0] = null;
        // onPostExecute takes the lines first and the title second. Lines holding only the closing
        // newlines count as a failure.
        task().onPostExecute(new String[]{"\n\n", "Title - Artist"});
        assertEquals("failed", got[0]);
    }

    /** -2 turns the error-report flag on, other numbers clear it; above 209 is reported. */
    @Test
    public void remoteCheck() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String flag = ctx.getString(R.string.pref_remote_flag);
        PrefCheckTask task = new PrefCheckTask(ctx, null);
        SiteServer.remoteNumber = -2;
        // With -2 the check returns false and sets the flag. With 209 it returns false and removes
        // the key outright. With 210, above 209, it returns true.
        assertFalse(task.doInBackground());
        assertTrue(prefs.getBoolean(flag, false));
        SiteServer.remoteNumber = 209;
        assertFalse(task.doInBackground());
        assertFalse(prefs.contains(flag));
        SiteServer.remoteNumber = 210;
        assertTrue(task.doInBackground());
    }

    @Test
    public void connectionCheck() {
        ConnectionCheckTask task = new ConnectionCheckTask(new ConnectionCheckTask.ConnectionCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                got[0] = "ok";
            }

            @Override
            public void onError() {
                got[0] = "error";
            }
        });
        task.onPostExecute(task.doInBackground());
        assertEquals("ok", got[0]);
        // Once the server is stopped, the same task reports onError.
        SiteServer.stop();
        task.onPostExecute(task.doInBackground());
        assertEquals("error", got[0]);
    }

    /** The self-test song through the stage asked for; a failing stage reports false. */
    @Test
    public void songLookup() {
        SongLookupTask task = new SongLookupTask(ctx, new ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean ok, boolean done) {
                got[0] = ok + " " + done;
            }
        });
        // Stage 4 against the running server gives ok and done both true. After the server stops,
        // stage 0 still reports done but not ok.
        task.onPostExecute(task.doInBackground(4));
        assertEquals("true true", got[0]);
        SiteServer.stop();
        task.onPostExecute(task.doInBackground(0));
        assertEquals("false true", got[0]);
    }
}
