/*
 * Calls each MediaUrlResolver lookup directly for one fixed item. Each test checks the format
 * number the stage writes on the item and that the link it leaves answers with the right media
 * type. Audio stages leave their link in resolvedUrl, and video stages in alternateUrl. The last
 * test covers how the shared cookie client merges cookies for one host.
 */
package app.connect.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.Collections;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each lookup stage against its stand-in service gives a link that downloads (the video extractor stage: ConnectionAttemptTest). */
@RunWith(RobolectricTestRunner.class)
public class MediaUrlResolverTest {

    Context ctx;
    DownloadItem item;

    @Before
    public void setUp() throws Exception {
        ctx = OnlineTestSupport.online(true);
        item = OnlineTestSupport.video("RyL71B9opcK");
    }

    /** The link answers 200 with a media type of the wanted kind ("audio/" or "video/"). */
    static void assertDownloads(String url, String type) throws IOException {
        // The URL is the assertion message, so a failure names the link. try-with-resources closes
        // the response.
        try (Response response = HttpClient.fetchResponse(url)) {
            assertEquals(url, 200, response.code());
            assertTrue(url, response.header("Content-Type").startsWith(type));
        }
    }

    /**
     * Each audio stage writes its own number into item.format: 0 to 3 for the four services and 4
     * for the extractor.
     */
    void assertAudio(boolean ok, int format) throws IOException {
        assertTrue(ok);
        assertEquals(format, item.format);
        assertDownloads(item.resolvedUrl, "audio/");
    }

    @Test
    public void service1() throws Exception {
        assertAudio(MediaUrlResolver.tryPrimaryLookup(ctx, item), 0);
    }

    @Test
    public void service2() throws Exception {
        assertAudio(MediaUrlResolver.trySecondaryLookup(ctx, item), 1);
    }

    @Test
    public void service3() throws Exception {
        assertAudio(MediaUrlResolver.tryTertiaryLookup(ctx, item), 2);
    }

    @Test
    public void service4KeepsItsCookies() throws Exception {
        assertAudio(MediaUrlResolver.tryFormattedLookup(ctx, item), 3);
        // The stage leaves a cookie-style name=value header on the item, and the header is printed
        // if the check fails.
        assertTrue(item.customHeader, item.customHeader.contains("="));
    }

    @Test
    public void extractorM4a() throws Exception {
        assertAudio(MediaUrlResolver.tryFindMatchingLink(ctx, item, false), 4);
        assertTrue(item.resolvedUrl.endsWith(".m4a"));
    }

    /** With keepResolvedUrl the m4a link goes to previousUrl and resolvedUrl keeps its value. */
    @Test
    public void extractorToggleKeepsResolvedUrl() throws Exception {
        // A preset link that the toggle must leave untouched, while the m4a link lands in
        // previousUrl.
        item.resolvedUrl = "http://127.0.0.1:8765/media/RyL71B9opcK.mp3";
        assertTrue(MediaUrlResolver.tryFindMatchingLink(ctx, item, true));
        assertEquals("http://127.0.0.1:8765/media/RyL71B9opcK.mp3", item.resolvedUrl);
        assertDownloads(item.previousUrl, "audio/mp4");
    }

    @Test
    public void service6() throws Exception {
        assertTrue(MediaUrlResolver.tryParameterLookup(ctx, item));
        assertDownloads(item.alternateUrl, "video/");
    }

    @Test
    public void service2Video() throws Exception {
        assertTrue(MediaUrlResolver.tryAlternateLookup(ctx, item));
        assertDownloads(item.alternateUrl, "video/");
    }

    @Test
    public void redirectProbe() throws Exception {
        assertTrue(MediaUrlResolver.pollForRedirectUrl(ctx, item, false, false));
        assertDownloads(item.alternateUrl, "video/");
    }

    /** A later response's cookie keeps the host's earlier session cookie. */
    @Test
    public void laterCookieKeepsTheSession() {
        HttpUrl url = HttpUrl.parse("http://cookies.test/s3/token");
        // This is the jar that cookieClient itself uses, not one built for the test.
        CookieJar jar = HttpClient.cookieClient.cookieJar();
        jar.saveFromResponse(url, Collections.singletonList(Cookie.parse(url, "s3_session=a; path=/")));
        jar.saveFromResponse(url, Collections.singletonList(Cookie.parse(url, "XSRF-TOKEN=b; path=/")));
        // Both cookies come back: the newer XSRF-TOKEN first, with the session cookie from the
        // first response still kept behind it.
        assertEquals("[XSRF-TOKEN=b; path=/, s3_session=a; path=/]", jar.loadForRequest(url).toString());
    }
}
