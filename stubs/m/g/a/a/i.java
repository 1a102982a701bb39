// Stands in for the video-site extractor library's Page (m.g.a.a.i): the cursor of the next page of a list.
package m.g.a.a;

/** The address of a further page of a list. */
public class i {

    public final String url;

    public i(String url) {
        this.url = url;
    }
}
