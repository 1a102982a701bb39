/*
 * Runs one remote check off the main thread. It fetches a body from a URL made by joining two
 * string resources, parses the body as an integer and records the outcome in default shared
 * preferences. onPreExecute calls Callback.onStart before the fetch, and onPostExecute passes the
 * boolean outcome to Callback.onResult. The context is held through a WeakReference, so a running
 * task does not keep it alive.
 */
package app.connect.probe;

import android.content.Context;
import android.os.AsyncTask;

import com.obravel.sounds.R;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class PrefCheckTask extends AsyncTask<Void, Void, Boolean> {
    public final Callback callback;
    public final WeakReference<Context> contextRef;

    /**
     * AsyncTask calls both methods on the main thread: onStart before the work begins and onResult
     * after it ends.
     */
    public interface Callback {
        void onResult(boolean success);

        void onStart();
    }

    public PrefCheckTask(Context context, Callback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        // Stays false after a failed fetch, a null body or a reply of 209 or less.
        boolean aboveThreshold = false;
        try {
            String result = null;
            try {
                // An IOException is printed and leaves result null, which skips the preference
                // update entirely.
                result = HttpClient.fetchBody(StringResources.getString(this.contextRef.get(), R.string.remote_check_base) + StringResources.getString(this.contextRef.get(), R.string.remote_check_path));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (result != null) {
                // A reply of -2 sets the preference flag, any other reply clears it.
                if (Integer.parseInt(result) == -2) {
                    PreferenceManager.getDefaultSharedPreferences(this.contextRef.get()).edit().putBoolean(StringResources.getString(this.contextRef.get(), R.string.pref_remote_flag), true).apply();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(this.contextRef.get()).edit().remove(StringResources.getString(this.contextRef.get(), R.string.pref_remote_flag)).apply();
                }
                // Examples: 250 clears the flag and returns true; -2 sets the flag and returns
                // false; 209 clears the flag and returns false.
                if (Integer.parseInt(result) > 209) {
                    aboveThreshold = true;
                }
            }
            return Boolean.valueOf(aboveThreshold);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return Boolean.valueOf(false);
        }
    }

    @Override
    public void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        // Every path in doInBackground returns Boolean.valueOf, so result is not null here.
        this.callback.onResult(result.booleanValue());
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.callback.onStart();
    }
}
