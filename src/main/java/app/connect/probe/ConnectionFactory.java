package app.connect.probe;

import m.g.a.a.h;
import m.g.a.a.k_2;

import okhttp3.OkHttpClient;

/**
 * Hands out the video-site service of the extractor library, and prepares the builders of the
 * shared HTTP clients.
 */
public class ConnectionFactory {

    /** Runs on each client builder before HttpClient sets its timeouts; nothing more is needed. */
    public static void configure(OkHttpClient.Builder builder) {
    }

    /** The streaming service with this id; 0 is the video site. */
    public static k_2 getService(int id) {
        // Looked up on each call; nothing is cached here.
        return h.getService(id);
    }
}
