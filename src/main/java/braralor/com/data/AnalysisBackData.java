/*
 * Reads a received byte buffer with one cursor that starts at a given position, decoding
 * big-endian values and checking marker bytes against fixed expected values. Each check that reads
 * moves the cursor forward, so the checks must be called in the order the bytes appear.
 */
package braralor.com.data;

//	1. @Detail: 解析背景数据类
////////////////////////////////////////////////////////////////////////////////////////////////////
public class AnalysisBackData {
	private byte[] buf;
	private int startPos;
	private int readPos;
	
	//	Beacon标识
	//	"背景UUID","背景Major","背景Minor"的制定标志
	private int[] bys = {0x0000,0x8000,0x07,0x00,0x00};

	//	Construct
	public AnalysisBackData(byte[] buf, int currPos)							{this.buf = buf; startPos = currPos; readPos = startPos;}
	
	//	判断缓冲区大小		
	public boolean 	isTrue()											{return (buf.length > readPos);}
	
	//	获取缓冲区读取位置
	public int		getReadpos()										{return readPos;}
	
	//	获取缓冲区开始位置
	public int		getStartpos()										{return startPos;}
	
	//	将来自缓冲区域的数据赋值给参数
	public long 	Get(long v)
	{
		v = 0;
		v |= (long)(byte)(buf[readPos++] & 0xFF);
		for (int idx = 0;idx < 7;idx++)
		{
			v <<= 8;
			v |= (long)(buf[readPos++] & 0xFF);
		}
		return v;
	}

	public int 		Get(int v)
	{
		v = 0;
		v  = ((buf[readPos] & 0xFF)<< 24);
		v += ((buf[readPos + 1] & 0xFF)<< 16);
		v += ((buf[readPos + 2] & 0xFF) << 8);
		v += (buf[readPos + 3] & 0xFF);
		readPos += 4;
		return v;
	}

	/**
	 * The short result is sign-extended to int, so bytes 80 00 give -32768. Callers mask with
	 * 0xFFFF to get 32768.
	 */
	public int 		Get(short v)
	{
		v = 0;
		v  = (short)((buf[readPos] & 0xFF)<< 8);
		v |= (short)(buf[readPos + 1] & 0xFF);
		readPos += 2;
		return v;
	}

	public byte 	Get(byte v)
	{
		v = 0;
		v |= (byte)(buf[readPos++] & 0xFF);
		return v;
	}

	//	将来自缓冲区域的数据赋值给参数
	public AnalysisBackData    Get(byte[] v)
	{
		if (v != null)
		{
			System.arraycopy(buf, readPos, v, 0, v.length);
			readPos += v.length;
		}
		return this;
	}
	
	//	判断是否含有Beacon标识
	public boolean isWSBeacon()
	{
		// The cursor moves past the two bytes only on a match, so a miss leaves the same bytes for
		// the next check.
		if (buf[readPos]=='W' && buf[readPos+1]=='S')
		{
			readPos += 2;
			return true;
		}
		return false;
	}

	//	判断BeaconID
	public int isSecond()
	{
		// Peeks one byte without moving the cursor: 16 gives 3, 0 gives 2, and any other value
		// gives -1.
		if (buf[readPos] == 16){
			return 3;
		}
		else if (buf[readPos] == 0)
		{
			return 2;
		}else {
			return -1;
		}
	}

	//	判断BeaconUUID
	public boolean isValid()
	{
		// Short-circuiting means a first-word mismatch consumes 2 bytes, while a match consumes 4.
		// isTrue then requires at least one byte after them.
		return ((Get((short)0) & 0xFFFF) == bys[0] && (Get((short)0) & 0xFFFF) == bys[1] && isTrue());
	}
	
	//	判断Major
	public boolean isValid2()
	{
		// Requires 7, then any nonzero byte, then 0. It consumes 1 to 3 bytes, depending on which
		// test fails first.
		return 	((Get((byte)0) & 0xFF) == bys[2] && 
				(Get((byte)0) & 0xFF) != bys[3] && 
				(Get((byte)0) & 0xFF) == bys[4]);
	}
	
	public int getCurrBcTpye(){
	
		return (Get((short)0) & 0xFFFF);
	}
}
