// Stands in for the video-site extractor library's exception m.g.a.a.t.e.i.g.a_2, which the download
// task treats like a network failure.
package m.g.a.a.t.e.i.g;

/** The site refused a page (an error status). */
public class a_2 extends m.g.a.a.n.e {

    public a_2(String message) {
        super(message);
    }
}
