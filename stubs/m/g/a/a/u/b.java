// Stands in for the video-site extractor library's Stream (m.g.a.a.u.b): one media file of a video.
package m.g.a.a.u;

import m.g.a.a.g;

/** A media file of a video: its URL and format. */
public class b {

    public final String url;
    public final g format;

    public b(String url, g format) {
        this.url = url;
        this.format = format;
    }

    /** getFormat */
    public g c() {
        return format;
    }

    /** getUrl */
    public String e() {
        return url;
    }
}
