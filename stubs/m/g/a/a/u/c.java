// Stands in for the video-site extractor library's StreamExtractor (m.g.a.a.u.c): the watch page of one
// video with its audio and video files and related videos.
package m.g.a.a.u;

import m.g.a.a.g;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One video: read from its watch page after b(). */
public class c extends m.g.a.a.b {

    public c(String url) {
        super(url);
    }

    /** getAudioStreams */
    public List<a_2> o() throws m.g.a.a.n.e {
        List<a_2> out = new ArrayList<>();
        try {
            // Called before b(), page is still null, so this throws a NullPointerException that
            // the catch does not turn into m.g.a.a.n.e; this stub makes no check that the page was
            // fetched, unlike the library's extractors, which check that first.
            JSONArray streams = page.getJSONArray("audioStreams");
            for (int k = 0; k < streams.length(); k++) {
                JSONObject s = streams.getJSONObject(k);
                out.add(new a_2(s.getString("url"), g.valueOf(s.getString("format"))));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new m.g.a.a.n.e("Could not read the audio streams of " + url, e);
        }
        return out;
    }

    /** getVideoStreams: files with sound, and ones without (videoOnly) */
    public List<i> s() throws m.g.a.a.n.e {
        List<i> out = new ArrayList<>();
        try {
            JSONArray streams = page.getJSONArray("videoStreams");
            for (int k = 0; k < streams.length(); k++) {
                JSONObject s = streams.getJSONObject(k);
                out.add(new i(s.getString("url"), g.valueOf(s.getString("format")), s.getString("resolution"), s.getBoolean("videoOnly")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new m.g.a.a.n.e("Could not read the video streams of " + url, e);
        }
        return out;
    }

    /** getRelatedStreams */
    public f q() throws m.g.a.a.n.e {
        List<d> out = new ArrayList<>();
        try {
            JSONArray related = page.getJSONArray("related");
            for (int k = 0; k < related.length(); k++) out.add(d.of(related.getJSONObject(k)));
        } catch (JSONException e) {
            throw new m.g.a.a.n.e("Could not read the related videos of " + url, e);
        }
        return new f(out);
    }

    /** getId */
    public String g() throws m.g.a.a.n.e {
        return field("id");
    }

    /** getName */
    public String i() throws m.g.a.a.n.e {
        return field("name");
    }

    /** getThumbnailUrl */
    public String r() throws m.g.a.a.n.e {
        return field("thumbnail");
    }

    private String field(String name) throws m.g.a.a.n.e {
        try {
            return page.getString(name);
        } catch (JSONException e) {
            throw new m.g.a.a.n.e("Could not read " + name + " of " + url, e);
        }
    }
}
