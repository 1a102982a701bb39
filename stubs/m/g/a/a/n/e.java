// Stands in for the video-site extractor library's ExtractionException (m.g.a.a.n.e).
package m.g.a.a.n;

/** A page of the site could not be read. */
public class e extends Exception {

    public e(String message) {
        super(message);
    }

    public e(String message, Throwable cause) {
        super(message, cause);
    }
}
