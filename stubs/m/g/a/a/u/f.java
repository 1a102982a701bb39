// Stands in for the video-site extractor library's StreamInfoItemsCollector (m.g.a.a.u.f): the videos
// a watch page lists as related.
package m.g.a.a.u;

import java.util.Collections;
import java.util.List;

/** The related videos of a watch page. */
public class f {

    public final List<d> items;

    public f(List<d> items) {
        this.items = Collections.unmodifiableList(items);
    }

    /** getItems */
    public List<d> j() {
        return items;
    }
}
