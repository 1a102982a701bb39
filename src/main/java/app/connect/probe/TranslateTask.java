/*
 * Runs a two-request web lookup off the main thread and reports the outcome to a Callback. onStart
 * fires before the background work. doInBackground normalizes the query and fetches a page whose
 * address is string resources followed by that text. It matches a resource regex to get a link, a
 * value and a title, then requests the link and collects marked fragments of the reply as lines.
 * onPostExecute sends either onResult or onFailed. Any exception along the way yields null, which
 * ends in onFailed.
 */
package app.connect.probe;

import android.os.AsyncTask;

import com.obravel.sounds.NeededBeginningsDictionarycom;
import com.obravel.sounds.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslateTask extends AsyncTask<String, Void, String[]> {
	public final Callback callback;

	public TranslateTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	public String[] doInBackground(String... queries) {
		try {
			// Only the first query is used; calling execute with no arguments throws here and the
			// task yields null.
			String text = NeededBeginningsDictionarycom.normalizeSearchKey(queries[0], false, true);
			String html = HttpClient.fetchBody(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(),R.string.UponNoteSymbian) + StringResources.getString(NeededBeginningsDictionarycom.getAppContext(),R.string.MusicalStandardSpecifically) + StringResources.getString(NeededBeginningsDictionarycom.getAppContext(),R.string.InstantBuiltinChannelAlerted) + text);
			if (html != null) {
				Pattern pattern = Pattern.compile(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(),R.string.VibratingNumbersNttRinging));
				Matcher matcher = pattern.matcher(html);
				// Only the first match is used. The pattern must define at least three groups, or
				// group() throws and the task yields null.
				if (matcher.find()) {
					String urlPart = matcher.group(1);
					String algValue = matcher.group(2);
					String titleText = matcher.group(3);
					String page = HttpClient.postForm(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(),R.string.UponNoteSymbian) + urlPart, null, null);
					// A null or empty second page falls through to the null result.
					if (page != null && !page.equals(Constants.EMPTY)) {
						String content;
						StringBuilder sb = new StringBuilder(Constants.EMPTY);
						// each marked fragment of the page becomes one line of the result
						while (page.contains(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(),R.string.FrequenciesTrademarkFlint))) {
							// Each pass cuts page to just after closeBracket, so the loop always
							// advances. A fragment with no openBracket after it makes substring throw,
							// and the task yields null.
							content = page.substring(page.indexOf(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(),R.string.FrequenciesTrademarkFlint)));
							page = content.substring(content.indexOf(Constants.closeBracket) + 1);
							sb.append(page.substring(0, page.indexOf(Constants.openBracket)));
							sb.append(Constants.NEWLINE);
						}
						// Returns two strings: the collected lines with two extra newlines, and
						// the title joined to the matched value by a resource word with single
						// spaces.
						return new String[]{sb.append(Constants.NEWLINE).append(Constants.NEWLINE).toString(), titleText + Constants.SPACE + StringResources.getString(NeededBeginningsDictionarycom.getAppContext(),R.string.InterfaceCocreatedCnn) + Constants.SPACE + algValue};
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onPostExecute(String[] result) {
		// Text made only of newlines and whitespace counts as failure. For example, when no
		// fragment was found the first string is just two newlines, which empties to length 0.
		if (result == null || (result.length == 2 && result[0].replace(Constants.NEWLINE, Constants.EMPTY).trim().length() == 0)) {
			callback.onFailed();
		} else {
			callback.onResult(result[0], result[1]);
		}
		super.onPostExecute(result);
	}

	@Override
	public void onPreExecute() {
		callback.onStart();
		super.onPreExecute();
	}

	public interface Callback {
		void onFailed();

		void onResult(String lyrics, String title);

		void onStart();
	}
}
