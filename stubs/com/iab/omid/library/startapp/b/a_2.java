// Stands in for the ad SDK's measurement (OMID) AdSessionRegistry (b.a_2): the ad sessions now running.
package com.iab.omid.library.startapp.b;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import com.iab.omid.library.startapp.adsession.b;

/** The one registry of ad sessions. */
public final class a_2 {

    private static final a_2 INSTANCE = new a_2();

    private final Collection<b> sessions = new CopyOnWriteArrayList<>();

    private a_2() {}

    /** getInstance */
    public static a_2 a() {
        return INSTANCE;
    }

    /** The registered sessions. */
    public Collection<b> b() {
        return Collections.unmodifiableCollection(sessions);
    }

    /** Registers a started session. */
    public void a(b session) {
        sessions.add(session);
    }
}
