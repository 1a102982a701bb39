package app.connect.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Track info: which result of the track search matches "title" and "artist". */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Before
    public void setUp() throws Exception {
        // The lookups in these tests go to SiteServer.
        OnlineTestSupport.online(true);
    }

    /** Two songs of that name: the artist picks the second; the artwork comes in the asked size. */
    @Test
    public void artistPicksTheResult() throws Exception {
        TrackInfo info = new TrackInfo("Quiet Storm", "Stella Reed");
        assertTrue(info.isMatched());
        assertEquals("Quiet Storm", info.getSongTitle());
        assertEquals("Stella Reed", info.getArtistName());
        assertEquals("Whistle Sessions", info.getAlbumName());
        // formatUrl puts the asked size into the artwork name, so 300 gives a link ending in
        // "/300x300bb.jpg".
        assertTrue(info.formatUrl(300).endsWith("/300x300bb.jpg"));
        MediaUrlResolverTest.assertDownloads(info.formatUrl(300), "image/");
    }

    @Test
    public void noMatch() {
        assertFalse(new TrackInfo("Quiet Storm", "Someone Else").isMatched());
        // A null artist with a title that finds nothing.
        assertFalse(new TrackInfo("Zzz Qqq", null).isMatched());
        // an artist of two words needs the song's words in the input too
        assertFalse(new TrackInfo("Nova Rivers", "Nova Rivers").isMatched());
    }

    /** A single result is taken without the artist check. */
    @Test
    public void singleResult() {
        // "Golden Fire" has one result, so its artist is taken though the input names someone
        // else.
        assertEquals("Jasper Bloom", new TrackInfo("Golden Fire", "Someone Else").getArtistName());
    }

    /** An artist of three words or more is matched without the title check. */
    @Test
    public void longArtistNameSkipsTitle() {
        // A three-word artist, so the returned title need not match the input.
        assertEquals("Silver Sky", new TrackInfo("Silver Morning", "The Morning Ravens").getSongTitle());
    }
}
