// Stands in for the ad SDK's measurement (OMID) AdSessionStatePublisher: takes the view states
// published for one ad session and keeps the last one with its timestamp.
package com.iab.omid.library.startapp.publisher;

/** The view-state side of an ad session. */
public class AdSessionStatePublisher {

    /** Whether the ad was last published as visible. */
    public enum AdState { IDLE, VISIBLE, NOT_VISIBLE }

    public AdState adState = AdState.IDLE;
    /** The state JSON published last, and the timestamp of its walk. */
    public String lastState;
    public double lastTimestamp = Double.NEGATIVE_INFINITY;

    /** Publishes the state of a visible ad, unless it comes from a walk older than the last one. */
    public void a(String json, double timestamp) {
        if (timestamp >= lastTimestamp) {
            adState = AdState.VISIBLE;
            publish(json, timestamp);
        }
    }

    /** Publishes that the ad is not visible: once, until it is published visible again. */
    public void b(String json, double timestamp) {
        if (timestamp >= lastTimestamp && adState != AdState.NOT_VISIBLE) {
            adState = AdState.NOT_VISIBLE;
            publish(json, timestamp);
        }
    }

    private void publish(String json, double timestamp) {
        lastState = json;
        lastTimestamp = timestamp;
    }
}
