// Stands in for the video-site extractor library's SearchExtractor (m.g.a.a.s.b).
package m.g.a.a.s;

/** The results of a search, page by page: videos, and now and then a channel. */
public class b extends m.g.a.a.f<m.g.a.a.c> {

    public b(String url) {
        super(url);
    }
}
