package com.BrimeVio.music;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The artist, album and year of a track file's ID3 tag.
 */
public class TrackMetadata {
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * Reads an ID3v2 tag at the start of the stream, or else the ID3v1 tag in its last 128 bytes;
     * null when the file has neither.
     */
    static TrackMetadata read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] head = new byte[10];
        int got = readFully(in, head);
        if (got == 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
            byte[] tag = new byte[syncSafe(head, 6)];
            readFully(in, tag);
            TrackMetadata metadata = readFrames(tag, head[3]);
            if (metadata != null) {
                return metadata;
            }
        }
        // Keeps the last 128 bytes read, starting with the header bytes already taken.
        byte[] tail = Arrays.copyOf(head, got);
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream window = new ByteArrayOutputStream();
        window.write(tail, 0, tail.length);
        for (int n; (n = in.read(buffer)) > 0; ) {
            window.write(buffer, 0, n);
            if (window.size() > 65536) {
                byte[] all = window.toByteArray();
                window.reset();
                window.write(all, all.length - 128, 128);
            }
        }
        byte[] all = window.toByteArray();
        if (all.length < 128) {
            return null;
        }
        int at = all.length - 128;
        if (all[at] != 'T' || all[at + 1] != 'A' || all[at + 2] != 'G') {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = text(all, at + 33, 30);
        metadata.album = text(all, at + 63, 30);
        metadata.year = text(all, at + 93, 4);
        return metadata;
    }

    private static int readFully(DataInputStream in, byte[] into) throws IOException {
        int total = 0;
        for (int n; total < into.length && (n = in.read(into, total, into.length - total)) > 0; ) {
            total += n;
        }
        return total;
    }

    private static int syncSafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    /**
     * The text frames of an ID3v2.2, 2.3 or 2.4 tag: TPE1/TP1, TALB/TAL and TYER/TDRC/TYE.
     */
    private static TrackMetadata readFrames(byte[] tag, int version) {
        TrackMetadata metadata = new TrackMetadata();
        boolean found = false;
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        for (int at = 0; at + headerLength <= tag.length && tag[at] != 0; ) {
            String id = new String(tag, at, idLength, StandardCharsets.ISO_8859_1);
            int size;
            if (version == 2) {
                size = (tag[at + 3] & 0xff) << 16 | (tag[at + 4] & 0xff) << 8 | (tag[at + 5] & 0xff);
            } else if (version == 4) {
                size = syncSafe(tag, at + 4);
            } else {
                size = (tag[at + 4] & 0xff) << 24 | (tag[at + 5] & 0xff) << 16
                        | (tag[at + 6] & 0xff) << 8 | (tag[at + 7] & 0xff);
            }
            int start = at + headerLength;
            if (size <= 0 || start + size > tag.length) {
                break;
            }
            String value = frameText(tag, start, size);
            if (id.equals("TPE1") || id.equals("TP1")) {
                metadata.artist = value;
                found = true;
            } else if (id.equals("TALB") || id.equals("TAL")) {
                metadata.album = value;
                found = true;
            } else if (id.equals("TYER") || id.equals("TDRC") || id.equals("TYE")) {
                metadata.year = value;
                found = true;
            }
            at = start + size;
        }
        return found ? metadata : null;
    }

    private static String frameText(byte[] b, int at, int size) {
        Charset charset;
        switch (b[at]) {
            case 1:
                charset = StandardCharsets.UTF_16;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
                break;
        }
        return new String(b, at + 1, size - 1, charset).replace("\u0000", "").trim();
    }

    private static String text(byte[] b, int at, int length) {
        int end = at;
        while (end < at + length && b[end] != 0) {
            ++end;
        }
        return new String(b, at, end - at, StandardCharsets.ISO_8859_1).trim();
    }
}
