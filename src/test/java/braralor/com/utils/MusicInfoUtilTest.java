/*
 * Checks three ways MusicInfoUtil reads song info: MediaMetadataRetriever, fed by Robolectric's
 * shadow; an ID3v1 tag at a file's end; and ID3v2 frames after a header. Each file is built byte
 * by byte in a temporary folder. It also checks that a reused ID3v2Parser reports only the new
 * file's frames, and that an impossible frame size ends the parse.
 */
package braralor.com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import braralor.com.beaconconfig.TestHost;

@RunWith(RobolectricTestRunner.class)
public class MusicInfoUtilTest {
    @Rule
    public final TestHost host = new TestHost();

    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes an ID3v2.3 frame: a four-byte id, a four-byte size with only its low byte set, two
     * flag bytes, then a zero text-encoding byte that counts in the size, hence length + 1. Texts
     * must therefore stay under 255 bytes.
     */
    static void frame(ByteArrayOutputStream out, String id, String text) {
        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        int size = body.length + 1;
        out.writeBytes(new byte[]{0, 0, 0, (byte) size, 0, 0, 0});
        out.writeBytes(body);
    }

    @Test
    public void musicFilesAreParsedByTheMetadataRetriever() throws Exception {
        String path = dir.newFile("song.mp3").getPath();
        // The shadow serves this metadata for the path, so the file only has to exist.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        MusicInfoUtil.JatSongInfo info = MusicInfoUtil.ParseMusicFile(path);
        assertEquals("Song", info.title);
        assertEquals("Band", info.artist);
    }

    @Test
    public void id3v1TagIsReadFromTheLast128Bytes() throws Exception {
        byte[] tag = new byte[128];
        System.arraycopy("TAGSong".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 0, 7);
        // ID3v1 holds TAG, then the title from offset 3 and the artist from 33; the 300 zero bytes
        // in front check that the tag is taken from the end.
        System.arraycopy("Band".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 33, 4);
        File f = dir.newFile("v1.mp3");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[300]);
        out.writeBytes(tag);
        Files.write(f.toPath(), out.toByteArray());
        String parsed = MusicInfoUtil.getMp3ID3v1(f.getPath()).toString();
        assertTrue(parsed, parsed.contains("title=Song, artist=Band") && parsed.contains("valid=true"));
    }

    String id3v2File(String name, String... idsAndTexts) throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < idsAndTexts.length; i += 2)
            frame(frames, idsAndTexts[i], idsAndTexts[i + 1]);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // ID3, version 3, revision 0, no flags, then a four-byte synchsafe tag size with only its
        // last byte set, so the frames must total under 128 bytes.
        file.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.size()});
        file.writeBytes(frames.toByteArray());
        File f = dir.newFile(name);
        Files.write(f.toPath(), file.toByteArray());
        return f.getPath();
    }

    @Test
    public void id3v2FramesAreReadUpToTheLastOne() throws Exception {
        // TOPE is the frame this parser reads as the artist.
        MusicInfoUtil.ID3v2Parser parser = new MusicInfoUtil.ID3v2Parser(
                id3v2File("v2.mp3", "TIT2", "Hello Title", "TOPE", "Artist"));
        MusicInfoUtil.JatSongInfo info = parser.getParsedInfo();
        assertEquals("Hello Title", info.title);
        assertEquals("Artist", info.artist);

        parser.Reuse(id3v2File("next.mp3", "TIT2", "Next", "TALB", "Album"));
        info = parser.getParsedInfo();
        assertEquals("Next", info.title);
        // The second file has no artist frame, since TALB is not read as artist, so the artist is
        // empty rather than carried over from the first file.
        assertEquals("", info.artist);
    }

    @Test
    public void aFrameSizeBeyondTheFileEndsTheWalk() throws Exception {
        File f = dir.newFile("corrupt.mp3");
        // The header claims 20 bytes of frames but only 12 follow. The frame size 0xFFFFFFF6 is
        // -10 as a signed int and far past the file as unsigned.
        Files.write(f.toPath(), new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20,
                'T', 'I', 'T', '2', (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xF6, 0, 0, 0, 'x'});
        // The parse runs on a daemon thread, so a parse that never ends fails the assertion
        // instead of hanging the test run.
        Thread parse = new Thread(() -> new MusicInfoUtil.ID3v2Parser(f.getPath()));
        parse.setDaemon(true);
        parse.start();
        parse.join(5000);
        assertFalse(parse.isAlive());
    }
}
