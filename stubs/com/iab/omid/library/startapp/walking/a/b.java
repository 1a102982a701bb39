// Stands in for the ad SDK's measurement (OMID) task base walking.a.b: an AsyncTask that publishes
// the result of a view-tree walk.
package com.iab.omid.library.startapp.walking.a;

import android.os.AsyncTask;

import org.json.JSONObject;

/** A publish task: doInBackground gives the state to publish, onPostExecute hands it to a(String). */
public abstract class b extends AsyncTask<Object, Void, Object> {

    /** The tree walker that keeps the last published view state. */
    public interface b_2 {
        /** The state published last. */
        JSONObject a();

        /** Keeps a newly published state. */
        void a(JSONObject state);
    }

    public final b_2 d;

    public b(b_2 stateProvider) {
        d = stateProvider;
    }

    /**
     * Called when the task has published (or skipped) its state. The SDK's task queue would start
     * its next task here; the stand-in runs each task on its own, so nothing waits for it.
     */
    public void a(String json) {
    }
}
