// Stands in for the video-site extractor library's entry point (m.g.a.a.h): hands out the
// streaming service of the video site.
package m.g.a.a;

import com.obravel.sounds.NeededBeginningsDictionarycom;
import com.obravel.sounds.R;

import java.net.URI;

/** getService(0) is the video site. */
public final class h {

    private h() {}

    /**
     * getService: the video site (id 0), at the host and port of the watch pages strings.xml names
     * (the app names pages by full URL; only searches are built on this address).
     */
    public static k_2 getService(int serviceId) {
        String watch = NeededBeginningsDictionarycom.getAppContext().getString(R.string.video_page_url_prefix);
        return new k_2(URI.create(watch).resolve("/").toString());
    }
}
