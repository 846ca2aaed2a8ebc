/*
 * Holds a 128-bit identifier as two longs, hid for the high half and lid for the low half, and
 * converts it to and from 16 big-endian bytes, UUID text and java.util.UUID. Equality, hashing and
 * ordering read only these two longs. It also serializes through BufProcessor and through a
 * string-keyed map via ISRUtil, and GenRandId builds new ids by type code.
 */
package braralor.com.data;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

import braralor.com.utils.CloneUtil;
import braralor.com.utils.ISRUtil;
import braralor.com.utils.ISaveRestore;

public class UniId extends CloneUtil.EasyCloneable<UniId> implements BufProcessor.Streamable, ISaveRestore, Comparable<Object> {
    
	/**
	 * After construction only FromBytes and restoreClass reassign these, which also changes
	 * hashCode.
	 */
	private long hid = 0;
	private long lid = 0;
	private static Random randor = new Random();
	
	@Deprecated
	public UniId(){
	}
	
	@Deprecated
	public UniId(long lid_) {
	    this.lid = lid_;
	}

	public UniId(long hid_, long lid_) {
		hid = hid_;
		lid = lid_;
	}
    
    public final static int UNIID_TYPE_TIME_STAMP = 0;
    public final static int UNIID_TYPE_MAC = 1;
    public final static int UNIID_TYPE_IMEI = 2;
    public final static int UNIID_TYPE_RAND = 3;
    public final static int UNIID_TYPE_DEFAULT = 4;
    public final static int MAX_UNIID_TYPE = 5;
    public final static int ID_LEN = 16;

    public UniId(long lid_, byte[] prefix) {
        this(0, lid_, prefix);
    }

    public UniId(long hid_, long lid_, byte[] prefix) {
        // At most 7 prefix bytes are allowed; an empty prefix leaves hid unchanged.
        if (prefix.length >= 8)
            throw new IllegalArgumentException("UniId prefix's length must be shorter than 8!");
        hid = hid_;
        lid = lid_;
        long mask = 0xFFFFFFFFFFFFFFFFl;
        // the prefix bytes replace the highest bytes of hid
        hid <<= (8*prefix.length);
        // Each pass pushes earlier bytes down, so the prefix lands reversed: hid
        // 0x1122334455667788 with prefix {0xAA, 0xBB} first shifts to 0x3344556677880000 and ends
        // as 0xBBAA334455667788.
        for (int idx = 0; idx < prefix.length; ++idx) {
            hid >>>= 8;
            hid |= (((long) prefix[idx] & 0xFF) << 56);
        }
    }
	
	public UniId(byte[] id_) {
	    this(id_, 0);
	}
	
	public UniId(byte[] id_, int pos) {
	    // Needs 16 bytes from pos: bytes pos..pos+7 become hid and pos+8..pos+15 become lid, most
	    // significant first.
	    if (null == id_ || (id_.length < pos + ID_LEN))
	        throw new IllegalArgumentException("UniId must init with a valid byte[] & pos!");
	    
	    for (int idx = 0; idx < 8; ++idx) {
	        hid <<= 8;
	        hid |= (id_[pos + idx] & 0xFF);
            lid <<= 8;
            lid |= (id_[pos + idx + 8] & 0xFF);
	    }
	}
    
    public UniId(String uuidStr) {
        // Malformed text makes UUID.fromString throw IllegalArgumentException.
        UUID uuid = UUID.fromString(uuidStr);
        this.hid = uuid.getMostSignificantBits();
        this.lid = uuid.getLeastSignificantBits();
    }
    
	public boolean IsValid() {
		// Only the all-zero id is invalid, and GenRandId returns that id for unhandled type codes.
		return 0 != this.hid || 0 != this.lid; 
	}
	
    public static long toLong(byte[] id, int offset) {
        // Reads 8 bytes big-endian, the inverse of the static toBytes; bytes 00 00 00 00 00 00 01
        // 02 give 258.
        long ret = id[offset] & 0xFF;
        for (int idx = 1; idx < 8; ++idx) {
            ret <<= 8;
            ret |= ((long)id[offset + idx] & 0xFF);
        }

        return ret;
    }

    public byte[] toBytes() {
        byte[] ret = new byte[ID_LEN];
        toBytes(ret, 0, hid);
        toBytes(ret, 8, lid);
        return ret;
    }

    /**
     * @return 填充后的ids数组
     */
    public static byte[] toBytes(byte[] ids, int offset, long id) {
    	// Fills from the last slot back, putting the least significant byte at offset+7; the
    	// sign-extending shift does no harm because only 8 bytes are taken.
    	for (int idIdx = 7; idIdx >= 0; --idIdx) {
            ids[idIdx + offset] = (byte)(id & 0xFF);
            id >>= 8;
        }
        
    	return ids;
    }

    @Override
    public boolean equals(Object r) {
    	return null != r && r instanceof UniId 
    		&& ((UniId) r).hid == this.hid && ((UniId) r).lid == this.lid;
    }

    @Override
    public int hashCode() {
        // ORs both halves and folds the result to 32 bits; equal ids hash alike, while swapped
        // halves such as (1,2) and (2,1) give the same hash.
        long hash = this.hid | this.lid;
        return (int) ((hash >> 32) + hash);
    }
    
    @Override
    public String toString() {
        return "" + new UUID(this.hid, this.lid).toString();
    }
    
    
    /**
     * Indexed by type code, with a trailing INVALID entry at MAX_UNIID_TYPE; the static check
     * makes class loading fail if the count is not 6.
     */
    public static final String[] uniIdTypeDesc = {
    		"STAMP", 
    		"MAC", 
    		"IMEI", 
    		"RAND", 
    		"DEFAULT", 
    		"INVALID"
    };
    static{
    	if (uniIdTypeDesc.length != MAX_UNIID_TYPE + 1)
    		throw new IllegalArgumentException("UniId type description's length MUST == MAX_UNIID_TYPE!");
    }
    
	public static final UniId GenRandId(int idType) {
		UniId ret = new UniId(0l, 0l);
		
		// MAC, IMEI and any other code fall to the default case and return the zero id.
		switch (idType) {
		case UNIID_TYPE_TIME_STAMP:
			long timeStamp = System.currentTimeMillis();
			long rand = randor.nextLong();
			// Keeps the low 56 random bits and writes the type into the top byte, which is zero
			// for this type; lid carries the current time in milliseconds.
			rand &= 0xFFFFFFFFFFFFFFl;
			rand |= (((long)idType) << 56); // encode id type
			
			ret = new UniId(rand, timeStamp);
			break;
            
        case UNIID_TYPE_RAND:
            Random r = new Random();
            ret = new UniId(r.nextLong(), r.nextLong());
            break;
            
        case UNIID_TYPE_DEFAULT:
            UUID uid = UUID.randomUUID();
            ret = new UniId(uid.getMostSignificantBits(), uid.getLeastSignificantBits());
            break;
		default:
		    break;
		}

		return ret;
	}

	public static final UUID ToUUID(UniId id) {
		return (null != id) ? new UUID(id.hid, id.lid) : new UUID(0l, 0l);
	}
	
	public UUID ToUUID() {
		return new UUID(this.hid, this.lid);
	}

	@Override
	public int ToBytes(byte[] to, int offset) {
		// Writes hid then lid and returns the bytes written; FromBytes must read in the same
		// order.
		BufProcessor encoder = new BufProcessor(to, offset);
		int origOffs = encoder.WritePos();
		encoder.Put(hid)
			   .Put(lid);
		return encoder.WritePos() - origOffs;
	}

	@Override
	public int FromBytes(byte[] from, int offset) {
		BufProcessor decoder = new BufProcessor(from, offset);
		int origOffs = decoder.ReadPos();
		this.hid = decoder.Get(this.hid);
		this.lid = decoder.Get(this.lid);

		return decoder.ReadPos() - origOffs;
	}

	@Override
	public void saveClass(Map<String, Object> map) {
		ISRUtil.save(Long.valueOf(this.hid), "hid", map);
		ISRUtil.save(Long.valueOf(this.lid), "lid", map);
	}

	@Override
	public Object restoreClass(Map<String, Object> map) {
		this.hid = ISRUtil.restore(Long.valueOf(this.hid), "hid", map);
		this.lid = ISRUtil.restore(Long.valueOf(this.lid), "lid", map);
		return this;
	}

	@Override
	public int compareTo(Object r) {
		// Null also fails instanceof and throws; the halves compare as signed values, so an id
		// whose hid has its top bit set sorts first.
		if (!(r instanceof UniId))
			throw new ClassCastException("UniId will only be compared with UniId!");
			
	    UniId ri = (UniId)r;
		if (this.hid != ri.hid) {
		    return Long.compare(this.hid, ri.hid);
		} else {
			return Long.compare(this.lid, ri.lid);
		}
	}
}
