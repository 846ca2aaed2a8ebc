/*
 * Serializes protocol messages to and from byte arrays through BufProcessor. Each subclass
 * supplies the encode and decode steps against a BufProcessor, and the final array overloads wrap
 * one at an offset and return the number of bytes moved. A Prot can keep its own buffer and
 * offset, set by the two-argument constructor or SwitchBuf, for the no-argument ToBytes and
 * FromBytes; that constructor decodes at once. LBytes and LLBytes put a one- or two-byte length
 * before raw bytes or a nested Streamable.
 */
package braralor.com.data;

import braralor.com.utils.ValueWrappers;

public abstract class Prot implements BufProcessor.Streamable {
    public static final byte ENABLE = 1;
    public static final byte DISABLE = 0;
    public static final byte ON = 1;
    public static final byte OFF = 0;

    protected byte[] byteCont = null; //可选的初始化字节数组
    protected int offset = -1;        //字节数组起始位置

    public Prot() {}

    public Prot(byte[] from, int offset) { this.byteCont = from; this.offset = offset; FromBytes(); }

    public void SwitchBuf(byte[] buf, int offs) { byteCont = buf; offset = offs; }

    public BufProcessor Coder() { return new BufProcessor(byteCont, offset); }

    public void ToBytes() { ToBytes(byteCont, offset); }

    public void FromBytes() { FromBytes(byteCont, offset); }

    @Override
    public final int ToBytes(byte[] to, int offset) {
        BufProcessor encoder = new BufProcessor(to, offset);
        // The result is the write position after encoding minus the one before, so it is the
        // encoded length: starting at 10 and ending at 16 returns 6.
        int origOffs = encoder.WritePos();
        ToBytes(encoder);
        return encoder.WritePos() - origOffs;
    }

    @Override
    public final int FromBytes(byte[] from, int offset) {
        BufProcessor decoder = new BufProcessor(from, offset);
        int origOffs = decoder.ReadPos();
        FromBytes(decoder);
        return decoder.ReadPos() - origOffs;
    }

    public abstract Prot ToBytes(BufProcessor to);

    public abstract Prot FromBytes(BufProcessor from);

    @Deprecated
    public int Size() {
        // Encodes into a scratch 512-byte array from offset 0, so the final write position equals
        // the encoded length.
        BufProcessor codec = new BufProcessor(new byte[512], 0);
        codec.Put(this);
        return codec.WritePos();
    }

    public static class EmptyProt extends Prot {
        public EmptyProt() {}

        @Override
        public Prot ToBytes(BufProcessor encoder) { return this; }

        @Override
        public Prot FromBytes(BufProcessor decoder) { return this; }
    }

    public static class StdProtWithSub extends Prot {
        public byte subOp = 0;        //操作码
        public Prot subProt;          //命令协议实体

        public StdProtWithSub() {}

        @Override
        public Prot ToBytes(BufProcessor encoder) {
            encoder.Put(subOp).Put(subProt);
            return this;
        }

        @Override
        public Prot FromBytes(BufProcessor decoder) {
            subOp = decoder.Get(subOp);
            // Decodes into the existing subProt object, so it must be set to an instance of the
            // matching type before decoding.
            decoder.Get(subProt);
            return this;
        }
    }

    public static class LBytes extends Prot {
        public byte[] cont;
        public BufProcessor.Streamable prot;

        public LBytes() { }

        public LBytes(byte[] cont_) { this.cont = cont_; prot = null; }

        public LBytes(BufProcessor.Streamable prot_) { this.cont = null; prot = prot_; }

        public int Count() { return cont != null ? cont.length : 0; }

        @Override
        public Prot ToBytes(BufProcessor encoder) {
            if (cont != null) {
                // Only the low 8 bits of the length are written, so the prefix matches the content
                // only up to 255 bytes.
                encoder.Put((byte) (cont.length & 0xFF)).Put(cont);
            } else if (prot != null) {
                // Writes a zero placeholder, encodes prot, then goes back to patch the real length
                // and returns to the end: placeholder at 4 and prot ending at 12 gives len 12-4-1
                // = 7.
                int lenPos = encoder.WritePos();
                encoder.Put((byte) 0);
                encoder.Put(prot);
                int len = encoder.WritePos() - lenPos - 1;
                encoder.WritePos(lenPos);
                encoder.Put((byte) len);
                encoder.WritePos(lenPos + len + 1);
            } else {
                encoder.Put((byte) 0);
            }
            return this;
        }

        @Override
        public Prot FromBytes(BufProcessor decoder) {
            // Read as unsigned, so prefix bytes 0x80 to 0xFF mean 128 to 255.
            int len = ValueWrappers.Unsigned(decoder.Get((byte) 0));
            // With no prot set, the bytes go into a new array of exactly len bytes.
            if (prot == null) {
                cont = new byte[len];
                decoder.Get(cont);
            } else {
                int lastPos = decoder.ReadPos();
                decoder.Get(prot);
                // Moves to the end given by the prefix, however much prot read, so unread trailing
                // bytes are skipped.
                decoder.ReadPos(lastPos + len);
            }
            return this;
        }
    }

    public static class LLBytes extends Prot {
        public byte[] cont;
        public BufProcessor.Streamable prot;

        public LLBytes() { }

        public LLBytes(byte[] cont_) { this.cont = cont_; }

        public LLBytes(BufProcessor.Streamable prot_) { this.cont = null; prot = prot_; }

        @Override
        public Prot ToBytes(BufProcessor encoder) {
            if (cont != null) {
                // Only the low 16 bits are written, so content must be at most 65535 bytes.
                encoder.Put((short) (cont.length & 0xFFFF)).Put(cont);
            } else if (prot != null) {
                int lastPos = encoder.WritePos();
                encoder.Put((short) 0);
                encoder.Put(prot);
                // The two bytes of the placeholder are taken off here: placeholder at 0 and prot
                // ending at 302 gives len 300.
                int len = encoder.WritePos() - lastPos - 2;
                encoder.WritePos(lastPos);
                encoder.Put((short) len);
                encoder.WritePos(lastPos + len + 2);
            } else {
                encoder.Put((short) 0);
            }
            return this;
        }

        @Override
        public Prot FromBytes(BufProcessor decoder) {
            // Read as unsigned, so the length runs from 0 to 65535.
            int len = ValueWrappers.Unsigned(decoder.Get((short) 0));
            if (prot == null) {
                cont = new byte[len];
                decoder.Get(cont);
            } else {
                int lastPos = decoder.ReadPos();
                decoder.Get(prot);
                decoder.ReadPos(lastPos + len);
            }
            return this;
        }
    }
}
