// Stands in for the video-site extractor library's InfoItem (m.g.a.a.c): one entry of a list page.
package m.g.a.a;

/** An entry of a search or playlist page: a video or a channel. */
public class c {

    /** InfoType. */
    public enum a_2 { STREAM, CHANNEL }

    public final a_2 type;
    public final String url, name, thumbnailUrl;

    public c(a_2 type, String url, String name, String thumbnailUrl) {
        this.type = type;
        this.url = url;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
    }

    /** getInfoType */
    public a_2 a() {
        return type;
    }

    /** getName */
    public String b() {
        return name;
    }

    /** getThumbnailUrl */
    public String d() {
        return thumbnailUrl;
    }

    /** getUrl */
    public String e() {
        return url;
    }
}
