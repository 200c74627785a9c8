package oracle.ias.cache;

/**
 * This class is a simple bit vector implementation.
 */
public class BitMap {

    /**
     * Bit n lives in map[n >> 6]. Within a unit, bit 0 is the most significant bit, so bmapmask[i]
     * equals 1L << (63 - i).
     */
    static final int BITSPU = (8*8);
    static final int USHIFT = 6;
    static final int UMASK = 63;
    static final long UNITON = (long)(-1);  // 0xFFFFFFFFFFFFFFFF
    static final int BYTESIZE = 8;
    static final int BYTECNT = 8;

    // Bit mask array
    static final long bmapmask[] = {
        0x8000000000000000L, 0x4000000000000000L,
        0x2000000000000000L, 0x1000000000000000L,
        0x0800000000000000L, 0x0400000000000000L,
        0x0200000000000000L, 0x0100000000000000L,
        0x0080000000000000L, 0x0040000000000000L,
        0x0020000000000000L, 0x0010000000000000L,
        0x0008000000000000L, 0x0004000000000000L,
        0x0002000000000000L, 0x0001000000000000L,

        0x0000800000000000L, 0x0000400000000000L,
        0x0000200000000000L, 0x0000100000000000L,
        0x0000080000000000L, 0x0000040000000000L,
        0x0000020000000000L, 0x0000010000000000L,
        0x0000008000000000L, 0x0000004000000000L,
        0x0000002000000000L, 0x0000001000000000L,
        0x0000000800000000L, 0x0000000400000000L,
        0x0000000200000000L, 0x0000000100000000L,

        0x0000000080000000L, 0x0000000040000000L,
        0x0000000020000000L, 0x0000000010000000L,
        0x0000000008000000L, 0x0000000004000000L,
        0x0000000002000000L, 0x0000000001000000L,
        0x0000000000800000L, 0x0000000000400000L,
        0x0000000000200000L, 0x0000000000100000L,
        0x0000000000080000L, 0x0000000000040000L,
        0x0000000000020000L, 0x0000000000010000L,

        0x0000000000008000L, 0x0000000000004000L,
        0x0000000000002000L, 0x0000000000001000L,
        0x0000000000000800L, 0x0000000000000400L,
        0x0000000000000200L, 0x0000000000000100L,
        0x0000000000000080L, 0x0000000000000040L,
        0x0000000000000020L, 0x0000000000000010L,
        0x0000000000000008L, 0x0000000000000004L,
        0x0000000000000002L, 0x0000000000000001L,
    };

    // the actual vector represented as an array of longs
    long map[];
    
    // length of the vector in longs
    private int len;
    
    // capacity of the map in bits
    private int capacity;

    private static final int MSHIFT = 3;
    private static final long MASK[] = 
    { 0xFF00000000000000L, 
      0x00FF000000000000L,
      0x0000FF0000000000L,
      0x000000FF00000000L,
      0x00000000FF000000L,
      0x0000000000FF0000L,
      0x000000000000FF00L,
      0x00000000000000FFL};

    /**
     * Creates a new <code>BitMap</code> instance with a default capacity.
     *
     */
    public BitMap() {
        this.map = new long[1];
        this.initMap(0);
        len = 1;
        this.capacity = len << USHIFT;
    }

    /**
     * Creates a new instance of <code>BitMap</code>.
     *
     * @param bits an <code>int</code> - initial capacity of the
     *        <code>BitMap</code> in bits
     */
    public BitMap(int bits) {
        // Rounds up to whole 64-bit units. For example, 100 bits gives ((99 >> 6) + 1) = 2 units
        // and a capacity of 128; 0 bits gives no units.
        this.len = (((bits-1) >> USHIFT) + 1);
        this.map = new long[this.len];
        this.initMap(0);
        this.capacity = (this.len << USHIFT);
    }

    /**
     * Creates a new instance of <code>BitMap</code>.
     *
     * @param initVals an <code>int[]</code> - vector with the initial
     *        values of the map. The number of 64 bit units in the
     *	      BitMap is calculated as follows (note the capacity
     *	      requested will be alligned to the next 64 bit boundary).
     *
     *		val = (initVals.length + 1)/2;
     *
     *        If initVals.length is an odd number, the first half of
     *	      the last element is used as the initial value of the
     *	      remaining bits
     *
     */
    public BitMap(int initVals[]) {
        this.len = ((initVals.length + 1) >> 1);
        this.map = new long[this.len];
        int element;

        int idx = 0;
        for (element=0; element < len; element++) {
            long value = 0;
            int ii;
            // Packs two ints per unit, the first into the high half. When ii is 1, only one int
            // was left, so it is moved into the high half. Example: {a, b, c} gives map[0] = a:b
            // and map[1] = c followed by 32 zero bits.
            for (ii=0; ii < 2 && idx < initVals.length; ii++)
                value = (value << 32) | (initVals[idx++] & 0xFFFFFFFFL);
            if (ii == 1)
                value <<= 32;
            this.map[element] = value;
        }
        this.capacity = (this.len << USHIFT);
    }

    /**
     * Creates a new instance of <code>BitMap</code>.
     *
     * @param initVals an <code>byte[]</code> - vector with the initial
     *        values of the map. The number of 64 bit units in the
     *	      BitMap is calculated as follows:
     *
     *		val = initVals.length/8;
     *
     *        Bytes beyond the last full 64 bit unit are ignored.
     *
     */
    public BitMap(byte initVals[]) {
        // Bytes are read big-endian, so initVals[0] becomes bits 0 to 7. A 20-byte array gives 2
        // units, and its last 4 bytes are ignored.
        this.len = (initVals.length >> MSHIFT);
        this.map = new long[this.len];


        int idx = 0;
        for (int element=0; element < this.len; element++) {
            this.map[element] = 0;
            for (int ii=0; ii < BYTECNT; ii++) {
                this.map[element] = this.map[element] << BYTESIZE;
                this.map[element] |= (initVals[idx++] & 0xFF);
            }
        }
	this.capacity = (this.len << USHIFT);
    }

    /**
     * Get bitMap values in a byte array. This is useful for persisting
     * the BitMap 
     *
     * @return an <code>byte[]</code>, byte array of this bitmap
     */
    public byte[] toBytes() {
        // Inverse of the byte[] constructor: byte 0 holds bits 0 to 7, so output fed back into
        // that constructor rebuilds the same map.
        byte out[] = new byte[this.len << MSHIFT];
        long value;

        int idx = 0;
        for (int element=0; element < this.len; element++) {
        	value = this.map[element];
            for (int ii=0; ii < BYTECNT; ii++) {
                out[idx++] = (byte) (value >> 56);
                value <<= BYTESIZE;
            }
        }
        return out;
    }

    /**
     * Turns a bit on in the map.
     *
     * @param bitNum an <code>int</code> - the bit number to be turned on.
     *
     */
    public void setBit(int bitNum) {
        // A bitNum at or beyond the capacity, or negative, throws ArrayIndexOutOfBoundsException.
        // The same holds for clearBit() and testBit().
        this.map[bitNum >> USHIFT] |= bmapmask[bitNum & UMASK];
    }

    /**
     * Turns a bit off in the map.
     *
     * @param bitNum an <code>int</code> - the bit number to be turned off.
     *
     */
    public void clearBit(int bitNum) {
        this.map[bitNum >> USHIFT] &= ~bmapmask[bitNum & UMASK];
    }

    /**
     * Tests the status of a bit in the map
     *
     * @return a <code>boolean</code> - true - the bit is turned on
     * @param bitNum an <code>int</code> - the bit number to that is tested
     *
     */
    public boolean testBit(int bitNum) {
        return ( ((this.map[bitNum >> USHIFT] & bmapmask[bitNum & UMASK]) != 0)
            ? true
            : false
          );
    }

    /**
     * Initialize the global BitMap. All bits are initialized to the default
     * 1 = on, 0 = off
     *
     * @param value an <code>int</code> - 0 - zero out all the bits in the map
     *
     */
    public void initMap(int value) {
        // Any non-zero value sets every bit, not just the low one.
        if (value == 0) {
            for (int element=0; element < this.len; element++)
                this.map[element] = 0;
        } else {
            for (int element=0; element < this.len; element++)
                this.map[element] = UNITON;
        }
    }

    /**
     * Maximum capacity of the map
     *
     * @return an <code>int</code> - capacity of the map in bits
     */
    public int getCapacity() {
	return capacity;
    }

    /**
     * get the string representation of the BitMap
     *
     * @return an <code>String</code> - the binary representation of the BitMap,
     *         each bit represented as 0 or 1 characters in the string. The
     *         leftmost character of the string is bit0.
     */ 
    public String toString() {
        int psize=len<<USHIFT;
        char[] pstring = new char[psize];

        for(int i=0; i < psize; i++)
            pstring[i] = testBit(i) ? '1' : '0';

        return new String(pstring);
    }

    /**
     * "ANDs" the map with the input <code>BitMap</code>
     *
     * @param mask an <code>BitMap</code> - bitmap to be ANDed with
     *        the current map.
     *
     */
    public void andMap(BitMap mask) {
        // Only the units both maps share are combined. Units of this map beyond mask's length are
        // left unchanged, even by AND.
        int nunits = (this.len <= mask.len ? this.len : mask.len);

        for(int i=0; i < nunits; i++)
            this.map[i] &= mask.map[i];
    }


    /**
     * "ORs" the input map with the current map.
     *
     * @param mask an <code>BitMap</code> - bitmap to be ORed with
     *        the current map.
     *
     */
    public void orMap(BitMap mask) {
        int nunits = (this.len <= mask.len ? this.len : mask.len);

        for(int i=0; i < nunits; i++)
            this.map[i] |= mask.map[i];
    }     

    /**
     * This method searches for the next bit in the BitMap that 
     * is turned on, starting at <code>bitNum</code>.
     *
     * @param bitNum an <code>int</code>.
     * @return an <code>int</code> next bit number that is turned
     *         on the BitMap, or -1 if there is none.
     */
    public int nextBit(int bitNum) {
        int off;
        int idx;

	// idx is the unit holding bitNum, and off is the byte within that unit, counted from the top.
	// Example: bitNum 80 gives idx 1, off (80 - 64) >> 3 = 2.
	idx = (bitNum >> USHIFT);
	off = ((bitNum - (idx<<USHIFT)) >> MSHIFT);

        for (int element=idx; element < this.len; element++) {
            // Empty units are skipped whole. Later units are scanned from their first byte.
            if (this.map[element] == 0) {
                off = 0;
                continue;
            }

            for (int ii=off; ii < BYTECNT;ii++) {
                if ((this.map[element] & MASK[ii]) != 0) {
                    // get to the actual byte
                    int start = (element<<USHIFT) + (ii<<MSHIFT);
                    int end = start+BYTESIZE;

                    // find the first bit that is on in this byte
                    // not below bitNum
                    if (start < bitNum)
                        start = bitNum;

                    for (int jj=start; jj < end; jj++) {
                        if (testBit(jj))
                            return jj;
                    }
                }
            }
            off = 0;
        }
        return -1;
    }

    /**
     * Set the first <code>number</code> bits on in a map
     *
     * @param number an <code>int</code>. number of bits from bit 0 to be
     *        turned on
     *
     */
    public void setBitsOn(int number) {
        // Only turns bits on. Bits already set beyond number stay set.
        int nunits;
        int rcount = number;
        long mask;
        int bitN = 6;
        int shift = 0;
        int ovf = (BITSPU);
        long unit;

        nunits = 0;

        // Whole units are filled first. If number is an exact multiple of 64, the remainder is 0
        // and the loop below returns before touching map[nunits].
        while ( rcount >= ovf ) {
            this.map[nunits++] = UNITON;
            rcount -= ovf;
        }


        unit = UNITON;
        // The remainder is split into 32, 16, 8, 4, 2 and 1 bit chunks, each placed right after
        // the bits already set. unit holds the top ovf bits. The arithmetic shift by shift also
        // sets the leading bits already on, which the OR leaves unchanged. Example: number 70
        // fills map[0], then sets bits 64 to 67 and 68 to 69 in map[1].
        while(bitN-- > 0) {
            ovf >>= 1;
            if (rcount == 0)
                return;
            unit <<= ovf;
            mask = (unit >> shift);
            if (rcount >= ovf) {
                this.map[nunits] |= mask;
                shift += ovf;
                rcount -= ovf;
            }
        }
    }

    /**
     * grow the bitmap to a max capacity of <code>bits</code>
     *
     * @param bits an <code>int</code>. maximum capacity of the resized
     *        BitMap in bits
     * 
     * @param value an <code>int</code>. value to fill unintialized bits
     * 
     */
    public void growMap(int bits, int value) {
        int nlen;

        // don't bother growing the map
        if (bits < this.capacity)
            return;

        // The capacity is always a multiple of 64, so every old unit is copied whole and only the
        // new units take value.
        nlen = (((bits-1) >> USHIFT) + 1);
        long tmap[] = new long[nlen];
        for(int i=0; i < this.len; i++)
           tmap[i] = this.map[i];

        if (value == 0) {
            for(int i=this.len; i < nlen; i++)
                tmap[i] = 0;
        } else {
            for(int i=this.len; i < nlen; i++)
                tmap[i] = UNITON;
        }
        this.len = nlen;
        this.map = tmap;
        this.capacity = (this.len << USHIFT);
    }     

    /**
     * clone the bitmap to another
     * 
     * @return an <code>clone</code>. BitMap clone
     * 
     */
    public Object clone() {
        // capacity is a multiple of 64, so the new map has the same number of units as this one.
        BitMap clone = new BitMap(this.capacity);
        for(int i=0; i < this.len; i++)
            clone.map[i] = this.map[i];

        return clone;
    }

    /**
     * Flips every bit in every unit, capacity included.
     */
    public void reverse() {
        for(int i=0; i < this.len; i++)
            this.map[i] = ~this.map[i];
    }


    /**
     * Check if bitmap is all zeros.
     * @return true if bitmap is all zeros.
     */
    public boolean isZero() {
        for (int i=0; i < this.len; i++) {
            if (this.map[i] != 0)
                return false;
        }
        return true;
    }
}
