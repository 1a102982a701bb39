// Part of the stand-in site and services server (SiteServer): the media files it makes on request
// (MP3, MP4 with moov/mdat, images with one solid shape, the update package).
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Generates small but well-formed media files: every file is silent or grey, its length is the item's. */
final class MediaFiles {

    private MediaFiles() {}

    // ---- MP3: MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono; every frame is a silent frame ----

    static byte[] mp3(int seconds) {
        int frameLength = 144 * 32000 / 44100; // 104 bytes, no padding
        int frames = (int) Math.ceil(seconds * 44100.0 / 1152);
        byte[] out = new byte[frames * frameLength];
        for (int i = 0; i < frames; i++) {
            int at = i * frameLength;
            out[at] = (byte) 0xFF;
            out[at + 1] = (byte) 0xFB; // sync, MPEG-1, Layer III, no CRC
            out[at + 2] = (byte) 0x10; // bitrate index 1 (32 kbit/s), 44.1 kHz, no padding
            out[at + 3] = (byte) 0xC4; // mono, original; side information and main data stay zero
        }
        return out;
    }

    // ---- MP4: ftyp, moov, mdat; an AAC-LC track and/or an H.264 track ----

    private static final int AUDIO_RATE = 44100;
    /** One silent AAC-LC raw data block (mono): a channel element with no spectral data, then END. */
    private static final byte[] SILENT_AAC = {0x00, 0x00, 0x00, 0x07};

    /**
     * Builds an MP4 of the given length; height 0 leaves the video track out, audio false the audio
     * track. A padded size above the natural one is reached with a trailing free box (zeros, written
     * by the caller: the returned head is followed by {@code padTo - head.length} zero bytes).
     */
    static byte[] mp4(int seconds, boolean audio, int height, boolean m4a) throws IOException {
        int audioSamples = audio ? (int) Math.ceil(seconds * (double) AUDIO_RATE / 1024) : 0;
        int width = height * 16 / 9;
        byte[][] frames = new byte[height > 0 ? Math.max(1, seconds) : 0][];
        for (int i = 0; i < frames.length; i++) frames[i] = idrFrame(width, height, i % 2);
        byte[] ftyp = box("ftyp", m4a ? bytes("M4A ", 0, "M4A mp42isom") : bytes("isom", 0x200, "isomiso2avc1mp41"));

        // mdat content: all audio samples, then all video samples (one chunk per track)
        ByteArrayOutputStream mdat = new ByteArrayOutputStream();
        for (int i = 0; i < audioSamples; i++) mdat.write(SILENT_AAC);
        int videoStart = mdat.size();
        for (byte[] frame : frames) mdat.write(frame);

        // moov is written twice: the second pass knows where mdat starts
        byte[] moov = moov(seconds, audioSamples, frames, width, height, 0, 0);
        long mdatData = ftyp.length + moov.length + 8;
        moov = moov(seconds, audioSamples, frames, width, height, mdatData, mdatData + videoStart);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ftyp);
        out.write(moov);
        out.write(box("mdat", mdat.toByteArray()));
        return out.toByteArray();
    }

    /** The header of a free box that fills {@code size} bytes (its body is zeros). */
    static byte[] freeBoxHeader(long size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt((int) size);
        d.writeBytes("free");
        return out.toByteArray();
    }

    private static byte[] moov(int seconds, int audioSamples, byte[][] frames, int width, int height,
                               long audioOffset, long videoOffset) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(fullBox("mvhd", 0, bytes(0, 0, 1000, seconds * 1000, 0x00010000, (short) 0x0100, (short) 0, 0, 0,
                matrix(), 0, 0, 0, 0, 0, 0, 3)));
        int trackId = 1;
        if (audioSamples > 0) {
            byte[] esds = fullBox("esds", 0, concat(
                    descriptor(0x03, concat(bytes((short) trackId, (byte) 0),
                            descriptor(0x04, concat(bytes((byte) 0x40, (byte) 0x15, (byte) 0, (short) 0, 32000, 32000),
                                    descriptor(0x05, new byte[]{0x12, 0x08}))), // AAC-LC, 44.1 kHz, mono
                            descriptor(0x06, new byte[]{0x02})))));
            byte[] mp4a = box("mp4a", concat(bytes(0, (short) 0, (short) 1, 0, 0, (short) 1, (short) 16, (short) 0, (short) 0,
                    AUDIO_RATE << 16), esds));
            content.write(trak(trackId++, seconds, AUDIO_RATE, (long) audioSamples * 1024, "soun", 0, 0,
                    fullBox("smhd", 0, bytes(0)), mp4a, audioSamples, 1024, SILENT_AAC.length, null, audioOffset));
        }
        if (frames.length > 0) {
            byte[] sps = sps(width, height), pps = pps();
            byte[] avcC = box("avcC", concat(bytes((byte) 1, (byte) 66, (byte) 0xC0, (byte) level(width, height), (byte) 0xFF, (byte) 0xE1,
                    (short) sps.length), sps, bytes((byte) 1, (short) pps.length), pps));
            byte[] avc1 = box("avc1", concat(bytes(0, (short) 0, (short) 1, (short) 0, (short) 0, 0, 0, 0,
                    (short) width, (short) height, 0x00480000, 0x00480000, 0, (short) 1), new byte[32],
                    bytes((short) 0x18, (short) -1), avcC));
            int[] sizes = new int[frames.length];
            for (int i = 0; i < frames.length; i++) sizes[i] = frames[i].length;
            content.write(trak(trackId, seconds, 1000, frames.length * 1000L, "vide", width, height,
                    fullBox("vmhd", 1, bytes((short) 0, (short) 0, (short) 0, (short) 0)), avc1, frames.length, 1000, 0, sizes, videoOffset));
        }
        return box("moov", content.toByteArray());
    }

    private static byte[] trak(int id, int seconds, int timescale, long duration, String handler, int width, int height,
                               byte[] mediaHeader, byte[] sampleEntry, int samples, int sampleDelta, int sampleSize,
                               int[] sizes, long chunkOffset) throws IOException {
        byte[] tkhd = fullBox("tkhd", 3, bytes(0, 0, id, 0, seconds * 1000, 0, 0, (short) 0, (short) 0,
                (short) (width == 0 ? 0x0100 : 0), (short) 0, matrix(), width << 16, height << 16));
        byte[] mdhd = fullBox("mdhd", 0, bytes(0, 0, timescale, (int) duration, (short) 0x55C4, (short) 0));
        byte[] hdlr = fullBox("hdlr", 0, concat(bytes(0), handler.getBytes(StandardCharsets.US_ASCII), new byte[12],
                (handler.equals("soun") ? "SoundHandler\0" : "VideoHandler\0").getBytes(StandardCharsets.US_ASCII)));
        byte[] dinf = box("dinf", fullBox("dref", 0, concat(bytes(1), fullBox("url ", 1, new byte[0]))));
        ByteArrayOutputStream stsz = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(stsz);
        d.writeInt(sizes == null ? sampleSize : 0);
        d.writeInt(samples);
        if (sizes != null) for (int size : sizes) d.writeInt(size);
        byte[] stbl = box("stbl", concat(
                fullBox("stsd", 0, concat(bytes(1), sampleEntry)),
                fullBox("stts", 0, bytes(1, samples, sampleDelta)),
                fullBox("stsc", 0, bytes(1, 1, samples, 1)),
                fullBox("stsz", 0, stsz.toByteArray()),
                fullBox("stco", 0, bytes(1, (int) chunkOffset))));
        byte[] minf = box("minf", concat(mediaHeader, dinf, stbl));
        return box("trak", concat(tkhd, box("mdia", concat(mdhd, hdlr, minf))));
    }

    private static Object[] matrix() {
        return new Object[]{0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
    }

    // ---- H.264 Baseline: parameter sets and grey IDR frames (every macroblock I_16x16, DC prediction, no residual) ----

    private static byte[] sps(int width, int height) {
        int mbHeight = (height + 15) / 16;
        Bits b = new Bits();
        b.u(8, 0x67).u(8, 66).u(8, 0xC0).u(8, level(width, height)); // NAL header, Baseline, constraint flags
        b.ue(0).ue(0).ue(2).ue(0).u(1, 0);          // sps id, log2_max_frame_num-4, poc type 2, no references
        b.ue(width / 16 - 1).ue(mbHeight - 1).u(1, 1).u(1, 1);
        int crop = (mbHeight * 16 - height) / 2;
        if (crop > 0) b.u(1, 1).ue(0).ue(0).ue(0).ue(crop); else b.u(1, 0);
        return b.u(1, 0).trailing(); // no VUI
    }

    /** The lowest level whose frame size (in macroblocks) holds the picture: 3.0, 3.1 or 4.0. */
    private static int level(int width, int height) {
        int macroblocks = (width / 16) * ((height + 15) / 16);
        return macroblocks <= 1620 ? 30 : macroblocks <= 3600 ? 31 : 40;
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.u(8, 0x68).ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0);
        b.se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0);
        return b.trailing();
    }

    /** One IDR picture, as a length-prefixed NAL unit. */
    private static byte[] idrFrame(int width, int height, int idrPicId) {
        int macroblocks = (width / 16) * ((height + 15) / 16);
        Bits b = new Bits();
        b.u(8, 0x65).ue(0).ue(7).ue(0).u(4, 0).ue(idrPicId); // first mb, I slice, pps 0, frame_num 0
        b.u(1, 0).u(1, 0).se(0).ue(1);                        // ref pic marking, qp delta, no deblocking
        for (int i = 0; i < macroblocks; i++) b.u(8, 0x27);   // mb_type I_16x16_2_0_0, chroma DC, qp 0, no DC coefficients
        byte[] nal = b.trailing();
        byte[] out = new byte[nal.length + 4];
        out[0] = (byte) (nal.length >>> 24);
        out[1] = (byte) (nal.length >>> 16);
        out[2] = (byte) (nal.length >>> 8);
        out[3] = (byte) nal.length;
        System.arraycopy(nal, 0, out, 4, nal.length);
        return out;
    }

    /** Bit writer for H.264 syntax elements; trailing() adds the stop bit and emulation prevention bytes. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, count;

        Bits u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >>> i) & 1);
                if (++count == 8) { out.write(current); current = 0; count = 0; }
            }
            return this;
        }

        Bits ue(int value) {
            int code = value + 1, length = 32 - Integer.numberOfLeadingZeros(code);
            return u(length - 1, 0).u(length, code);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        byte[] trailing() {
            u(1, 1);
            while (count != 0) u(1, 0);
            byte[] raw = out.toByteArray();
            ByteArrayOutputStream escaped = new ByteArrayOutputStream();
            int zeros = 0;
            for (byte value : raw) {
                if (zeros >= 2 && (value & 0xFF) <= 3) { escaped.write(3); zeros = 0; }
                escaped.write(value);
                zeros = value == 0 ? zeros + 1 : 0;
            }
            return escaped.toByteArray();
        }
    }

    // ---- images: a filled circle on a plain background ----

    /** A JPEG or PNG of the given size: one circle in the colour the key picks. */
    static byte[] image(String key, int width, int height, String format) throws IOException {
        int hue = key.hashCode();
        int shape = 0xFF000000 | (hue & 0x7F7F7F) + 0x404040, background = 0xFFF2F2F2;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int cx = width / 2, cy = height / 2, r = Math.min(width, height) * 2 / 5;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                long dx = x - cx, dy = y - cy;
                img.setRGB(x, y, dx * dx + dy * dy <= (long) r * r ? shape : background);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    // ---- the update package: a zip archive in the shape of an Android package ----

    static byte[] updatePackage(int versionCode) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry manifest = new ZipEntry("META-INF/MANIFEST.MF");
            manifest.setTime(1700000000000L + versionCode * 86400000L); // the same bytes for the same version
            zip.putNextEntry(manifest);
            zip.write(("Manifest-Version: 1.0\nVersion-Code: " + versionCode + "\n").getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
            ZipEntry payload = new ZipEntry("classes.dex");
            payload.setMethod(ZipEntry.STORED);
            payload.setTime(manifest.getTime());
            byte[] body = new byte[256 * 1024];
            java.util.Random random = new java.util.Random(versionCode);
            random.nextBytes(body);
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(body);
            payload.setSize(body.length);
            payload.setCrc(crc.getValue());
            zip.putNextEntry(payload);
            zip.write(body);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // ---- byte helpers ----

    static byte[] box(String type, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(content.length + 8);
        d.writeBytes(type);
        d.write(content);
        return out.toByteArray();
    }

    private static byte[] fullBox(String type, int flags, byte[] content) throws IOException {
        return box(type, concat(bytes(flags), content)); // version 0, 24-bit flags
    }

    private static byte[] descriptor(int tag, byte[] content) throws IOException {
        return concat(new byte[]{(byte) tag, (byte) content.length}, content);
    }

    /** Big-endian bytes of Integers, Shorts, Bytes, Strings (ASCII) and nested arrays of those. */
    private static byte[] bytes(Object... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        for (Object value : values) {
            if (value instanceof Integer) d.writeInt((Integer) value);
            else if (value instanceof Short) d.writeShort((Short) value);
            else if (value instanceof Byte) d.writeByte((Byte) value);
            else if (value instanceof String) d.writeBytes((String) value);
            else d.write(bytes((Object[]) value));
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }
}
