package com.m3u8loader.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m3u8loader.TestServer;
import com.valretro.download.core.M3U8Info;
import com.valretro.download.core.M3u8Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M3u8RulesTest {

    // A fetched master playlist keeps each variant's attributes, resolves its URLs and picks the widest.
    @Test
    public void masterPlaylistFromServer() throws Exception {
        try (TestServer server = new TestServer()) {
            // The text mixes CRLF and LF endings, a blank line and lowercase attribute names, so
            // the parser must tolerate all three.
            server.text("/hls/master.m3u8", "#EXTM3U\r\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e, mp4a.40.2\"\r\n"
                    + "low/index.m3u8\r\n\r\n"
                    + "#EXT-X-STREAM-INF:bandwidth=2400000,resolution=1280x720\n"
                    + "/root/hd.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=90000\n"
                    + "http://cdn.example.com/audio.m3u8\n");
            M3U8Info info = new M3U8Info();
            info.load(server.url("/hls/master.m3u8"));
            assertTrue(info.isMaster);
            assertEquals(3, info.fileInfos.size());
            M3U8Info.FileInfo low = info.fileInfos.get(0);
            // The relative low/index.m3u8 resolves inside the playlist's folder /hls/.
            assertEquals(server.url("/hls/low/index.m3u8"), low.url);
            assertEquals("640x360", low.getResolution());
            // The quoted CODECS list yields only its first entry here.
            assertEquals("avc1.4d401e", low.attributes.get("CODECS"));
            assertEquals(server.url("/root/hd.m3u8"), info.fileInfos.get(1).url);
            // The lowercase bandwidth attribute is stored under the uppercase key.
            assertEquals("2400000", info.fileInfos.get(1).attributes.get("BANDWIDTH"));
            assertEquals("http://cdn.example.com/audio.m3u8", info.fileInfos.get(2).url);
            // A variant without RESOLUTION reports null.
            assertNull(info.fileInfos.get(2).getResolution());
            // 1280x720 beats 640x360, and the variant with no resolution is never picked.
            assertEquals(server.url("/root/hd.m3u8"), info.getHighestResolution().url);
        }
    }

    // Segment durations, target duration, and the live rule: no ENDLIST and a media sequence other than 0.
    @Test
    public void segmentsDurationsAndLiveRule() {
        // Sequence 5 with ENDLIST present is not live; s2.ts follows s1.ts with no EXTINF line of
        // its own.
        M3U8Info vod = parse("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:5\n"
                + "#EXTINF:9.5,\ns0.ts\n#EXTINF:4,title\ns1.ts\ns2.ts\n#EXT-X-ENDLIST\n");
        assertFalse(vod.isMaster);
        assertEquals(10, vod.EXT_X_TARGETDURATION);
        assertEquals(3, vod.fileInfos.size());
        assertEquals(9.5, vod.fileInfos.get(0).getDuration(), 0);
        // Text after the comma, title here, is ignored, and 4 becomes 4.0.
        assertEquals(4.0, vod.fileInfos.get(1).getDuration(), 0);
        // A segment without its own EXTINF gets duration 0.
        assertEquals(0.0, vod.fileInfos.get(2).getDuration(), 0);
        assertFalse(vod.isLive());
        // The space after the colon is tolerated; sequence 7 with no ENDLIST makes the playlist
        // live.
        assertTrue(parse("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE: 7\n#EXTINF:2,\na.ts\n").isLive());
        assertFalse(parse("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2,\na.ts\n").isLive());
        assertFalse(parse("#EXTM3U\n#EXTINF:2,\na.ts\n").isLive());
    }

    // Key lines: the first sets METHOD/URI/IV, NONE clears, a differing key skips segments until it matches again.
    @Test
    public void keyLines() {
        M3U8Info aes = parse("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"keys/k.bin\",IV=0x0102\n"
                + "#EXTINF:2,\na.ts\n#EXT-X-KEY:METHOD=AES-128,URI=\"/other.key\"\n#EXTINF:2,\nb.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"http://h:8080/live/keys/k.bin\",IV=0x0102\n#EXTINF:2,\nc.ts\n");
        assertTrue(aes.isEncrypted);
        assertEquals("AES-128", aes.encryptedMETHOD);
        // The stored URI is the resolved absolute form.
        assertEquals("http://h:8080/live/keys/k.bin", aes.encryptedURI);
        assertEquals("0x0102", aes.encryptedIV);
        // Only a.ts and c.ts remain.
        assertEquals(2, aes.fileInfos.size());
        assertEquals("http://h:8080/live/c.ts", aes.fileInfos.get(1).url);

        M3U8Info none = parse("#EXTM3U\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:2,\na.ts\n");
        assertFalse(none.isEncrypted);
        assertNull(none.encryptedMETHOD);
        assertNull(none.encryptedURI);
        // A second load on the same object appends: the SAMPLE-AES key is taken and b.ts joins
        // a.ts, giving 2 entries.
        none.load("http://h:8080/live/x.m3u8", "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"s.key\"\n#EXTINF:2,\nb.ts\n");
        assertTrue(none.isEncrypted);
        assertEquals("SAMPLE-AES", none.encryptedMETHOD);
        assertEquals(2, none.fileInfos.size());
    }

    // resolveUrl: absolute kept, "/root" from the host, relative from the playlist folder; ports kept, query dropped.
    @Test
    public void resolveUrlForms() {
        assertEquals("https://x.org/a.ts", M3u8Utils.resolveUrl("http://h:81/p/i.m3u8", "https://x.org/a.ts"));
        assertEquals("http://h:81/r/a.ts", M3u8Utils.resolveUrl("http://h:81/p/q/i.m3u8", "/r/a.ts"));
        assertEquals("https://h/r/a.ts", M3u8Utils.resolveUrl("https://h/p/i.m3u8", "/r/a.ts"));
        // The query ?t=1 is dropped along with the file name before s/a.ts is appended to /p/q/.
        assertEquals("http://h:81/p/q/s/a.ts", M3u8Utils.resolveUrl("http://h:81/p/q/i.m3u8?t=1", "s/a.ts"));
        assertEquals("https://h/a.ts", M3u8Utils.resolveUrl("https://h/i.m3u8", "a.ts"));
    }

    private static M3U8Info parse(String content) {
        M3U8Info info = new M3U8Info();
        info.load("http://h:8080/live/index.m3u8", content);
        return info;
    }
}
