/*
 * Checks TrackMetadata.read and TrackInfo.parse against hand-built input. id3 assembles an ID3v2
 * tag byte by byte in version 2, 3 or 4 layout, and id3v1 builds the fixed 128-byte trailer. read
 * joins the parts into one stream, so a tag can sit at the start, at the end or after filler
 * bytes. It flattens the result to "artist|album|year", or null when nothing is found. The
 * status-page test feeds TrackInfo.parse a comma-separated line with or without HTML around it.
 */
package com.BrimeVio.music;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class TrackInfoParsingTest {

    /** An ID3v2 tag of that version holding the frames (id, text pairs), then padding. */
    static byte[] id3(int version, String... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            // The leading zero byte is the ID3 text-encoding marker for ISO-8859-1, so the stored
            // frame is one byte longer than the text.
            byte[] text = ("\0" + frames[i + 1]).getBytes(ISO_8859_1);
            // Version 4 sizes are syncsafe, with 7 bits per byte: for the 200-character album, n =
            // 201 gives (1 << 8) | 73 = 329, written as bytes 0x01 0x49, which read back as 1*128
            // + 73 = 201. Versions 2 and 3 store n as it is.
            int n = text.length, s = version == 4 ? (n >> 7) << 8 | n & 0x7f : n;
            body.writeBytes(frames[i].getBytes(ISO_8859_1));
            // Version 2 frames have a 3-character id and a 3-byte size; versions 3 and 4 have a
            // 4-byte size and then two flag bytes. Only the low two size bytes are filled, which
            // covers every frame these tests make.
            body.writeBytes(version == 2 ? new byte[] { 0, (byte) (s >> 8), (byte) s }
                    : new byte[] { 0, 0, (byte) (s >> 8), (byte) s, 0, 0 });
            body.writeBytes(text);
        }
        // Twenty zero bytes of padding after the last frame.
        body.writeBytes(new byte[20]);
        int n = body.size();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // Ten-byte header: "ID3", major version, revision 0, flags 0, then a syncsafe body size
        // whose top two bytes are zero. This holds as long as the body stays under 16384 bytes.
        tag.writeBytes(new byte[] { 'I', 'D', '3', (byte) version, 0, 0, 0, 0, (byte) (n >> 7), (byte) (n & 0x7f) });
        tag.writeBytes(body.toByteArray());
        return tag.toByteArray();
    }

    private static String read(byte[]... parts) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.writeBytes(part);
        }
        TrackMetadata tag = TrackMetadata.read(new ByteArrayInputStream(all.toByteArray()));
        return tag == null ? null : tag.artist + "|" + tag.album + "|" + tag.year;
    }

    private static byte[] id3v1(String artist, String album, String year) {
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(ISO_8859_1), 0, tag, 0, 3);
        // ID3v1 places the artist at offset 33, the album at 63 and the year at 93. The title
        // field at offset 3 stays zeroed, and each field is copied only for its own length, so the
        // rest remains zero bytes.
        System.arraycopy(artist.getBytes(ISO_8859_1), 0, tag, 33, artist.length());
        System.arraycopy(album.getBytes(ISO_8859_1), 0, tag, 63, album.length());
        System.arraycopy(year.getBytes(ISO_8859_1), 0, tag, 93, year.length());
        return tag;
    }

    @Test
    public void readsEachTagVersion() throws Exception {
        assertEquals("Ann|Best Of|1999", read(id3(3, "TIT2", "Song", "TPE1", "Ann", "TALB", "Best Of", "TYER", "1999"),
                new byte[500]));
        assertEquals("Bo|Old|1985", read(id3(2, "TP1", "Bo", "TAL", "Old", "TYE", "1985")));
        String longAlbum = "A".repeat(200);
        assertEquals("Cy|" + longAlbum + "|2020", read(id3(4, "TALB", longAlbum, "TDRC", "2020", "TPE1", "Cy")));
        // 70000 zero bytes come first, so the tag can only be found in the final 128 bytes of the
        // stream.
        assertEquals("Di|Live|2001", read(new byte[70000], id3v1("Di", "Live", "2001")));
        // A v2 tag without those frames leaves the v1 tag at the end to tell them.
        assertEquals("Ed|Tour|2010", read(id3(3, "TIT2", "Song"), new byte[300], id3v1("Ed", "Tour", "2010")));
    }

    @Test
    public void shortOrMalformedTagsGiveNothing() throws Exception {
        assertNull(read(new byte[0]));
        assertNull(read("ID3".getBytes(ISO_8859_1)));
        // One byte short of a whole ID3v1 trailer.
        assertNull(read(new byte[127]));
        assertNull(read(new byte[5000]));
        byte[] overlong = id3(3, "TPE1", "Ann");
        // Byte 17 is the low size byte of the first frame: 10 header bytes, 4 id bytes, then size
        // bytes 14 to 17. Setting it to 100 claims a 100-byte frame in a body of only 34 bytes.
        overlong[17] = 100;
        assertNull(read(overlong, new byte[300]));
        // Keeps only the header and the frame id, so the body the header declares is cut off.
        assertNull(read(Arrays.copyOf(id3(3, "TPE1", "Ann"), 14)));
    }

    @Test
    public void readsStatusPage() {
        // The six numbers come before the title, and the title keeps its own comma.
        TrackInfo info = TrackInfo.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Band - Song, Part 2</body></html>\n");
        assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128), Arrays.asList(info.currentListeners, info.serverStatus,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Band - Song, Part 2", info.getSongTitle());
        // A bare line with no HTML and no seventh field gives an empty title rather than null.
        assertEquals("", TrackInfo.parse("0,0,0,32,0,64").getSongTitle());
        assertNull(TrackInfo.parse(""));
        assertNull(TrackInfo.parse("<html><body>12,1,30</body></html>"));
        assertNull(TrackInfo.parse("<html><body>Server is down, try later</body></html>"));
        assertNull(TrackInfo.parse("12,1,thirty,100,9,128,Song"));
    }
}
