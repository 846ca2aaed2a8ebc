/*
 * Reads song metadata (title, artist, album, genre) from an audio file path into a JatSongInfo.
 * ParseMusicFile picks a strategy from the CURRENT_PARSER constant: an ID3v1 reader of the last
 * 128 bytes, an ID3v2 reader of the frames at the start of the file, or Android's
 * MediaMetadataRetriever. Because CURRENT_PARSER is fixed at PARSER_MMR, only the retriever branch
 * runs. The retriever and the ID3v2 read buffer are static, so every call shares them.
 */
package braralor.com.utils;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MusicInfoUtil {
    private static final String TAG = MusicInfoUtil.class.getSimpleName();
    /**
     * Cases in ParseMusicFile fall through from lower to higher numbers, so each option also
     * reaches the fallbacks listed after it.
     */
    public static final int  PARSER_JAT_UNI        = 0,
    PARSER_JAT_SEPERATE   = 1,
    PARSER_ID3v1_PARSER   = 2,
    PARSER_ID3v2_PARSER   = 3,
    PARSER_MMR            = 4,
    CURRENT_PARSER        = PARSER_MMR;

    public static class JatSongInfo
    {
        /**
         * Fields start empty so a parser that finds no value leaves "" rather than null; the
         * retriever path can still store null, since extractMetadata returns null for keys that
         * are absent.
         */
        public String
                title = "",
                filePath = "",
                artist = "",
                album = "",
                genre = "";
        public long trackLen = 0;
        @Override
        public String toString()
        { return "JatSongInfo [" + " title ="+title + ", artist=" + artist+", album=" + album + " ]"; }
    }

    private static final AtomicBoolean
            settedAndroid = new AtomicBoolean(false);
    /**
     * One retriever serves every ParseMusicFile call, and each setDataSource replaces the previous
     * source.
     */
    private static final MediaMetadataRetriever mmr = new MediaMetadataRetriever();


    /**
     * Returns null for a null path, for a path of four characters or fewer, or for any exception
     * while parsing; otherwise it returns info carrying the given path, or null when the ID3v2
     * header is not valid.
     */
    public static JatSongInfo ParseMusicFile(String file)
    {
        if(null == file || file.length()<=4)
            return null;
        // Only the last four characters are compared, so "song.MP3" gives ".mp3".
        String suffix = file.substring(file.length()-4).toLowerCase(Locale.getDefault());
        try{
            JatSongInfo info = new JatSongInfo();
            info.filePath = file;
            Log.i(TAG,"suffix: "+suffix);
            switch (CURRENT_PARSER)
            {
                case PARSER_JAT_UNI:
                    // JAT file
                    return info;
                // Under this option an .mp3 file returns only its path; other suffixes drop into
                // the ID3v1 case, which in turn passes non-.mp3 files on to ID3v2.
                case PARSER_JAT_SEPERATE:
                    if(suffix.endsWith(".mp3"))
                        return info;
                    if(suffix.endsWith(".acc") || suffix.endsWith(".ogg")|| suffix.endsWith(".flac")) {}
                    // fall through
                case PARSER_ID3v1_PARSER:
                    if(suffix.endsWith(".mp3"))
                    {
                        ID3v1Parser sif = getMp3ID3v1(file);
                        // A block without the "TAG" marker leaves the fields empty, but info is
                        // still returned.
                        if(sif != null && sif.isValid)
                        {
                            info.album =  sif.album;
                            info.artist = sif.artist;
                            info.title =  sif.title;
                        }
                        return info;
                    }
                    // fall through
                case PARSER_ID3v2_PARSER:
                    // ID3v2Parser only reads paths ending in .mp3; for any other path its header
                    // stays null and getParsedInfo throws, which the catch below turns into null.
                    ID3v2Parser parser = new ID3v2Parser(file);
                    info = parser.getParsedInfo();
                    if(info != null)
                        info.filePath = file;
                    return info;
                case PARSER_MMR:
                    // setDataSource throws for an unreadable path; the catch below turns that into
                    // null.
                    mmr.setDataSource(info.filePath);
                    info.album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    info.genre = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    return info;
                default:
                    return null;
            }
        }catch (Throwable e){Log.w(TAG, "Parse music info failed: "+file);  e.printStackTrace();}
        return null;
    }

    /**
     * Reads the final 128 bytes and wraps them in an ID3v1Parser; a missing file or an I/O error
     * returns null. For a file shorter than 128 bytes the seek position is negative and seek
     * throws an IOException, so that case also returns null.
     */
    public static ID3v1Parser getMp3ID3v1(String filePath)
    {
        File file = new File(filePath);
        try {
            byte[] buffer = new byte[128];
            try (RandomAccessFile ran = new RandomAccessFile(file, "r")) {
                ran.seek(ran.length() - 128L);
                ran.read(buffer);
            }

            ID3v1Parser info = new ID3v1Parser(buffer);
            return info;
        }catch (FileNotFoundException e) { e.printStackTrace();
        }catch (IOException e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Parses the 128-byte ID3v1 / ID3v1.1 tag found at the end of an MP3 file.
     * */
    public static class ID3v1Parser
    {
        private final String ID3v1TAG = "TAG";
        private String
                title = "",
                artist = "",
                album = "",
                year = "",
                comment = "";
        private byte reserved, track, genre;
        private boolean isValid = false;
        private static String charset;

        static {
            // The charset is picked once, from the default locale at class load: GBK for
            // Locale.TRADITIONAL_CHINESE, GB18030 for Chinese or China, ISO-8859-1 for everything
            // else. A later locale change has no effect.
            charset = "GB18030";
            if(Locale.getDefault().equals(Locale.TRADITIONAL_CHINESE))
                charset = "GBK";
            else if(Locale.getDefault().equals(Locale.CHINESE) || Locale.getDefault().equals(Locale.CHINA))
                charset = "GB18030";
            else
                charset = "ISO-8859-1";

            Log.i(TAG, "Current locale: "+Locale.getDefault() + ", IDv1.1 charset: "+charset);
        }

        public ID3v1Parser(){}
        public ID3v1Parser(byte[] data)
        {
            // Throws for any length other than 128; getMp3ID3v1 always passes a 128-byte buffer.
            if(data.length != 128)
                throw new RuntimeException("Song data length invalid:"+data.length);
            // The marker is decoded with the platform default charset and compared ignoring case,
            // so "tag" passes as well.
            String tag = new String(data, 0, ID3v1TAG.length());
            if(tag.equalsIgnoreCase(ID3v1TAG))
            {
                isValid = true;
                try{
                    // Layout by offset: 0 "TAG", 3 title (30), 33 artist (30), 63 album (30), 93
                    // year (4), 97 comment (28), then single bytes at 125, 126 and 127; trim()
                    // removes the NUL or space padding.
                    title = (new String(data, 3, 30, charset)).trim();
                    artist = (new String(data, 33, 30, charset)).trim();
                    album = (new String(data, 63, 30, charset)).trim();
                    year = (new String(data, 93, 4, charset)).trim();
                    // ID3v1.1 layout: 28-byte comment followed by reserved, track and genre bytes
                    comment = (new String(data, 97, 28, charset)).trim();
                }catch (UnsupportedEncodingException e){ e.printStackTrace(); }
                reserved = data[125]; track = data[126]; genre = data[127];
            }else isValid = false;
        }
        @Override
        public String toString()
        {
            return "ID3v1Parser [" +
                    "TAG="+ID3v1TAG+
                    ", title="+title +
                    ", artist="+artist+
                    ", album="+album+
                    ", year="+year+
                    ", comment="+comment+
                    ", reserved="+reserved+
                    ", track="+track+
                    ", genre="+genre+
                    ", valid="+isValid+"]";
        }
    }

    /**
     * An experimental ID3v2 (v2.3) parser for MP3 files.
     */
    public static class ID3v2Parser {
        /**
         * Four-character ID3v2.3 frame IDs; only ORG_ARTIST, TITLE, TIME and YEAR are looked up,
         * through FIDSTRS.
         */
        public static final String
                TITLE = "TIT2",
        TOTAL_TITLE = "TIT1",
        SUB_TITLE = "TIT3",
        ORG_TITLE = "TOAL",
        ORG_ARTIST = "TOPE",
        ORG_LRC_WRITER = "TOLY",
        ORG_FILENAME = "TOFN",
        TABLE = "TALB",
        ORG_RELEASE_YEAR = "TORY",
        YEAR = "TYER",
        TIME = "TIME",
        DATE = "TDAT",
        USER_LINK = "WXXX";

        public static class ID3v3Header {
            /**
             * Decodes the 10-byte tag header at offset: 3 marker bytes, version, revision, flags,
             * then a 4-byte sync-safe size. For example, size bytes 00 00 02 01 give (2 << 7) | 1
             * = 257. The guard only tests hdr.length >= 10, so offset + 10 must also fit in hdr.
             */
            public ID3v3Header(byte[] hdr, int offset) {
                if (hdr != null && hdr.length >= 10) {
                    int o = offset;
                    for (int j = 0; j < _tag.length; j++)
                        _tag[j] = hdr[o++];
                    tag = new String(_tag);
                    ver = hdr[o++];
                    revision = hdr[o++];
                    flag = hdr[o++];
                    // Sync-safe size: 7 significant bits per byte
                    for (int j = 0; j < _size.length; j++) {
                        _size[j] = hdr[o++];
                        size <<= 7;
                        size |= (_size[j]&0x7F);
                    }
                }
            }
            public byte _tag[] = new byte[3];
            public byte ver, revision, flag;
            public byte _size[] = new byte[4];
            public String tag = "";
            public long size = 0;
            /**
             * Only the marker is checked, not the version or the flags.
             */
            public boolean isValid(){return "ID3".equals(tag);}
        }//size: 10
        public static class ID3v3Frame
        {
            private byte hdr[];
            public ID3v3Frame(byte data[], int offset){ Reuse(data, offset); }
            /**
             * Parses a 10-byte frame header at offset: a 4-byte ID, a 4-byte big-endian size using
             * all 8 bits of each byte, and 2 flag bytes. The caller must keep offset + 10 inside
             * data, as ParseFrames does. The byte after the header selects the text encoding from
             * CHARSETS (0 to 3); any other value falls back to UTF-16.
             */
            public void Reuse(byte data[], int offset)
            {
                // Keeps a reference to data rather than a copy, so body reads see whatever the
                // array holds at the time of the read.
                hdr = data;                    this.offset = offset;
                if(hdr != null && hdr.length >= 10)
                {
                    int o = offset;
                    for(int j=0;j<_ID.length;j++) _ID[j] = hdr[o++];      ID = new String(_ID);
                    size = 0;
                    for(int j=0;j<_size.length;j++)
                    {
                        _size[j] = hdr[o++];
                        size <<= 8;
                        size |= (_size[j]&0xFF);
                    }
                    flag[0] = hdr[o++];            flag[1] = hdr[o++];
                    charsetIdx = 1;
                    if( hdr.length >= (offset+10+1)
                        && 0<=hdr[offset+10] && hdr[offset+10]<CHARSETS.length
                        ) charsetIdx = hdr[offset+10];
                }
            }
            private int offset = 0;
            private int charsetIdx = 1; // default is UTF-16
            public byte _ID[] = new byte[4],     _size[] = new byte[4], flag[] = new byte[2];
            public String ID = "";
            public long size = 0;

            public static final String CHARSETS[]={"ISO-8859-1","UTF-16","UTF-16BE","UTF-8"};
            public String charset(){return CHARSETS[charsetIdx];}
            /**
             * Skips the encoding byte and decodes size - 1 bytes; for example, size 5 with body 03
             * 'a' 'b' 'c' 'd' gives "abcd" as UTF-8. Returns "" when size is 0 or 1, or when the
             * frame runs past the array.
             */
            public String getBodyString()
            {
                if(hdr != null && hdr.length >= (offset+10+size) && size>1)
                    try { return new String(hdr, offset + 10 + 1, (int) (size - 1), charset()); }
                    catch (UnsupportedEncodingException e) {e.printStackTrace();}
                return "";
            }
            /**
             * Uses the same bounds as getBodyString but returns a copy of the body without its
             * encoding byte, or null.
             */
            public byte[] getBodyBin()
            {
                if(hdr != null && hdr.length >= (offset+10+size) && size>1)
                { byte ret[] = new byte[(int)(size-1)];
                    System.arraycopy(hdr, offset+10+1, ret, 0, (int)(size-1));
                    return ret;
                }
                return null;
            }
            public boolean isFrameID(String FID){return ID.equals(FID);}
            /**
             * Header plus body, which is the distance to the next frame.
             */
            public long totalLen(){return size+10; }
        }

        /**
         * A single 128 KiB buffer shared by every ID3v2Parser, so only frames within the first 128
         * KiB of a file are seen. Stored frames point into this buffer, so their bodies must be
         * read before another file is loaded.
         */
        private static final byte[] fileBuffer = new byte[128*1024];
        public final static int FidArtist = 0, FidAlbum = 1, FidTitle = 2, FidTime = 3, FidYear = 4, FidGenre = 5, FidTrack = 6, FidComment = 7, MAX_FARME_ID
                = 8;
        public ID3v2Parser(String filePath){Reuse(filePath);}
        /**
         * Non-.mp3 paths leave header and frames as they were; for .mp3 files the frames are
         * cleared first, so slots from an earlier file do not survive.
         */
        public void Reuse(String filePath)
        {
            if(null != filePath && filePath.length()>=4 && filePath.substring(filePath.length()-4).toLowerCase(Locale.getDefault()).equals(".mp3"))
            {
                RandomAccessFile ran = null;
                try{
                    ran = new RandomAccessFile(filePath, "r");

                    ran.seek(0);
                    // A file shorter than the buffer leaves the remaining bytes as they were from
                    // an earlier read.
                    ran.read(fileBuffer);

                    header = new ID3v3Header(fileBuffer, 0);
                    Arrays.fill(frames, null);
                    ParseFrames(fileBuffer, 10);
                }catch(Throwable e){
                    e.printStackTrace();
                }finally{
                    if(ran != null) try { ran.close(); } catch (IOException e) { e.printStackTrace(); }
                }
            }
        }

        /**
         * Indexed by the Fid constants; a null entry means that slot is never filled, so
         * frames[FidGenre] stays null and genre remains empty. FidArtist matches the TOPE frame.
         */
        public static final String[] FIDSTRS = {ID3v2Parser.ORG_ARTIST,null, TITLE, TIME, YEAR, null, null, null};
        public ID3v3Header header;
        public String filePath;
        public final ID3v3Frame frames[] = new ID3v3Frame[MAX_FARME_ID];

        /**
         * Walks the frames from offset and stores each frame whose ID appears in FIDSTRS in the
         * matching slot; a later frame with the same ID replaces an earlier one. Does nothing when
         * the tag marker is not "ID3".
         */
        private void ParseFrames(byte[] data, int offset)
        {
            if(header.isValid())
            {
                ID3v3Frame frame = new ID3v3Frame(data, offset);
                int searchedSuccFrames = 0;
                for(;searchedSuccFrames<MAX_FARME_ID;)
                {
                    int fidIdx = 0;
                    for(;fidIdx<MAX_FARME_ID;fidIdx++)
                        if(FIDSTRS[fidIdx]!=null && frame.isFrameID(FIDSTRS[fidIdx])) {
                            frames[fidIdx] = frame;
                            break;
                        }
                    // Advances by at least 10 bytes, even for a zero-size frame.
                    // Capped at the buffer end, so a corrupt size ends the walk below.
                    offset = (int)Math.min(offset + frame.totalLen(), data.length);
                    // Stops before a frame header would run past the buffer or past the tag, whose
                    // header.size excludes the 10-byte tag header that offset counts.
                    if((offset+10)>=data.length || (offset+10)>=header.size+10)
                        break;
                    // An unmatched frame object is not stored, so it can be reused
                    if(fidIdx == MAX_FARME_ID)
                        frame.Reuse(data, offset);
                    else
                        frame = new ID3v3Frame(data, offset);
                }
            }
        }


        /**
         * Returns null when the header is not valid; otherwise artist and title come from the
         * stored frames, trimmed.
         */
        public JatSongInfo getParsedInfo()
        {
            if(header.isValid()) {
                JatSongInfo info = new JatSongInfo();
                if (frames[FidArtist] != null)
                    info.artist = frames[FidArtist].getBodyString().trim();
                if (frames[FidTitle] != null)
                    info.title = frames[FidTitle].getBodyString().trim();
                if (frames[FidGenre] != null)
                    info.genre = frames[FidGenre].getBodyString().trim();
                return info;
            }
            return null;
        }
    }
}
