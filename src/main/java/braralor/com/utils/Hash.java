/*
 * Computes 32-bit hashes of len bytes of data starting at offset, one independent static function
 * per mixing scheme. Each reads bytes as unsigned values 0 to 255 and folds them into a running
 * hash. A len of zero returns each function's starting value, e.g. 0 for DEKHash, which starts
 * from len.
 */
package braralor.com.utils;

public class Hash {
    public static int RSHash(final byte[] data, int offset, final int len) {
        long b = 378551;
        long a = 63689;
        long hash = 0;
        int i = 0;
        // Masking to the low 32 bits after each step gives unsigned 32-bit wraparound in long
        // arithmetic; the final cast keeps those bits as an int.
        long mask = 0xFFFFFFFFL;
        for (i = 0; i < len; i++){
            hash = (hash * a & mask) + (data[offset] & 0xff) & mask;
            a = a * b & mask;
            offset++;
        }
        return (int) hash;
    }

    public static int JSHash(final byte[] data, int offset, final int len) {
        long hash = 1315423911;
        int i = 0;
        long mask = 0xFFFFFFFFL;
        for (i = 0; i < len; i++){
            // hash stays within 0 to 2^32-1 because each term XORed in is masked, so >> 2 on the
            // long shifts in zeros like an unsigned shift.
            hash ^= ((hash << 5) + (data[offset] & 0xff) + (hash >> 2) & mask);
            offset++;
        }
        return (int) hash;
    }

    public static int PJWHash(final byte[] data, int offset, final int len) {
        int BitsInUnsignedInt = 4 * 8;
        int ThreeQuarters     = (BitsInUnsignedInt * 3) / 4;
        int OneEighth         = BitsInUnsignedInt / 8;
        // With 32 bits, ThreeQuarters is 24, OneEighth is 4 and HighBits is 0xF0000000; each step
        // shifts in four bits and folds any reaching the top four down by 24 before clearing them.
        int HighBits          = 0xFFFFFFFF << (BitsInUnsignedInt - OneEighth);
        int hash              = 0;
        int test              = 0;
        int i = 0;

        for( i = 0; i < len; i++) {
            hash = (hash << OneEighth) + (data[offset] & 0xff);
            if( (test = hash & HighBits)  != 0) {
                hash = (( hash ^ (test >>> ThreeQuarters)) & (~HighBits));
            }
            offset++;
        }

        return hash;
    }

    public static int ELFHash(final byte[] data, int offset, final int len) {
        int hash = 0;
        int x    = 0;
        int i    = 0;

        for (i = 0; i < len; i++) {
            hash = (hash << 4) + (data[offset] & 0xff);
            if((x = hash & 0xF0000000) != 0) {
                hash ^= (x >>> 24);
            }
            // x is zero unless a top bit was set, so only a top nibble already folded in is
            // cleared.
            hash &= ~x;
            offset++;
        }

        return hash;
    }

    public static int BKDRHash(final byte[] data, int offset, final int len) {
        int seed = 131; // 31 131 1313 13131 131313 etc..
        int hash = 0;
        int i = 0;

        for (i = 0; i < len; i++) {
            hash = (hash * seed) + (data[offset] & 0xff);
            offset++;
        }

        return hash;
    }

    public static int SDBMHash(final byte[] data, int offset, final int len) {
        int hash = 0;
        int i = 0;

        for (i = 0; i < len; i++) {
            hash = (data[offset] & 0xff) + (hash << 6) + (hash << 16) - hash;
            offset++;
        }

        return hash;
    }

    public static int DJBHash(final byte[] data, int offset, final int len) {
        int hash = 5381;
        int i    = 0;

        for (i = 0; i < len; i++) {
            hash = ((hash << 5) + hash) + (data[offset] & 0xff);
            offset++;
        }

        return hash;
    }

    public static int DEKHash(final byte[] data, int offset, final int len) {
        int hash = len;
        int i    = 0;

        for (i = 0; i < len; i++) {
            // Shifting left 5 and unsigned right 27 rotates the 32-bit hash left by 5 before the
            // byte is mixed in.
            hash = ((hash << 5) ^ (hash >>> 27)) ^ (data[offset] & 0xff);
            offset++;
        }

        return hash;
    }

    public static int BPHash(final byte[] data, int offset, final int len) {
        int hash = 0;
        int i = 0;

        for (i = 0; i < len; i++) {
            hash = hash << 7 ^ (data[offset] & 0xff);
            offset++;
        }

        return hash;
    }

    public static int FNVHash(final byte[] data, int offset, final int len) {
        int fnv_prime = 0x01000193;
        int hash = 0x811C9DC5;
        int i = 0;

        for (i = 0; i < len; i++) {
            // Multiplying comes before XOR-ing the byte; int overflow wraps modulo 2^32.
            hash *= fnv_prime;
            hash ^= (data[offset] & 0xff);
            offset++;
        }

        return hash;
    }

    public static int APHash(final byte[] data, int offset, final int len) {
        int hash = 0xAAAAAAAA;
        int i = 0;

        for (i = 0; i < len; i++) {
            // The formula alternates on i, the position within the range rather than in the array,
            // so the same bytes hash alike at any offset.
            hash ^= ((i & 1) == 0) ? ((hash << 7) ^ (data[offset] & 0xff) * (hash >>> 3)) : (~((hash << 11) + ( (data[offset] & 0xff) ^ (hash >>> 5))));
            offset++;
        }

        return hash;
    }
}
