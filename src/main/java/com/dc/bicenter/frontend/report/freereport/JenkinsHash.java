/*
 * Computes a 32-bit hash of a byte array or of a string's bytes, keeping every intermediate value
 * in a long masked to 32 bits to emulate unsigned int arithmetic. hash(byte[], long) seeds three
 * state words and adds the key in 12-byte little-endian blocks, mixing after each block. It then
 * folds in the remaining 0 to 11 bytes and the total length, runs a final mix and returns stateC.
 * The state lives in instance fields, so one instance must not be used by two threads at the same
 * time.
 */
package com.dc.bicenter.frontend.report.freereport;

public class JenkinsHash {
	private static final long MASK32;
	static {
		// Sets bits 0 through 31 one at a time, giving 0xFFFFFFFFL.
		long mask32 = 0x0L;
		for (int i = 0; i < 32; i++) {
			mask32 |= (1L << i);
		}
		MASK32 = mask32;
	}

	// instance variables
	long stateB, stateA, stateC;

	// --------------------------------------------------------------------------------
	private long toUnsignedByte(byte x) {
		// Keeps the low seven bits and adds 128 when the sign bit is set, so byte -1 becomes 127 +
		// 128 = 255 instead of a negative long.
		long rc = x & 0x7F;
		if ((x & 0x80) != 0)
			rc += 128L;
		return (rc);
	} // toUnsignedByte

	// --------------------------------------------------------------------------------
	// simulate 32 bit wide unsigned integer arithmetic. (That Java does not
	// provide)

	private long add32(long a, long b) {
		return (a + b) & MASK32;// keep only least significant 32bits
	} // add32

	// --------------------------------------------------------------------------------
	private long subtract32(long a, long b) {
		// Negative results wrap as in unsigned ints: 0 - 1 masks to 0xFFFFFFFF.
		return (a - b) & MASK32;
	}

	// --------------------------------------------------------------------------------
	private long xor32(long a, long b) {
		return (a ^ b) & MASK32;
	}

	// --------------------------------------------------------------------------------
	private long shiftLeft32(long a, int bits) {
		// Bits shifted past bit 31 are dropped, as they would be in a 32-bit int.
		return (a << bits) & MASK32;
	}

	// --------------------------------------------------------------------------------
	private long readWordLE(byte[] a, int offset) {
		long rc;

		// Puts the least significant byte first: bytes {1,0,0,0} give 1 and {0,0,0,1} give
		// 0x01000000.
		rc = (toUnsignedByte(a[offset + 0])) + (toUnsignedByte(a[offset + 1]) << 8)
				+ (toUnsignedByte(a[offset + 2]) << 16) + (toUnsignedByte(a[offset + 3]) << 24);

		return rc;

	} // readWordLE

	// --------------------------------------------------------------------------------
	private void mix() {
		// Each word is reduced by the other two and then xored with a shifted copy of one of them.
		// Right shifts need no mask because the inputs are already below 2^32, while left shifts
		// go through shiftLeft32.
		stateB = subtract32(stateB, stateA);
		stateB = subtract32(stateB, stateC);
		stateB = xor32(stateB, (stateC >> 13));
		stateA = subtract32(stateA, stateC);
		stateA = subtract32(stateA, stateB);
		stateA = xor32(stateA, shiftLeft32(stateB, 8));
		stateC = subtract32(stateC, stateB);
		stateC = subtract32(stateC, stateA);
		stateC = xor32(stateC, (stateA >> 13));
		stateB = subtract32(stateB, stateA);
		stateB = subtract32(stateB, stateC);
		stateB = xor32(stateB, (stateC >> 12));
		stateA = subtract32(stateA, stateC);
		stateA = subtract32(stateA, stateB);
		stateA = xor32(stateA, shiftLeft32(stateB, 16));
		stateC = subtract32(stateC, stateB);
		stateC = subtract32(stateC, stateA);
		stateC = xor32(stateC, (stateA >> 5));
		stateB = subtract32(stateB, stateA);
		stateB = subtract32(stateB, stateC);
		stateB = xor32(stateB, (stateC >> 3));
		stateA = subtract32(stateA, stateC);
		stateA = subtract32(stateA, stateB);
		stateA = xor32(stateA, shiftLeft32(stateB, 10));
		stateC = subtract32(stateC, stateB);
		stateC = subtract32(stateC, stateA);
		stateC = xor32(stateC, (stateA >> 15));
	}

	// --------------------------------------------------------------------------------
	public long hash(byte[] key, long initVal) {
		int offset = 0;
		int len = key.length;
		// Set up the internal state (32 bit unsigned integers)
		stateB = 0x9e3779b9L;
		stateA = 0x9e3779b9L;
		stateC = 0xe6359a60L;
		// stateA and stateB start at the golden ratio fraction in 32bit hex.

		// handle most of the key
		while (len >= 12) {
			stateB = add32(stateB, readWordLE(key, offset));
			stateA = add32(stateA, readWordLE(key, offset + 4));
			stateC = add32(stateC, readWordLE(key, offset + 8));
			mix();
			offset += 12;
			len -= 12;
		} // while len>=12

		// now handle the last few bytes all at once.
		// the fall through between the cases sums in the lower bytes

		stateC += key.length; // add overall array size;

		// After the loop, len is between 0 and 11, and the case it selects decides how many
		// trailing bytes are added. For a 14-byte key the loop runs once, leaving offset 12 and
		// len 2, so case 2 adds key[13]<<8 and case 1 adds key[12] to stateB.
		switch (len) {
		case 11:
			stateC = add32(stateC, shiftLeft32(toUnsignedByte(key[offset + 10]), 24));
		case 10:
			stateC = add32(stateC, shiftLeft32(toUnsignedByte(key[offset + 9]), 16));
		case 9:
			stateC = add32(stateC, shiftLeft32(toUnsignedByte(key[offset + 8]), 8));
		case 8:
			stateA = add32(stateA, shiftLeft32(toUnsignedByte(key[offset + 7]), 24));
		case 7:
			stateA = add32(stateA, shiftLeft32(toUnsignedByte(key[offset + 6]), 16));
		case 6:
			stateA = add32(stateA, shiftLeft32(toUnsignedByte(key[offset + 5]), 8));
		case 5:
			stateA = add32(stateA, toUnsignedByte(key[offset + 4]));
		case 4:
			stateB = add32(stateB, shiftLeft32(toUnsignedByte(key[offset + 3]), 24));
		case 3:
			stateB = add32(stateB, shiftLeft32(toUnsignedByte(key[offset + 2]), 16));
		case 2:
			stateB = add32(stateB, shiftLeft32(toUnsignedByte(key[offset + 1]), 8));
		case 1:
			stateB = add32(stateB, toUnsignedByte(key[offset + 0]));
			// -case 0: then we are done;
		}
		// This mix also runs for an empty key, which skips both the loop and the switch, so the
		// result then depends only on the starting constants.
		mix();

		// Fits in 32 bits because the last step of mix masks stateC through xor32.
		return stateC;
	} // hash

	// --------------------------------------------------------------------------------
	public long hash(byte[] key) {
		return hash(key, 0);
	}

	// --------------------------------------------------------------------------------
	public long hash(String s) {
		// Uses the platform default charset, so the same non-ASCII string can hash differently on
		// JVMs with different default encodings.
		return hash(s.getBytes());
	} // hash
}
