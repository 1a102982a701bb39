// Stands in for the ad SDK's measurement (OMID) task base walking.a.a_2: a publish task for a set of
// ad sessions, with the walked state and its timestamp.
package com.iab.omid.library.startapp.walking.a;

import java.util.HashSet;

import org.json.JSONObject;

/** A publish task bound to the ad sessions whose ids it holds. */
public abstract class a_2 extends b {

    /** Ids of the ad sessions the state is for. */
    public final HashSet<String> a;
    /** The walked view state. */
    public final JSONObject b_3;
    /** When the walk was made. */
    public final double c;

    public a_2(b.b_2 stateProvider, HashSet<String> adSessionIds, JSONObject state, double timestamp) {
        super(stateProvider);
        a = adSessionIds;
        b_3 = state;
        c = timestamp;
    }
}
