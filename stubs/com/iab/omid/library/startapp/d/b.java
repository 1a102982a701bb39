// Stands in for the ad SDK's measurement (OMID) JSON helpers d.b: the equality test of view states.
package com.iab.omid.library.startapp.d;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** View-state JSON helpers. */
public final class b {

    private b() {}

    /** Whether two states are equal: the same keys with equal values, looking into nested objects and arrays. */
    public static boolean b(JSONObject first, JSONObject second) {
        if (first == null || second == null) return first == second;
        if (first.length() != second.length()) return false;
        for (Iterator<String> keys = first.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!second.has(key) || !same(first.opt(key), second.opt(key))) return false;
        }
        return true;
    }

    private static boolean same(Object x, Object y) {
        if (x instanceof JSONObject && y instanceof JSONObject) return b((JSONObject) x, (JSONObject) y);
        if (x instanceof JSONArray && y instanceof JSONArray) {
            JSONArray a = (JSONArray) x, c = (JSONArray) y;
            if (a.length() != c.length()) return false;
            for (int i = 0; i < a.length(); i++) if (!same(a.opt(i), c.opt(i))) return false;
            return true;
        }
        if (x instanceof Number && y instanceof Number) return ((Number) x).doubleValue() == ((Number) y).doubleValue();
        return x.equals(y);
    }
}
