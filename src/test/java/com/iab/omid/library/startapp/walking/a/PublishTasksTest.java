/*
 * Runs tasks e and f, built from walker, a set of session ids and a JSON state, against sessions
 * made by registeredSession. Each test then checks which session got the state and what ad state
 * it now holds. walker keeps the last state given to a(JSONObject) and returns it from a(), so the
 * test can see what was published. run executes a task on the AsyncTask pool, waits for it, then
 * drains the main looper so the main-thread step is done before any assertion.
 */
package com.iab.omid.library.startapp.walking.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.iab.omid.library.startapp.adsession.b;
import com.iab.omid.library.startapp.publisher.AdSessionStatePublisher;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two publish tasks of the ad SDK's view-state walk, run the way the SDK runs them. */
@RunWith(RobolectricTestRunner.class)
public class PublishTasksTest {

    /** The tree walker's last published state. */
    private JSONObject published;
    /**
     * A() returns null until a state is stored, and afterwards the last one stored; the field is
     * shared by every task run in the same test.
     */
    private final com.iab.omid.library.startapp.walking.a.b.b_2 walker = new com.iab.omid.library.startapp.walking.a.b.b_2() {
        @Override
        public JSONObject a() {
            return published;
        }

        @Override
        public void a(JSONObject state) {
            published = state;
        }
    };

    /**
     * Each call makes a new b and hands it to a_2.a().a(session); every test makes two this way,
     * one inside the task's id set and one outside it.
     */
    private static b registeredSession() {
        b session = new b();
        com.iab.omid.library.startapp.b.a_2.a().a(session);
        return session;
    }

    /** In the background, then the result on the main thread. */
    private static void run(a_2 task) throws Exception {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The timeout caps a hung task at five seconds, and get rethrows any background failure as
        // an ExecutionException.
        task.get(5, TimeUnit.SECONDS);
        // The result step of an AsyncTask is posted to the main looper, so it runs only when the
        // paused looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notVisibleStateReachesOnlyTheTasksSessions() throws Exception {
        b mine = registeredSession(), other = registeredSession();
        JSONObject state = new JSONObject().put("childViews", new JSONArray());

        // The id set holds only mine's f() value, so other must keep a null lastState.
        run(new e(walker, new HashSet<>(Collections.singleton(mine.f())), state, 10));

        assertEquals(state.toString(), mine.e().lastState);
        assertEquals(AdSessionStatePublisher.AdState.NOT_VISIBLE, mine.e().adState);
        assertNull(other.e().lastState);
    }

    @Test
    public void changedStateIsPublishedAndAnUnchangedOneSkipped() throws Exception {
        b mine = registeredSession(), other = registeredSession();
        HashSet<String> ids = new HashSet<>(Collections.singleton(mine.f()));
        JSONObject state = new JSONObject().put("x", 1).put("childViews", new JSONArray().put(new JSONObject().put("y", 2)));

        run(new f(walker, ids, state, 10));
        // AssertSame checks that the walker holds this very object, not an equal copy.
        assertSame(state, published);
        assertEquals(state.toString(), mine.e().lastState);
        assertEquals(AdSessionStatePublisher.AdState.VISIBLE, mine.e().adState);
        assertNull(other.e().lastState);

        // An equal copy with the later timestamp 20: published is still the first object and
        // lastTimestamp stays 10, which shows that an unchanged state is not sent again; the 0 is
        // the delta for comparing doubles.
        run(new f(walker, ids, new JSONObject(state.toString()), 20));
        assertSame(state, published);
        assertEquals(10, mine.e().lastTimestamp, 0);
    }
}
