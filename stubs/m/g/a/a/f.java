// Stands in for the video-site extractor library's ListExtractor (m.g.a.a.f) and its InfoItemsPage
// (f.a_2): a list of the site read page by page.
package m.g.a.a;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A paged list of the site; each page names the URL of the next one. */
public abstract class f<R extends c> extends b {

    protected f(String url) {
        super(url);
    }

    /** getInitialPage: the items of the fetched page. */
    public a_2<R> o() throws IOException, m.g.a.a.n.e {
        return items(page);
    }

    /** getPage: fetches and reads the page a previous page pointed to. */
    public a_2<R> q(i next) throws IOException, m.g.a.a.n.e {
        return items(fetch(next.url));
    }

    @SuppressWarnings("unchecked")
    private a_2<R> items(JSONObject data) throws m.g.a.a.n.e {
        try {
            JSONArray array = data.getJSONArray("items");
            List<R> items = new ArrayList<>();
            for (int k = 0; k < array.length(); k++) {
                JSONObject item = array.getJSONObject(k);
                String type = item.getString("type");
                items.add((R) (type.equals("stream") ? m.g.a.a.u.d.of(item)
                        : new c(c.a_2.CHANNEL, item.getString("url"), item.getString("name"), item.optString("thumbnail"))));
            }
            return new a_2<>(items, data.isNull("next") ? null : new i(data.getString("next")));
        } catch (JSONException e) {
            throw new m.g.a.a.n.e("Could not read the list " + url, e);
        }
    }

    /** InfoItemsPage: the items of one page and the page after it. */
    public static class a_2<T> {
        public final List<T> items;
        public final i nextPage;

        public a_2(List<T> items, i nextPage) {
            this.items = Collections.unmodifiableList(items);
            this.nextPage = nextPage;
        }

        /** getItems */
        public List<T> b() {
            return items;
        }

        /** getNextPage */
        public i c() {
            return nextPage;
        }

        /** hasNextPage */
        public boolean d() {
            return nextPage != null;
        }
    }
}
