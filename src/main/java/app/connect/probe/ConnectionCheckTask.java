/*
 * Checks connectivity off the main thread by asking HttpClient whether a URL read from a string
 * resource answers OK. It reports through ConnectionCallback: onStart before the work, then
 * onSuccess when the background step produced 200, or onError otherwise. Any params passed to
 * execute are ignored.
 */
package app.connect.probe;

import android.os.AsyncTask;

import com.obravel.sounds.R;
import com.obravel.sounds.NeededBeginningsDictionarycom;

public class ConnectionCheckTask extends AsyncTask<String, Void, Integer> {

    public final ConnectionCallback callback;

    public ConnectionCheckTask(ConnectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public Integer doInBackground(String... params) {
        if (HttpClient.checkStatusOk(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.RecipientsCarPaymentsChemistryGeneral))) {
            return 200;
        }
        // Failure is signalled by null rather than by another code; onPostExecute treats null and
        // any value other than 200 alike.
        return null;
    }

    @Override
    public void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (result != null && result == 200)
            callback.onSuccess();
        else callback.onError();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        callback.onStart();
    }


    public interface ConnectionCallback{
        void onStart();
        void onSuccess();
        void onError();
    }
}
