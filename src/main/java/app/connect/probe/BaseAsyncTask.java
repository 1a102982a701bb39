/*
 * Base AsyncTask whose doInBackground throws AbstractMethodError unless a subclass overrides it.
 */
package app.connect.probe;

import android.os.AsyncTask;

public class BaseAsyncTask extends AsyncTask<Void,Void,Void> {

	@Override
	protected Void doInBackground(Void[] params) {
		throw new AbstractMethodError();
	}

}
