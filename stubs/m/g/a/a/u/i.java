// Stands in for the video-site extractor library's VideoStream (m.g.a.a.u.i).
package m.g.a.a.u;

import m.g.a.a.g;

/** A video file: with sound (muxed) or video only. */
public class i extends b {

    public final String resolution;
    public final boolean videoOnly;

    public i(String url, g format, String resolution, boolean videoOnly) {
        super(url, format);
        this.resolution = resolution;
        this.videoOnly = videoOnly;
    }

    /** getResolution, e.g. "360p" */
    public String f() {
        return resolution;
    }

    /** isVideoOnly */
    public boolean g() {
        return videoOnly;
    }
}
