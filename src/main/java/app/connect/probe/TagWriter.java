/*
 * Writes title, year, album, artist and optional cover art as item boxes in an MP4 file's
 * metadata, using mp4parser, and rewrites the file in place. writeTags parses the file, finds or
 * creates the user-data, meta and item-list boxes under the movie box, and fills them. It uses a
 * free (padding) box to absorb growth where it can. When the movie box still grows and sits before
 * the media data, it shifts every chunk offset by the growth. It then serializes the movie box,
 * calls moveTail to make room when the size changed, and writes the new bytes at the movie box's
 * original offset. ByteCollector holds the serialized bytes between those steps.
 */
package app.connect.probe;

import android.content.Context;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.FreeBox;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.googlecode.mp4parser.boxes.apple.AppleAlbumBox;
import com.googlecode.mp4parser.boxes.apple.AppleArtistBox;
import com.googlecode.mp4parser.boxes.apple.AppleCoverBox;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;
import com.googlecode.mp4parser.boxes.apple.AppleRecordingYear2Box;
import com.googlecode.mp4parser.util.Path;
import com.obravel.sounds.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.List;

public class TagWriter {
    public final Context appContext;

    public TagWriter(Context context) {
        appContext = context;
    }

    /**
     * Adds delta to each chunk offset, so offsets that point into media data stay right after that
     * data moves delta bytes later. Boxes come from the first path query, or from the second only
     * when the first finds none.
     */
    public final void shiftChunkOffsets(MovieBox moov, long delta) {
        List<ChunkOffsetBox> offsets = Path.getPaths((Box) moov, StringResources.getString(appContext, R.string.VariousSwitchingCulture));
        if (offsets.isEmpty()) {
            offsets = Path.getPaths((Box) moov, StringResources.getString(appContext, R.string.GiveScottCharms));
        }
        for (ChunkOffsetBox coff : offsets) {
            long[] cOffsets = coff.getChunkOffsets();
            for (int i = 0; i < cOffsets.length; i++) {
                // The array from getChunkOffsets is changed element by element. For example, delta
                // 300 turns an offset of 5000 into 5300.
                cOffsets[i] = cOffsets[i] + delta;
            }
        }
    }

    /**
     * Depth-first search that returns the first free box in document order, looking inside every
     * nested container before moving to the next sibling. It returns null when there is none. Each
     * visited box type is printed to standard error.
     */
    public FreeBox findFreeBox(Container container) {
        for (Box box : container.getBoxes()) {
            System.err.println(box.getType());
            if (box instanceof FreeBox) {
                return (FreeBox) box;
            } else if (box instanceof Container) {
                FreeBox freeBox = findFreeBox((Container) box);
                if (freeBox != null) {
                    return freeBox;
                }
            }
        }
        return null;
    }

    // Decided by which of the two top-level box types comes first
    public final boolean moovBeforeMdat(IsoFile isoFile) {
        // A match for this path query settles the answer as false before the box order is checked.
        if (Path.getPath(isoFile, StringResources.getString(appContext, R.string.FccOffEarly)) != null) {
            return false;
        }
        for (Box box : isoFile.getBoxes()) {
            if (StringResources.getString(appContext, R.string.DoremiGopinathNokiadeveloped).equals(box.getType())) {
                return true;
            } else if (StringResources.getString(appContext, R.string.UsaConsumerLess).equals(box.getType())) {
                return false;
            }
        }
        // Neither box type appears at top level, so the file is not treated as a usable MP4.
        throw new RuntimeException();
    }

    // Moves everything from start onward forward by length bytes and returns a writable channel on the file
    public FileChannel moveTail(File file, long start, long length) throws IOException {

        // The first channel only reads the tail, and it is closed and reopened with another mode
        // before writing.
        FileChannel mp4File = new RandomAccessFile(file, StringResources.getString(appContext, R.string.WhileDeviceSolutionSoftwareedit)).getChannel();
        File tempFile = File.createTempFile(StringResources.getString(appContext, R.string.RcsBackgroundeditOpensource), StringResources.getString(appContext, R.string.MechanicalNrtSelfieCentralCtype));

        FileChannel temp = new RandomAccessFile(tempFile, StringResources.getString(appContext, R.string.SignaledPalmClarkeCloseHigh)).getChannel();
        mp4File.position(start);
        // Example: a 1000-byte file with start 100 and length 50 copies bytes 100..999, 900 bytes,
        // into the temp file. Those bytes are written back at 150..1049 and the file grows to 1050
        // bytes.
        temp.transferFrom(mp4File, 0, mp4File.size()-start);// copies everything after start into the temp file
        mp4File.close();
        mp4File = new RandomAccessFile(file, StringResources.getString(appContext, R.string.SignaledPalmClarkeCloseHigh)).getChannel();
        // Bytes from start to start + length keep their old contents. The caller overwrites them
        // with the new box.
        mp4File.position(start + length);
        long totalWritten = 0;
        temp.position(0);

        do {
            // transferTo may move fewer bytes than asked, so the loop keeps going from
            // totalWritten until the whole temp file is copied.
            long written = temp.transferTo(totalWritten, temp.size() - totalWritten, mp4File);
            totalWritten += written;
            if(totalWritten != temp.size()) {
                System.out.println(totalWritten);
            }
        } while (totalWritten != temp.size());

        System.out.println(totalWritten);
        temp.close();
        tempFile.delete();

        // The channel is returned open, so the caller must close it.
        return mp4File;
    }

    /**
     * Throws FileNotFoundException for a missing file and IllegalStateException for one it cannot
     * write. It also throws when the file has no top-level movie box, because get(0) runs on an
     * empty list.
     */
    public void writeTags(String filePath, String title, String album, String artist, byte[] albumArt, String year) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) throw new FileNotFoundException();
        if (!file.canWrite()) {
            throw new IllegalStateException();
        }

        IsoFile isoFile = new IsoFile(filePath);
        MovieBox moov = isoFile.getBoxes(MovieBox.class).get(0);
        // Padding is looked up before any boxes are added, so a free box created below is not
        // found here.
        FreeBox padding = findFreeBox(moov);

        boolean moovFirst = moovBeforeMdat(isoFile);

        // sizeBefore is the baseline for growth. Every size difference below, sizeAfter -
        // sizeBefore, is how many bytes the file must move.
        long sizeBefore = moov.getSize();

        // Byte offset of the first top-level moov box, the box type moovBeforeMdat looks for. This is
        // where the new moov bytes are written.
        long moovOffset = 0;
        for (Box box : isoFile.getBoxes()) {
            if (StringResources.getString(appContext, R.string.DoremiGopinathNokiadeveloped).equals(box.getType())) {
                break;
            }
            // If no box of that type is found, moovOffset ends as the sum of all top-level box
            // sizes.
            moovOffset += box.getSize();
        }
        UserDataBox userData = ((UserDataBox) Path.getPath(moov, StringResources.getString(appContext, R.string.SaaRcsMldMechanical)));
        if (userData == null) {
            userData = new UserDataBox();
            moov.addBox(userData);
        }
        MetaBox meta = ((MetaBox) Path.getPath(userData, StringResources.getString(appContext, R.string.BaseRcsCreatesTicketingTelephones)));
        if (meta == null) {
            meta = new MetaBox();
            HandlerBox hdlr = new HandlerBox();
            // A newly created meta box gets a handler box first, ahead of the item list added
            // next.
            hdlr.setHandlerType(StringResources.getString(appContext, R.string.BluetoothCameraSuchTermNew));
            meta.addBox(hdlr);
            userData.addBox(meta);
        }
        AppleItemListBox ilst = (((AppleItemListBox) Path.getPath(meta, StringResources.getString(appContext, R.string.PhonesPhantomMmfMova))));
        if (ilst == null) {
            ilst = new AppleItemListBox();
            meta.addBox(ilst);
        }
        if (padding == null) {
            // With no existing padding, a 128 KiB free box is added. Its own bytes then count as
            // growth, so the first tagging of such a file moves the tail.
            padding = new FreeBox(128 * 1024);
            meta.addBox(padding);
        }
        AppleNameBox nam = (AppleNameBox) Path.getPath(ilst, "©nam");
        if (nam == null) {
            nam = new AppleNameBox();
        }
        // Country and language are set to 0 on every item box before its value.
        nam.setDataCountry(0);
        nam.setDataLanguage(0);
        nam.setValue(title);
        ilst.addBox(nam);

        AppleRecordingYear2Box nday = (AppleRecordingYear2Box) Path.getPath(ilst, StringResources.getString(appContext, R.string.WaybackSipuraBackSamsung));
        if (nday == null) {
            nday = new AppleRecordingYear2Box();
        }
        nday.setDataCountry(0);
        nday.setDataLanguage(0);
        nday.setValue(year);
        ilst.addBox(nday);

        AppleAlbumBox alb = (AppleAlbumBox) Path.getPath(ilst, StringResources.getString(appContext, R.string.ThirdpartyFormatsPay));
        if (alb == null) {
            alb = new AppleAlbumBox();
        }
        alb.setDataCountry(0);
        alb.setDataLanguage(0);
        alb.setValue(album);
        ilst.addBox(alb);

        AppleArtistBox art = (AppleArtistBox) Path.getPath(ilst, StringResources.getString(appContext, R.string.VideoKwsCloningDownloaded));
        if (art == null) {
            art = new AppleArtistBox();
        }

        art.setDataCountry(0);
        art.setDataLanguage(0);
        art.setValue(artist);
        ilst.addBox(art);

        // Cover art is written only when bytes are given; a null albumArt leaves any existing
        // cover as it is.
        if (albumArt != null) {
            AppleCoverBox covr = (AppleCoverBox) Path.getPath(ilst, StringResources.getString(appContext, R.string.LinkseditThumbAuditory));
            if (covr == null) {
                covr = new AppleCoverBox();
            }
            covr.setDataCountry(0);
            covr.setDataLanguage(0);
            covr.setJpg(albumArt);
            ilst.addBox(covr);
        }

        long sizeAfter = moov.getSize();

        // Growth is taken out of the padding when the padding is strictly larger than it. Example:
        // 4096 bytes of padding and 300 bytes of new tags leave 3796 bytes of padding and net
        // growth 0, so nothing moves. When the padding was just added, its own bytes are part of
        // the growth, and the padding stays as it is.
        if (padding.getData().limit() > sizeAfter - sizeBefore) {
            padding.setData(ByteBuffer.allocate((int) (padding.getData().limit() - (sizeAfter - sizeBefore))));
            // Size is measured again after shrinking so that the checks below use the net growth.
            sizeAfter = moov.getSize();
        }

        // Offsets are shifted before moov is serialized, so the written box carries them. The
        // shift happens only when moovBeforeMdat reported true.
        if (moovFirst && sizeAfter - sizeBefore != 0) {
            shiftChunkOffsets(moov, sizeAfter - sizeBefore);
        }
        // The movie box is serialized into memory before the file is closed and rewritten.
        ByteCollector bc = new ByteCollector();
        moov.getBox(Channels.newChannel(bc));
        // The parsed file is closed before new channels are opened on the same path.
        isoFile.close();
        FileChannel channel;
        // With zero net growth the new movie box is exactly as long as the old one and overwrites
        // it without moving anything.
        if (sizeAfter - sizeBefore != 0) {
            channel = moveTail(file, moovOffset, (sizeAfter - sizeBefore) );
        } else  {
            channel = new RandomAccessFile(file, StringResources.getString(appContext, R.string.SignaledPalmClarkeCloseHigh)).getChannel();
        }
        channel.position(moovOffset);
        // bc.size() bounds the write, because the array from getBytes can be longer than the bytes
        // written into it.
        channel.write(ByteBuffer.wrap(bc.getBytes(), 0, bc.size()));
        channel.close();
    }

    // Gives access to the internal buffer without copying it
    public static class ByteCollector extends ByteArrayOutputStream {
        public ByteCollector() {}

        /**
         * Returns the backing array, whose length can exceed size(). Only the first size() bytes
         * are valid.
         */
        public byte[] getBytes() {
            return buf;
        }
    }
}
