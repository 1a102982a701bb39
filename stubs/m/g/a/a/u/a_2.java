// Stands in for the video-site extractor library's AudioStream (m.g.a.a.u.a_2).
package m.g.a.a.u;

import m.g.a.a.g;

/** An audio-only file of a video. */
public class a_2 extends b {

    public a_2(String url, g format) {
        super(url, format);
    }
}
