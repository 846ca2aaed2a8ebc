/*
 * Small helpers: cutting UTF-8 text to a byte limit, a gate that opens at most once per interval,
 * and an immutable hue, saturation and brightness holder.
 */
package braralor.com.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Util {

    /**
     * The UTF-8 bytes of str, cut to at most max bytes without splitting a character.
     */
    public static byte[] trancUtf8(String str, int max) {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= max)
            return bytes;
        int len = max;
        // Looks at the byte just past the cut and moves the cut left while that byte is a
        // continuation byte (10xxxxxx), so the cut lands before a lead byte. For "aä" (61 C3 A4)
        // with max 2, bytes[2] is A4, so len becomes 1 and only "a" is kept.
        while (len > 0 && (bytes[len] & 0xC0) == 0x80)
            len--;
        return Arrays.copyOf(bytes, len);
    }

    /**
     * passedNext() is true on its first call, then false until ms have passed since the last true.
     */
    public static class Gap {
        private final long ms;
        private long last = 0;
        private boolean passed = false;

        public Gap(long ms) {
            this.ms = ms;
        }

        public synchronized boolean passedNext() {
            long now = System.currentTimeMillis();
            // last moves only on a true result: with ms 1000, calls at 0, 500 and 1200 give true,
            // false, true. The gate uses the wall clock, so a clock change shifts the gap.
            if (passed && now - last < ms)
                return false;
            passed = true;
            last = now;
            return true;
        }
    }

    /**
     * A colour as hue, saturation and brightness, each 0..1.
     */
    public static class UIColor {
        private final double hue, sat, brt;

        public UIColor(double hue, double sat, double brt) {
            this.hue = hue;
            this.sat = sat;
            this.brt = brt;
        }

        public double hue() {
            return hue;
        }

        public double sat() {
            return sat;
        }

        public double brt() {
            return brt;
        }
    }
}
