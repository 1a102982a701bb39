// Stands in for the ad SDK's measurement (OMID) ad session adsession.b: an id and the publisher of its
// view state.
package com.iab.omid.library.startapp.adsession;

import java.util.UUID;

import com.iab.omid.library.startapp.publisher.AdSessionStatePublisher;

/** One ad session. */
public final class b {

    private final String id = UUID.randomUUID().toString();
    private final AdSessionStatePublisher publisher = new AdSessionStatePublisher();

    /** getAdSessionId */
    public String f() {
        return id;
    }

    /** getAdSessionStatePublisher */
    public AdSessionStatePublisher e() {
        return publisher;
    }
}
