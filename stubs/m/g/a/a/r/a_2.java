// Stands in for the video-site extractor library's PlaylistExtractor (m.g.a.a.r.a_2).
package m.g.a.a.r;

/** A playlist of the site, page by page; it holds videos only. */
public class a_2 extends m.g.a.a.f<m.g.a.a.u.d> {

    public a_2(String url) {
        super(url);
    }
}
