// Stands in for the video-site extractor library's StreamInfoItem (m.g.a.a.u.d): a video in a list.
package m.g.a.a.u;

import org.json.JSONException;
import org.json.JSONObject;

/** A video entry of a list: besides the InfoItem fields its length, uploader, artist and views. */
public class d extends m.g.a.a.c {

    public final long duration, viewCount;
    public final String uploaderName, artist;

    /**
     * The library's item gets these through setters; this stub fixes them once here.
     */
    public d(String url, String name, String thumbnailUrl, long duration, String uploaderName, String artist, long viewCount) {
        super(a_2.STREAM, url, name, thumbnailUrl);
        this.duration = duration;
        this.uploaderName = uploaderName;
        this.artist = artist;
        this.viewCount = viewCount;
    }

    /** Reads an entry as the site's pages give it. */
    public static d of(JSONObject item) throws JSONException {
        return new d(item.getString("url"), item.getString("name"), item.getString("thumbnail"), item.getLong("duration"),
                item.getString("uploader"), item.getString("artist"), item.getLong("views"));
    }

    /** getDuration, in seconds */
    public long g() {
        return duration;
    }

    /** getUploaderName */
    public String j() {
        return uploaderName;
    }

    /** The performer's name */
    public String k() {
        return artist;
    }

    /** getViewCount */
    public long l() {
        return viewCount;
    }
}
