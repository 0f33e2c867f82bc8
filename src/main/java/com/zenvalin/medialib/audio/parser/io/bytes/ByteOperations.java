package com.zenvalin.medialib.audio.parser.io.bytes;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Collection of static methods for bitwise (et al) operations
 * To much to put into an enum or its own class or class-interface.
 *
 */
public class ByteOperations
{
	/**
	 * This only checks only if array is long enough and all elements match the "expected" array.
	 * @param array byte[]
	 * @param offset int where to start looking
	 * @param expect byte[] what should we get.
	 * @return false if array is too short or byte[offset +j] does not match "expect" [j].
	 */
    public static final boolean checkBytes(final byte[] array, final int offset, final byte[] expect)
    {
        // An empty expect array matches whenever offset is not past the end of the array.
        if (array.length - offset < expect.length)
            return false;
        for (int j = 0; j < expect.length; j++)
        {
            if (array[offset+j] != expect[j])
                return false;
        }
        return true;
    }
    /**
     * It can make sense to have an exponential Golomb coding scheme 
     * here because it is fairly good at encoding stuff.
     * However, the codes are arbitrary length and not even multiples of bytes.
     * @param array byte[] to check bit by bit.
     * @param bitOffset int bit index (not byte!!)
     * @return VariableLengthInt value and new bit index
     */
    public static final VariableLengthInt fromExpGolombToInt(final byte[] array, int bitOffset) throws IOException 
    {
    	// Counts the leading zero bits plus the terminating 1 bit, so the total is the code's
    	// prefix length plus one, which is also the number of value bits to read. For example,
    	// bits 00111 give 3.
    	int countLeadingZeros = 0; 
    	while(true)
    	{
    		int bit = getBit(array, bitOffset);
    		++countLeadingZeros;
    		if (bit == 0)
    			++bitOffset;
    		else
    			break;    				
    	}
    	// get bit_size bits and shift : info[i] <- pos+1 + info +(bit_size-1)	
    	int bit_switch = bitOffset + countLeadingZeros;
    	// Reads from the terminating 1 bit onward, so the leading 1 becomes the top bit of the
    	// value. For example, 00111 reads 111, which is 7, giving a value of 6 and a new offset 5
    	// bits past the start. More than 32 bits makes toInt throw IOException.
    	byte[] bits = getBits(array, bitOffset, countLeadingZeros);
    	int value = (bits.length == 1 ? bits[0] & 0xFF : ByteOperations.toInt(bits)) - 1;	// for unsigned that is it
    	return new VariableLengthInt(value, bit_switch);
    }
    /**
     * Value of the bit at the given bit index of the byte array.
     * @param array byte[]
     * @param bitIndex int index of bit counted over the whole array (0 is most significant bit of byte 0)
     * @return int either 1 or 0 (or throws ArrayIndexOutOfBoundsException)
     */
    public static final int getBit(final byte[] array, final int bitIndex)
    {
        // Bit 13 is bit 5 of byte 1, counting from the most significant bit.
        return getBit(array, bitIndex / 8, bitIndex % 8);
    }
    /**
     * Value of bit_&lt;index&gt; in specified byte_&lt;index&gt; of byte array.
     * @param array byte[]
     * @param byteOffset int index of byte in array
     * @param bitOffset int index of bit (0 is most significant, 7 least)
     * @return int either 1 or 0 (or throws ArrayIndexOutOfBoundsException)
     */
    public static final int getBit(final byte[] array, final int byteOffset, final int bitOffset)
    {
        // Shifting a negative byte sign-extends, but the & 0x01 keeps only the wanted bit.
        return (array[byteOffset] >> (7 - bitOffset)) & 0x01;
    }
    /**
     * Extract values from bit positions from bitOffset to bitOffset+bitSize.
     * @param array byte[]
     * @param bitOffset int index where to start counting bits. (may be beyond array order, i.e. negative.)
     * @param bitSize int bit size.
     * @return array byte[] result bits
     * @throws ArrayIndexOutOfBoundsException 
     */
    public static final byte[] getBits(final byte[] array, final int bitOffset, final int bitSize)
    {
    	// The result is right-aligned and big endian: the last requested bit becomes bit 0 of the
    	// last byte. Only the top byte is masked down to bitSize % 8 bits.
    	final int byteSize = (int)Math.ceil((bitSize/8.0));
    	final byte[] results = new byte[byteSize];
    	
    	final int endBitPosition = bitOffset + bitSize - 1; // point at last position
    	// Worked example with bitOffset 3 and bitSize 10: byteSize 2, endBitPosition 12,
    	// startBytePosition 0, offset 3, doTopByte 5, doLowerBits 6. The result is {bits 3-4, bits
    	// 5-12}.
    	final int startBytePosition = (endBitPosition / 8) - byteSize + 1;
    	final int offset = 7 - (endBitPosition % 8);
    	// When the end bit is the last bit of a byte, offset is 0 and doTopByte is 8. The (byte)
    	// cast then drops the neighbour's shifted bits entirely.
    	final int doTopByte = 8 - offset;	
    	// When bitSize is a multiple of 8, this is 0, and the mask at i == 0 keeps all 8 bits.
    	final int doLowerBits = (8 - (bitSize % 8)) % 8; // for proper masking below

    	for(int i = byteSize -1; i >= 0; --i)
    	{
    		final int j = startBytePosition + i;
    		// The & 0xFF keeps sign extension from pulling ones into the shifted byte.
    		results[i] = (byte)((array[j] & 0xFF) >>> offset);	// remove bits not to take
    		if (j-1 >= 0)
    			results[i] |= (byte)((array[j-1] & 0xFF) << doTopByte); // only the remaining bits required, also boundaries ok?
    		if (i == 0)
     			results[i] &= (0xff >>> doLowerBits); // lowest byte contains values of low bits only (should not have high bits anyway?). 		
    	}
    	return results;
    }
    /**
     * Merges arrays.
     * @param arrays List&lt;byte[]&gt;
     * @return byte[] merged byte array.
     */
    public static byte[] mergeArrays(List<byte[]> arrays)
    {
        // Order of the list is kept in the output. An empty list gives an empty array.
        return mergeArrays(arrays.toArray(new byte[arrays.size()][]));
    }
    /**
     * Merges arrays.
     * @param arrays byte[][] 
     * @return byte[] merged byte array.
     */
    public static byte[] mergeArrays(byte[] ... arrays)
    {
        int length = 0;
        for (byte[] array : arrays)
            length += array.length;
        final byte[] target = new byte[length];

        int offset = 0;
        for (byte[] array : arrays) 
        {
             System.arraycopy(array, 0, target, offset, array.length);
             offset += array.length;
        }
        return target;
    }
	/**
	 * Size 2
	 * @param number int
	 * @param array byte[]
	 * @param offset int
	 * @return int new offset
	 */
	public static final int setInByteArray2(final int number,  final byte[] array, final int offset)
    {
        array[offset + 0] = (byte)(number >>> 8);
        array[offset + 1] = (byte)(number >>> 0);
        return offset+2;
    }
	/**
	 * Size 3
	 * @param number int
	 * @param array byte[]
	 * @param offset int
	 * @return int new offset
	 */
    public static final int setInByteArray3(final int number,  final byte[] array, final int offset)
    {
        array[offset + 0] = (byte)(number >>> 16);
        array[offset + 1] = (byte)(number >>>  8);
        array[offset + 2] = (byte)(number >>>  0);
        return offset+3;
        
    }
    /**
	 * Size 4
	 * @param number int
	 * @param array byte[]
	 * @param offset int
	 * @return int new offset
	 */
    public static final int setInByteArray4(final int number,  final byte[] array, final int offset)
    {
        array[offset + 0] = (byte)(number >>> 24);
        array[offset + 1] = (byte)(number >>> 16);
        array[offset + 2] = (byte)(number >>>  8);
        array[offset + 3] = (byte)(number >>>  0);
        return offset+4;
    }
    /**
	 * Size 4
	 * @param number int
	 * @param array byte[]
	 * @param offset int
	 * @return int new offset
	 */
    public static final int setInByteArray4(final long number,  final byte[] array, final int offset)
    {
        // Only the low 32 bits of the long are written. Higher bits are dropped.
        array[offset + 0] = (byte)(number >>> 24);
        array[offset + 1] = (byte)(number >>> 16);
        array[offset + 2] = (byte)(number >>>  8);
        array[offset + 3] = (byte)(number >>>  0);
        return offset+4;
    }
    /**
     * String read as though it were a hex number (String.toInt (16)) works only for positive numbers.
     * @param hexBinary String String to parse
     * @return byte[] byte[] of size hexBinary's length/2 (or throws exception)
     */
    public static byte[] toByteArray(String hexBinary)
    {
        int l = hexBinary.length();
        if (l%2 != 0) 
        {
            throw new IllegalArgumentException("hexBinary needs to be even-length: "+hexBinary);
        }
        byte[] out = new byte[l / 2];

        for(int i = 0; i < l; i += 2)
        {
            int h = hexDigitValue(hexBinary.charAt(i));
            int r = hexDigitValue(hexBinary.charAt(i+1));

            // hexDigitValue returns -1 for any character that is not a hex digit, so either digit
            // being invalid rejects the whole string.
            if (h==-1 || r == -1)
            {
                throw new IllegalArgumentException("contains illegal character for hexBinary: "+hexBinary);
            }

            // For example, "7F" gives 127 and "FF" gives 255, which the cast stores as -1.
            out[i/2] = (byte) (h*16+r);
        }
        return out;
    }

    public static int hexDigitValue(char ch)
    {
        if ('0'<=ch&&ch<='9')        return ch-'0';
        if ('A'<=ch&&ch<='F')        return ch-'A'+10;
        if ('a'<=ch&&ch<='f')        return ch-'a'+10;
        return -1;
    }
    /**
     * Index 0 is most significant bit.
     * @param value byte
     * @param index int
     * @return boolean
     */
    public static final boolean isBitSet(final byte value, final int index)
    {
    	// Shift binds tighter than &, so this tests value & (1 << (7 - index)). With index 0 it
    	// tests the 0x80 bit.
    	return (value & 1 << (7 - index)) != 0;
    }
    /**
     * Converts byte array to string of hex numbers. 
     * Any one byte to a char pair, separates pair with one space char. 
     * Length is the length of the byte array times three minus one char.
     * @param bytes byte[] input
     * @return String result
     */
    public static final String toByteString(final byte[] bytes)
    {
        return ByteOperations.toByteString(bytes, 0, bytes.length);
    }
    /**
     * Converts byte array to string of hex numbers. 
     * Any one byte to a char pair, separates pair with one space char. 
     * Length is the length of the byte array times three minus one char.
     * @param bytes byte[] input
     * @param start int from where
     * @param length int how many
     * @return String result
     */
    public static final String toByteString(final byte[] bytes,final int start,final int length)
    {
        final StringBuilder b = new StringBuilder();
        // Empty input or length 0 yields an empty string. Otherwise the output is 3 * length - 1
        // characters.
        for(int i=start, j=start+length; i<j; ++i)
        {
            // Negative bytes are sign extended here, so (byte)0x80 yields "ffffff80". The branches
            // below therefore keep only the last two hex digits.
            String valStr = Integer.toHexString(bytes[i]);
            if (valStr.length() == 1)
            {
                b.append("0").append(valStr);
            }
            else
            {
                if (valStr.length() == 2)
                {
                    b.append(valStr);
                }
                else
                {
                    valStr = valStr.substring(valStr.length()-2); // use only lower two bytes
                    b.append(valStr);
                }
            }
            if (i+1<j)
            {
                b.append(" ");
            }
        }
        // A fixed locale keeps upper casing independent of the default locale.
        return b.toString().toUpperCase(Locale.ENGLISH); // always same caps and same unicode etc.
    }
    /**
     * Converts bytes to a dotted decimal string, each byte as unsigned value (e.g. 192.168.0.1).
     * @param bytes byte[] input
     * @return String result
     */
    public static final String toIpString(final byte[] bytes)
    {
        final StringBuilder b = new StringBuilder();
        boolean firstTime = true;
        for (final byte value : bytes)
        {
            if (firstTime)
            {
                firstTime = false;
            }
            else
            {
                b.append(".");
            }
            // The & 0xFF makes each byte unsigned, so (byte)0xC0 prints as 192.
            b.append(value & 0xFF);
        }
        return b.toString();
    }
    /**
     * Each byte printed as a Java byte literal, e.g. (byte)0x1F, separated by ", ".
     * @param bytes byte[] input
     * @param start int from where
     * @param length int how many
     * @return String result
     */
    public static final String toJavaByteString(final byte[] bytes,final int start,final int length)
    {
        final StringBuilder b = new StringBuilder();
        boolean firstTime = true;
        for(int i=start, j=start+length; i<j; ++i)
        {
            if (!firstTime)
            {
                b.append(", ");
            }
            else
            {
                firstTime = false;
            }
            b.append("(byte)0x");
            String valStr = Integer.toHexString(bytes[i]).toUpperCase(Locale.ENGLISH); // Caps and same unicode etc.
            
            if (valStr.length() == 1)
            {
                b.append("0").append(valStr);
            }
            else
            {
                if (valStr.length() == 2)
                {
                    b.append(valStr);
                }
                else
                {
                    valStr = valStr.substring(valStr.length()-2); // use only lower two bytes
                    b.append(valStr);
                }
            }
        }
        return b.toString();
    }
    /**
     * Converts a four byte array to an integer in Big endian order.
     * @param array byte[]
     * @return int this number
     */
    public static final int toInt4(final byte[] array)
    {
    	return toInt4(array, 0);
    }
    /**
     * Converts a four byte array to an integer in Little endian order.
     * @param array byte[]
     * @return int this number
     */
    public static final int toInt4LE(final byte[] array)
    {
    	return toInt4LE(array, 0);
    }
    /**
     * Converts a four byte array to an integer in Little endian order.
     * @param array byte[]
     * @param offset int
     * @return int this number
     */
    public static final int toInt4LE(final byte[] array, final int offset)
    {
        // Bytes are reversed, so {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
        return ByteOperations.toInt(array[offset+3], array[offset+2], array[offset+1], array[offset+0]);
    }
    /**
     * Converts a four byte array to an integer in Big endian order.
     * @param array byte[]
     * @param offset int
     * @return int this number
     */
    public static final int toInt4(final byte[] array, final int offset)
    {
        return ByteOperations.toInt(array[offset+0], array[offset+1], array[offset+2], array[offset+3]);
    }
    /**
     * Converts a one to four byte array to an integer in Big endian order.
     * A single byte is returned as signed value.
     * @param byteArray byte[]
     * @return int value of byte array
     */
	public static final int toInt(final byte[] byteArray) throws IOException
	{
		switch (byteArray.length) 
		{
		// Unlike the 2 to 4 byte cases, one byte is returned signed, so 0xFF gives -1 rather than
		// 255.
		case 1: return byteArray[0];
		case 2: return toInt2(byteArray);
		case 3: return toInt3(byteArray);
		case 4: return toInt4(byteArray);
		default:
			throw new IOException("Unable to decode Integer from array of size "+byteArray.length);
		}
	}
	/**
	 * Converts size bytes starting at offset to an integer in Big endian order.
	 * Size 0 gives 0, a single byte is returned as signed value.
	 * @param byteArray byte[]
	 * @param offset int start offset
	 * @param size int number of bytes (0 to 4)
	 * @return int value of the bytes
	 */
	public static final int toInt(final byte[] byteArray, final int offset, final int size) throws IOException
	{
		switch (size) 
		{
		case 0: return 0;
		// Signed like the one-byte case above, whereas 2 to 4 bytes are always non-negative except
		// when 4 bytes set the top bit.
		case 1: return byteArray[offset];
		case 2: return toInt2(byteArray, offset);
		case 3: return toInt3(byteArray, offset);
		case 4: return toInt4(byteArray, offset);
		default:
			throw new IOException("Not implemented: toInt(Array) for " + size + " bytes.");
		}
	}
	
    /**
     * byte[0] is most significant: take 0, skip offsets
     * @param byteArray byte[]
     * @return int this number without crossing border bits
     */
    public static final int toInt2(final byte[] byteArray)
    {
    	return ByteOperations.toInt(byteArray[0],byteArray[1]);
    }
    /**
     * byte[0] is most significant: take 0, skip offsets
     * @param byteArray byte[]
     * @param off int start offset
     * @return int this number
     */
    public static final int toInt2(final byte[] byteArray,final int off)
    {
    	return ByteOperations.toInt(byteArray[0+off],byteArray[1+off]);
    }
    /**
     * byte[0] is most significant: take 0, skip offsets
     * @param byteArray byte[]
     * @return int this number
     */
    public static final int toInt3(final byte[] byteArray)
    {
    	return ByteOperations.toInt3(byteArray,0);
    }
  /**
   * byte[0] is most significant: take 0, skip offsets
   * @param byteArray byte[]
   * @param off int start offset
   * @return this number without crossing border bits
   */
  public static final int toInt3(final byte[] byteArray,final int off)
  {
  	return ByteOperations.toInt(byteArray[0+off],byteArray[1+off],byteArray[2+off]);
  }

    public static final int toInt(final byte a, final byte b)
    {
        return  (a & 0xFF) <<  8 |
                (b & 0xFF) <<  0;
    }
    public static final int toInt(final byte a, final byte b, final byte c)
    {
        return  (a & 0xFF) << 16 |
                (b & 0xFF) <<  8 |
                (c & 0xFF) <<  0;
    }
    public static final int toInt(final byte a, final byte b, final byte c, final byte d)
    {
        return  (a & 0xFF) << 24 |
                (b & 0xFF) << 16 |
                (c & 0xFF) <<  8 |
                (d & 0xFF) <<  0;
    }
    /**
     * Converts an eight byte array to a long in Big endian order.
     * 
     * @param byteArray byte[]
     * @return long value, 0 if the array is null or not eight bytes long.
     */
    public static long toLong(final byte[] byteArray)
    {
    	// Null or a wrong length returns 0 rather than throwing, so 0 cannot be told apart from a
    	// real zero value.
    	if ((byteArray == null) || (byteArray.length != 8))
    		return 0l;
    	return
    			((long)(byteArray[0] & 0xFF) << 56) |
    			((long)(byteArray[1] & 0xFF) << 48) |
    			((long)(byteArray[2] & 0xFF) << 40) |
    			((long)(byteArray[3] & 0xFF) << 32) |
    			((long)(byteArray[4] & 0xFF) << 24) |
    			((long)(byteArray[5] & 0xFF) << 16) |
    			((long)(byteArray[6] & 0xFF) << 8) |
    			((long)(byteArray[7] & 0xFF) << 0);
    }
    /**
     * Get the double number.
     * @param byteArray byte[]
     * @return double number represented by eight byte value (positive and negative).
     */
    public static double toDouble(final byte[] byteArray)
    {
    	if ((byteArray == null) || (byteArray.length != 8))
    		return 0;
    	else
    		return Double.longBitsToDouble(toLong(byteArray));
    }
    /**
     * @param value double value to get as byte[]
     * @return byte[] array of eight bytes
     */
    public static final byte[] toByteArray(final double value)
    {
    	return ByteOperations.toByteArray(Double.doubleToLongBits(value));
    }
    /**
     *  @param value int value to get as byte[]
     *  @param bytes int number of bytes
     *  @return byte[] lowest bytes of value in Big endian order, e.g. 4 bytes for bytes = 4
     */
    public static final byte[] toByteArray(final int value, final int bytes)
    {
        final byte[] byteV = new byte[bytes];
        for (int i=0; i<bytes; ++i)
        {
            // Keeps the lowest bytes, most significant first. For example, 0x1234 with bytes 3
            // gives {0x00, 0x12, 0x34}.
            byteV[i] = (byte)(value >>> (8*(bytes-i-1)));
        }
        return byteV;
    }
        
    /**
     * @param value int value to get as byte[]
     * @return byte[] array of two bytes
     */
    public static final byte[] to2ByteArray(final int value)
    {
    	return new byte[] {(byte)(value >>> 8),(byte)(value)};
    }
	/**
	 * @param value int value to get as byte[]
	 * @return byte[] array of three bytes
	 */
	public static final byte[] toByteArray3(final int value)
    {
        return new byte[] {(byte)(value >>> 16),(byte)(value >>> 8),(byte)(value)};
    }
	/**
    * @param value int value to get as byte[]
    * @return byte[] array of four bytes
    */
   public static final byte[] to4ByteArray(final int value)
   {
   	return new byte[] {(byte)(value >>> 24),(byte)(value >>> 16),(byte)(value >>> 8),(byte)(value)};
   }
   	/**
	* @param value long value to get as byte[]
	* @return byte[] array of eight bytes
	*/
	public static final byte[] toByteArray(final long value)
	{
		return new byte[] {(byte)(value >>> 56),(byte)(value >>> 48),(byte)(value >>> 40),(byte)(value >>> 32),
				(byte)(value >>> 24),(byte)(value >>> 16),(byte)(value >>> 8),(byte)(value >>> 0)};
	}

 	/**
 	 * Pairs a decoded value with the bit index just after its code, so reads can be chained.
 	 */
 	public static class VariableLengthInt
 	{ 		
 		public final int value;
 		public final int bitOffset;
 		public VariableLengthInt(final int value, final int bitOffset)
 		{
 			this.value = value;
 			this.bitOffset = bitOffset;
 		}
 		public int getBitOffset()
 		{
 			return bitOffset;
 		}
 		public int getValue()
 		{
 			return value;
 		}
 	}

}
