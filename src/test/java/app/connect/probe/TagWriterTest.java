/*
 * Builds a minimal MP4 in a temp file, has TagWriter write title, album, artist, cover and year
 * into it, then parses the file again with mp4parser to check every tag and that the track's chunk
 * offset still lands on the media bytes. makeMp4 works out the chunk offset before writing
 * anything, so the stco entry points just past the mdat header. The final read goes to the raw
 * file at that offset, so it passes only if the offset still matches where mdat's payload ends up
 * after tagging.
 */
package app.connect.probe;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.boxes.apple.AppleAlbumBox;
import com.googlecode.mp4parser.boxes.apple.AppleArtistBox;
import com.googlecode.mp4parser.boxes.apple.AppleCoverBox;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;
import com.googlecode.mp4parser.boxes.apple.AppleRecordingYear2Box;
import com.googlecode.mp4parser.util.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TagWriterTest {

    /**
     * Fixed payload written into mdat; the last assertion reads exactly these bytes back at the
     * stored chunk offset, so any distinct content works here.
     */
    private static final byte[] MEDIA = "media-bytes".getBytes();

    /** ftyp, moov (mvhd + a track whose stco points at the media bytes), then mdat. */
    private static File makeMp4() throws Exception {
        File file = File.createTempFile("tagwriter", ".m4a");
        MovieBox moov = new MovieBox();
        MovieHeaderBox mvhd = new MovieHeaderBox();
        mvhd.setCreationTime(new Date());
        mvhd.setModificationTime(new Date());
        moov.addBox(mvhd);
        StaticChunkOffsetBox stco = new StaticChunkOffsetBox();
        // A one-entry array is set first so stco already has its final size when moov.getSize() is
        // taken below; swapping in the real offset later keeps the entry count, so moov's size
        // does not change.
        stco.setChunkOffsets(new long[1]);
        SampleTableBox stbl = new SampleTableBox();
        stbl.addBox(stco);
        MediaInformationBox minf = new MediaInformationBox();
        minf.addBox(stbl);
        MediaBox mdia = new MediaBox();
        mdia.addBox(minf);
        TrackBox trak = new TrackBox();
        trak.addBox(mdia);
        moov.addBox(trak);
        FileTypeBox ftyp = new FileTypeBox("M4A ", 0, Collections.singletonList("isom"));
        // mdat's payload starts after ftyp, moov and mdat's own 8-byte header (4-byte size plus
        // 4-byte type); ftyp here is 8 + 4 + 4 + 4 = 20 bytes, so a 300-byte moov would give an
        // offset of 328.
        long mdatData = ftyp.getSize() + moov.getSize() + 8;
        stco.setChunkOffsets(new long[]{mdatData});
        // The boxes must go out in the same order the offset sum assumes (ftyp, moov, mdat);
        // reordering them would leave stco pointing at the wrong bytes.
        try (FileChannel out = new FileOutputStream(file).getChannel()) {
            ftyp.getBox(out);
            moov.getBox(out);
            ByteBuffer mdat = ByteBuffer.allocate(8 + MEDIA.length);
            // The size field counts the header plus the payload: 8 + 11 = 19 for "media-bytes";
            // flip readies the buffer for the channel write.
            mdat.putInt(8 + MEDIA.length).put("mdat".getBytes()).put(MEDIA).flip();
            out.write(mdat);
        }
        return file;
    }

    @Test
    public void writesTagsThatReadBackAndKeepsTheMediaReachable() throws Exception {
        File file = makeMp4();
        byte[] cover = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};

        // The file is edited in place at this path, and the checks below open that same path.
        new TagWriter(RuntimeEnvironment.getApplication())
                .writeTags(file.getPath(), "Title", "Album", "Artist", cover, "2024");

        // A fresh IsoFile parses what is now on disk, not the box objects built in makeMp4.
        try (IsoFile iso = new IsoFile(file.getPath())) {
            assertEquals("Title", ((AppleNameBox) Path.getPath(iso, "moov/udta/meta/ilst/©nam")).getValue());
            assertEquals("Album", ((AppleAlbumBox) Path.getPath(iso, "moov/udta/meta/ilst/©alb")).getValue());
            assertEquals("Artist", ((AppleArtistBox) Path.getPath(iso, "moov/udta/meta/ilst/©ART")).getValue());
            assertEquals("2024", ((AppleRecordingYear2Box) Path.getPath(iso, "moov/udta/meta/ilst/©day")).getValue());
            assertArrayEquals(cover, ((AppleCoverBox) Path.getPath(iso, "moov/udta/meta/ilst/covr")).getCoverData());
            // moov grew in front of mdat: the chunk offset must still point at the media bytes
            long offset = ((StaticChunkOffsetBox) Path.getPath(iso, "moov/trak/mdia/minf/stbl/stco")).getChunkOffsets()[0];
            // The payload is read with RandomAccessFile rather than through the parser, so a stale
            // offset would return bytes from moov or the mdat header and fail the comparison.
            byte[] media = new byte[MEDIA.length];
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(offset);
                raf.readFully(media);
            }
            assertArrayEquals(MEDIA, media);
        }
    }
}
