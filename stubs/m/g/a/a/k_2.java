// Stands in for the video-site extractor library's StreamingService (m.g.a.a.k_2): makes the search,
// playlist and stream extractors of the video site.
package m.g.a.a;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** The video site; searches are built on its address, playlists and videos come as full URLs. */
public class k_2 {

    public final String site;

    public k_2(String site) {
        this.site = site;
    }

    /** getSearchExtractor: a search for the text, a shared link too. */
    public m.g.a.a.s.b f(String query) {
        try {
            return new m.g.a.a.s.b(site + "results?search_query=" + URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** getPlaylistExtractor */
    public m.g.a.a.r.a_2 c(String url) {
        return new m.g.a.a.r.a_2(url);
    }

    /** getStreamExtractor: the watch page of one video. */
    public m.g.a.a.u.c j(String url) {
        return new m.g.a.a.u.c(url);
    }
}
