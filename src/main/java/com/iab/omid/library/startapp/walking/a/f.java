/*
 * Works like its sibling task but can send nothing. doInBackground returns null when
 * com.iab.omid.library.startapp.d.b.b(b_3, d.a()) is true. Otherwise it stores b_3 through
 * d.a(b_3) and returns its string, which a passes with c to e().a of sessions whose f() is in a.
 */
package com.iab.omid.library.startapp.walking.a;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

public final class f extends a_2 {
  public f(b.b_2 viewWalker, HashSet<String> ids, JSONObject state, double timestamp) {
    super(viewWalker, ids, state, timestamp);
  }

  @Override
  public final Object doInBackground(Object[] params) {
    if (com.iab.omid.library.startapp.d.b.b(b_3, d.a())) {
      return null;
    }
    d.a(b_3);
    return b_3.toString();
  }

  @Override
  public final void onPostExecute(Object jsonAfterWalked) {
    a((String) jsonAfterWalked);
  }

  @Override
  public final void a(final String jsonAfterWalked) {
    // A null result from doInBackground arrives here as null, and TextUtils.isEmpty treats that as
    // empty, so no session is called; super.a runs either way.
    if (!TextUtils.isEmpty(jsonAfterWalked)) {
      final com.iab.omid.library.startapp.b.a_2 delegate = com.iab.omid.library.startapp.b.a_2.a();
      if (delegate != null) {
        for (com.iab.omid.library.startapp.adsession.b session : delegate.b()) {
          if (a.contains(session.f())) {
            session.e().a(jsonAfterWalked, c);
          }
        }
      }
    }
    super.a(jsonAfterWalked);
  }
}
