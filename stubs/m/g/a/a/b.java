// Stands in for the video-site extractor library's Extractor (m.g.a.a.b): fetches one page of the
// site over HTTP and reads the data the page carries (stubs/standin/SiteServer.java embeds it as JSON).
package m.g.a.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Base of the search, playlist and stream extractors: one page of the site, fetched by b(). */
public abstract class b {

    private static final String DATA_START = "<script type=\"application/json\" id=\"initial-data\">";

    /** The page this extractor reads. */
    public final String url;
    /** The data of the fetched page; null until b() ran. */
    public JSONObject page;

    protected b(String url) {
        this.url = url;
    }

    /** fetchPage: loads the page. */
    public void b() throws IOException, m.g.a.a.n.e {
        page = fetch(url);
    }

    /**
     * GETs a page of the site and returns the JSON it embeds. An error status means the site refused
     * the page ({@code m.g.a.a.t.e.i.g.a_2}); a page without data cannot be read ({@code m.g.a.a.n.e}).
     */
    public static JSONObject fetch(String pageUrl) throws IOException, m.g.a.a.n.e {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        try {
            int status = connection.getResponseCode();
            if (status >= 400) throw new m.g.a.a.t.e.i.g.a_2("HTTP " + status + " for " + pageUrl);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            }
            String html = body.toString("UTF-8");
            int start = html.indexOf(DATA_START), end = start < 0 ? -1 : html.indexOf("</script>", start);
            if (end < 0) throw new m.g.a.a.n.e("No data in " + pageUrl);
            return new JSONObject(html.substring(start + DATA_START.length(), end));
        } catch (JSONException e) {
            throw new m.g.a.a.n.e("Could not parse " + pageUrl, e);
        } finally {
            connection.disconnect();
        }
    }
}
