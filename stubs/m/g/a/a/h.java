// Stands in for the video-site extractor library's entry point (m.g.a.a.h): hands out the
// streaming service of the video site.
package m.g.a.a;

/** getService(0) is the video site. */
public final class h {

    private h() {}

    /**
     * getService: the video site (id 0). Where the site is: the system property {@code standin.site},
     * else the stand-in server's default address on this machine (the app names pages by full URL;
     * only searches are built on this address).
     */
    public static k_2 getService(int serviceId) {
        if (serviceId != 0) throw new IllegalArgumentException("No service with id " + serviceId);
        return new k_2(System.getProperty("standin.site", "http://localhost:8765"));
    }
}
