/*
 * Byte-array and ByteBuffer helpers: slicing with zero padding, concatenation, XOR of two arrays,
 * little-endian int encoding, hex dumps to the log, and reading ranges out of a buffer. Buffers
 * made here are little-endian and positioned at 0, ready to read.
 */
package com.garrorel.utils;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ArraysUtils {

	public static byte[] copyOfRange(byte[] original, int from, int to) {
		if (from > to) {
			throw new IllegalArgumentException();
		}
		int origSize = original.length;
		// Any from from 0 to the array length is accepted; a to past the end is allowed and padded
		// with zeros.
		if (from < 0 || from > origSize) {
			throw new ArrayIndexOutOfBoundsException();
		}
		int newSize = to - from;
		// Copies only what exists; for a 4-byte array, from 2 and to 6 gives a 4-byte result whose
		// last two bytes are zero.
		int copyLength = Math.min(newSize, origSize - from);
		byte[] copy = new byte[newSize];
		System.arraycopy(original, from, copy, 0, copyLength);
		return copy;
	}

    public static ByteBuffer getByteBuffer(byte[] bytes) {
		return getByteBuffer(bytes, 0, bytes.length);
	}

    public static byte[] getInt(int value) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        // Little-endian, so getInt(1) returns {1, 0, 0, 0}.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(value);
        return bb.array();
    }

	public static byte[] getSubArray(byte[] bytes, int offset, int length) {
		return copyOfRange(bytes,offset, offset + length);
	}

	public static byte[] merge(byte[] b1, byte[] b2) {
		byte[] b = new byte[b1.length+b2.length];
		System.arraycopy(b1, 0, b, 0, b1.length);
		System.arraycopy(b2, 0, b, b1.length, b2.length);
		return b;
	}

	public static byte[] merge(byte[] b1, byte[] b2, byte[] b3) {
		return merge(merge(b1,b2),b3);
	}

	public static byte[] merge(byte[] b1, byte[] b2, byte[] b3, byte[] b4) {
		return merge(merge(b1,b2,b3),b4);
	}

	public static void print(String name, byte[] buf) {
		Log.d("ArrayUtils", name + "[" + buf.length + "]");
        String ins = new String();
        for (int i=0; i < buf.length; i++) {
            // Turns a signed byte into 0 to 255, so -1 prints as "ff"; single digits get a leading
            // zero.
            int intVal = (buf[i]>=0) ? buf[i] : 256 + buf[i];
            String sVal = Integer.toHexString(intVal);
            if (sVal.length() == 1)
                sVal = "0" + sVal;
            ins += sVal;
            // Adds a wider gap after every 8 bytes and a line break after every 16.
            ins += (((i+1) % 8 == 0) ? "   " : " ");
            if ((i+1) % 16 == 0)
                ins += "\n";
        }
        Log.d("ArrayUtils",ins);
	}

    public static byte[] readBufferArray(ByteBuffer dataBuf, int start, int length) {
        byte[] bytes = new byte[length];
        // Leaves dataBuf positioned at start + length; it throws if fewer than length bytes remain
        // after start.
        dataBuf.position(start);
        dataBuf.get(bytes);
        return bytes;
    }

	public static byte[] xor(byte[] key, byte[] password) {
		int sz = key.length;
		byte[] enc = new byte[sz];
		// Output length follows key; password must be at least as long as key or indexing throws.
		for (int i = 0; i< sz; i++)
			enc[i] = (byte) (key[i] ^  password[i]);
		return enc;
	}

    public static ByteBuffer getByteBuffer(byte[] bytes, int offset, int length) {
        ByteBuffer bb = ByteBuffer.allocate(length);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put(bytes,offset,length);
        // Rewinds after the bulk put so reading starts from the first copied byte.
        bb.position(0);
        return bb;
    }
}
