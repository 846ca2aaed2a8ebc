/*
 * Serializes values into a fixed byte array and reads them back, using separate read and write
 * cursors that both start at a base offset. Numbers are stored big-endian. Objects either
 * implement Streamable, which works on the raw array and returns a byte count, or are Prot, which
 * works through the processor itself. Counted collections reserve a count slot, write the items,
 * then go back and patch the count.
 */
package braralor.com.data;

import java.util.Collection;

//	1. @Detail: 报文处理类
////////////////////////////////////////////////////////////////////////////////////////////////////
public class BufProcessor
{
	//	Streamable
	//
	public interface Streamable
	{
		/**
		 * Both methods return the number of bytes handled, and BufProcessor advances its cursor by
		 * exactly that amount.
		 */
		public int ToBytes(byte[] toBuf, int toPos);
		public int FromBytes(byte[] fromBuf, int fromPos);
	}

	//	Field
	//
	private byte[] buf = null;
	private int readPos = 0;
	private int writePos = 0;
	/**
	 * Neither cursor may be set below offset, and ResetPos returns both cursors to it.
	 */
	private int offset = 0;

	//	Constructor
	//
	public BufProcessor(byte[] buf, int offs)
	{
		if (buf == null) {
			throw new IllegalArgumentException("BufProcessor must init with a buf not null!");
		}
		this.buf = buf;
		this.offset = offs;
		this.readPos = offset;
		this.writePos = offset;
	}

	//	Public Member
	//
	public byte[]		Buf()			{ return buf; }
	public void			ResetPos()		{ ReadPos(offset); WritePos(offset); }
	public int			ReadPos()		{return readPos;}
	public int			WritePos()		{return writePos;}

	public int ReadPos(int to) {
		// Any position below offset throws IllegalArgumentException, and the cursor is left
		// unchanged.
		if (offset <= to && offset <= buf.length) {
			readPos = to;
		} else {
			throw new IllegalArgumentException("BufProcessor::ReadPos param error");
		}
		return to;
	}

	public int WritePos(int to) {
		if (offset <= to && offset <= buf.length) {
			writePos = to;
		} else {
			throw new IllegalArgumentException("BufProcessor::WritePos param error");
		}
		return to;
	}

	//	Put
	public BufProcessor		Put(Collection from) {
		// Items are written back to back in iteration order. Nulls and unsupported types are
		// skipped and leave no trace.
		if (from != null) {
			for (Object obj : from) {
				Put(obj);
			}
		}
		return this;
	}

	public BufProcessor		PutWithCountOneByte(Collection from) {
		if (from != null) {
			int count = from.size();
			// The count byte is reserved first and overwritten after the loop with the number of
			// items actually written, then writing goes on after the last item. Nulls and
			// unsupported types are not counted. The count is cast to a byte, so 256 items store 0.
			int countPos = WritePos();
			Put((byte)from.size());

			for (Object obj : from) {
				if (Put(obj) == false) {
					--count;
				}
			}

			int endPos = WritePos();
			WritePos(countPos);
			Put((byte)count);
			WritePos(endPos);
		}
		return this;
	}

	public BufProcessor		PutWithCountTwoByte(Collection from) {
		if (from != null) {
			int count = from.size();
			int countPos = WritePos();
			// The count is cast to short, so 65536 items store 0.
			Put((short)from.size());

			for (Object obj : from) {
				if (Put(obj) == false) {
					--count;
				}
			}

			int endPos = WritePos();
			WritePos(countPos);
			Put((short)count);
			WritePos(endPos);
		}
		return this;
	}

	/**
	 * Prot is tested before Streamable, so an object matching both is written the Prot way. The
	 * false result lets the counting writers subtract skipped items.
	 */
	private boolean Put(Object from) {
		if (from == null) {
			return false;
		} else if (from instanceof Prot) {
			Put((Prot)from);
		} else if (from instanceof Streamable) {
			Put((Streamable)from);
		} else if (from instanceof byte[]) {
			Put((byte[])from);
		} else {
			return false;
		}
		return true;
	}

	public BufProcessor		Put(long from) {
		// The cursor jumps to the end, bytes are filled backwards from the lowest, then it jumps
		// forward again. For 0x0102030405060708 this stores 01 through 08 in order and leaves
		// writePos 8 further on.
		writePos += 8;
		for (int i = 7; i >= 0; i--) {
			buf[--writePos] = (byte)(from & 0x00FF);
			from >>= 8;
		}
		writePos += 8;
		return this;
	}

	public BufProcessor		Put(int from) {
		buf[writePos++] = (byte)((from >> 24) & 0x00FF);
		buf[writePos++] = (byte)((from >> 16) & 0x00FF);
		buf[writePos++] = (byte)((from >> 8) & 0x00FF);
		buf[writePos++] = (byte)(from & 0x00FF);
		return this;
	}

	public BufProcessor		Put(short from) {
		buf[writePos++] = (byte)((from >> 8) & 0x00FF);
		buf[writePos++] = (byte)(from & 0x00FF);
		return this;
	}

	public BufProcessor		Put(byte from) {
		buf[writePos++] = from;
		return this;
	}

	public BufProcessor		Put(byte[] from) {
		if (from != null) {
			System.arraycopy(from, 0, buf, writePos, from.length);
			writePos += from.length;
		}
		return this;
	}

	public BufProcessor		Put(byte[] from, int len) {
		if (from != null) {
			// Copies len bytes from index 0; Put(byte[], int, int) copies from pos instead.
			System.arraycopy(from, 0, buf, writePos, len);
			writePos += len;
		}
		return this;
	}

	public BufProcessor		Put(byte[] from, int len, int pos) {
		if (from != null) {
			System.arraycopy(from, pos, buf, writePos, len);
			writePos += len;
		}
		return this;
	}

	public BufProcessor		Put(Prot from) {
		if (from != null) {
			// Prot writes through this processor, so it moves writePos itself.
			from.ToBytes(BufProcessor.this);
		}
		return this;
	}

	public BufProcessor		Put(Streamable from) {
		if (from != null) {
			writePos += from.ToBytes(buf, writePos);
		}
		return this;
	}

	public BufProcessor	SkipPut(int len) {
		// The skipped bytes keep their old contents, which makes this a way to reserve room to
		// patch later.
		writePos += len;
		return this;
	}

	//	Get
	//
	public BufProcessor		Get(Prot to) {
		if (to != null){
			to.FromBytes(BufProcessor.this);
		}
		return this;
	}

	public BufProcessor		Get(Streamable to) {
		if (to != null) {
			readPos += to.FromBytes(buf, readPos);
		}
		return this;
	}

	public long 		Get(long v)
	{
		v = 0;
		// The sign extension of the first byte is shifted out by the seven 8-bit shifts, so the
		// result is the plain big-endian value.
		v |= (long)(byte)(buf[readPos++] & 0xFF);
		for (int idx = 0;idx < 7;idx++)
		{
			v <<= 8;
			v |= (long)(buf[readPos++] & 0xFF);
		}
		return v;
	}

	public int 			Get(int v)
	{
		v = 0;
		v  = ((buf[readPos] & 0xFF)<< 24);
		v += ((buf[readPos + 1] & 0xFF)<< 16);
		v += ((buf[readPos + 2] &0xFF) << 8);
		// Bytes FF FF FF FE give -2.
		v += (buf[readPos + 3] & 0xFF);
		readPos += 4;
		return v;
	}

	public short		Get(short v)
	{
		v = 0;
		// The result is signed: bytes 80 00 give -32768.
		v  = (short)((buf[readPos] & 0xFF)<< 8);
		v |= (short)(buf[readPos + 1] & 0xFF);
		readPos += 2;
		return v;
	}

	public byte		GetByte() {
		return buf[readPos++];
	}

	public byte			Get(byte v){
		v = 0;
		v |= (byte)(buf[readPos++] & 0xFF);
		return v;
	}

	public BufProcessor		Get(byte[] v){
		if(v != null)
		{
			System.arraycopy(buf, readPos, v, 0, v.length);
			readPos += v.length;
		}
		return this;
	}

	public BufProcessor		SkipGet(int len) {
		readPos += len;
		return this;
	}

	// Peek without readPos move
	//
	public byte		Peek(byte v){
		// Reads the value, then winds readPos back by its size, so a later Get returns the same
		// value.
		v = Get(v); --readPos;
		return v;
	}
	public short	Peek(short v){
		v = Get(v); readPos -= 2;
		return v;
	}
	public int		Peek(int v){
		v = Get(v); readPos -= 4;
		return v;
	}
	public long		Peek(long v){
		v = Get(v); readPos -= 8;
		return v;
	}

	public BufProcessor		Peek(Prot to) {
		if(to != null) {
			// Prot reads through this processor and moves readPos, so the cursor is saved and
			// restored.
			int rdPos = readPos;
			to.FromBytes(this);
			readPos = rdPos;
		}
		return this;
	}

	public BufProcessor		Peek(Streamable to) {
		if (to != null) {
			int rdPos = readPos;
			// FromBytes receives the cursor by value, so the fields are filled while readPos stays
			// put.
			to.FromBytes(buf, readPos);
			readPos = rdPos;
		}
		return this;
	}
}
