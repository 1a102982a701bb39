/*
 * Sends a JSON state string to ad sessions. doInBackground turns b_3 into a string, and
 * onPostExecute passes it to a. That method hands the string and c to e().b of each session whose
 * f() is in a, then calls super.a.
 */
package com.iab.omid.library.startapp.walking.a;

import java.util.HashSet;

import org.json.JSONObject;

public final class e extends a_2 {
  public e(b.b_2 viewWalker, HashSet<String> ids, JSONObject state, double timestamp) {
    super(viewWalker, ids, state, timestamp);
  }

  @Override
  public final Object doInBackground(Object[] params) {
    return b_3.toString();
  }

  @Override
  public final void onPostExecute(Object jsonAfterWalked) {
    a((String) jsonAfterWalked);
  }

  @Override
  public final void a(final String jsonAfterWalked) {
    final com.iab.omid.library.startapp.b.a_2 delegate = com.iab.omid.library.startapp.b.a_2.a();
    // With no delegate instance, no session gets the string, but super.a still runs.
    if (delegate != null) {
      for (com.iab.omid.library.startapp.adsession.b session : delegate.b()) {
        if (a.contains(session.f())) {
          session.e().b(jsonAfterWalked, c);
        }
      }
    }
    super.a(jsonAfterWalked);
  }
}
