/*
 * Mutable holders for primitives, so a callee can hand a value back through an argument, plus
 * helpers between signed Java types and unsigned ranges. Unsigned widens by masking off sign bits.
 * Shink narrows either by keeping the low bits or by scaling a fraction in [0,1] to the full
 * unsigned range before casting. Its first parameter only selects the overload; its value is never
 * read.
 */
package braralor.com.utils;

public final class ValueWrappers {
	/** Bool 封装 */
	public static final class Bool {
		public boolean value = false;

		public Bool(boolean v) {
			value = v;
		}
	}

	/** byte(int8) 封装 */
	public static final class Int8 {
		public byte value = 0;

		public Int8(byte v) {
			value = v;
		}
	}

	/** short(int16) 封装 */
	public static final class Int16 {
		public short value = 0;

		public Int16(short v) {
			value = v;
		}
	}

	/** Integer(int32) 封装 */
	public static final class Int32 {
		public int value = 0;

		public Int32(int v) {
			value = v;
		}
	}

	/** long(int64) 封装 */
	public static final class Int64 {
		public long value = 0;

		public Int64(long v) {
			value = v;
		}
	}

	/** byte -> 无符号 */
	public static short Unsigned(byte value) {
		// The byte -1 (bits 0xFF) becomes 255.
		return (short) (value & 0xFF);
	}

	/** short -> 无符号 */
	public static int Unsigned(short value) {
		return value & 0xFFFF;
	}

	/** int -> 无符号 */
	public static long Unsigned(int value) {
		return value & 0xFFFFFFFFL;
	}

	/** 无符号byte -> byte */
	public static byte Shink(byte to, long from) {
		return (byte) (from & 0xFF);
	}

	/** 无符号short -> short */
	public static short Shink(short to, long from) {
		return (short) (from & 0xFFFF);
	}

	/** 无符号 int -> int */
	public static int Shink(int to, long from) {
		return (int) (from & 0xFFFFFFFF);
	}

	/** 以float[0,1] -> byte */
	public static byte Shink(byte to, double from) {
		// 1.0 gives 255, which the cast stores as -1; Unsigned turns that back into 255.
		return (byte) (from * 255);
	}

	/** 以float[0,1] -> short */
	public static short Shink(short to, double from) {
		return (short) (from * 65535);
	}

	/** 以float[0,1] -> int */
	public static int Shink(int to, double from) {
		// Casting through long keeps values above Integer.MAX_VALUE before the low 32 bits are
		// taken: 1.0 gives 4294967295, stored as -1.
		return (int) (long) (from * 0xFFFFFFFFL);
	}
}
