/*
 * Runs a one-off ConnectionAttempt off the main thread for a DownloadItem whose id and source URL
 * come from string resources, and reports the Boolean outcome through ResultCallback: onStart
 * first, then onResult(result, true). The Context is held weakly; once it is collected,
 * contextRef.get() returns null and that null is what StringResources and ConnectionAttempt
 * receive.
 */
package app.connect.probe;

import android.content.Context;
import android.os.AsyncTask;

import com.obravel.sounds.R;

import java.lang.ref.WeakReference;

public class SongLookupTask extends AsyncTask<Integer, Void, Boolean> {

    public final ResultCallback listener;
    public final WeakReference<Context> contextRef;

    public SongLookupTask(Context context, ResultCallback callback) {
        contextRef = new WeakReference<>(context);
        this.listener = callback;
    }

    @Override
    public Boolean doInBackground(Integer... params) {
        DownloadItem song = new DownloadItem(StringResources.getString(contextRef.get(), R.string.SomeoneArrivalRingtripMultibandExperienced));
        song.sourceUrl = StringResources.getString(contextRef.get(), R.string.KddiWhatMultibandRecognition) + song.id;
        // Only params[0] is used, so execute must be given at least one Integer or indexing throws
        // ArrayIndexOutOfBoundsException.
        return new ConnectionAttempt(song, contextRef.get(), true).run(params[0]);
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        listener.onResult(result, true);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }


}
