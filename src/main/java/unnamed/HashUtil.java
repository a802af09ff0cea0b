/*
 * Computes the MD5 digest in one pass over an int buffer. The bytes are packed into little-endian
 * words and padded to whole 64-byte blocks, and each block is mixed into the running state h. The
 * four state words are then printed byte by byte as hex.
 */
package unnamed;

import app.WidgetOptions;

/**
 * MD5 of a string's UTF-8 bytes, as lowercase hex.
 */
public final class HashUtil {
	private static final int[] K = {
		0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
		0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
		0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
		0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
		0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
		0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
		0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
		0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
	};
	private static final int[] S = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

	public static String md5(final String txt) {
		final byte[] msg = WidgetOptions.toUtf8Bytes(txt);
		final int n = msg.length;
		// message words, the 0x80 end marker and the bit length, padded to 64-byte blocks
		final int[] x = new int[(((n + 8) >>> 6) + 1) * 16];
		for (int i = 0; i < n; ++i)
			x[i >> 2] |= (msg[i] & 0xFF) << ((i & 3) << 3);
		// The marker lands on the byte just after the message, in the same word packing.
		x[n >> 2] |= 0x80 << ((n & 3) << 3);
		// The message length in bits is stored as a 64-bit value, low word first: n<<3 holds the
		// low bits and n>>>29 the high bits.
		x[x.length - 2] = n << 3;
		x[x.length - 1] = n >>> 29;
		final int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
		for (int k = 0; k < x.length; k += 16) {
			int a = h[0], b = h[1], c = h[2], d = h[3], f, g, t;
			for (int i = 0; i < 64; ++i) {
				if (i < 16) {
					f = (b & c) | (~b & d);
					g = i;
				} else if (i < 32) {
					f = (d & b) | (~d & c);
					g = 5 * i + 1;
				} else if (i < 48) {
					f = b ^ c ^ d;
					g = 3 * i + 5;
				} else {
					f = c ^ (b | ~d);
					g = 7 * i;
				}
				t = a + f + K[i] + x[k + (g & 15)];
				a = d;
				d = c;
				c = b;
				// Picks the rotation by round (i>>4) and step (i&3); for example, i = 17 gives
				// (1<<2)|1 = 5.
				final int s = S[(i >> 4 << 2) | (i & 3)];
				// Rotates t left by s and adds it to b; a, d and c have already been shifted down
				// one place.
				b += (t << s) | (t >>> (32 - s));
			}
			h[0] += a;
			h[1] += b;
			h[2] += c;
			h[3] += d;
		}
		final StringBuffer sb = new StringBuffer(32);
		for (int i = 0; i < 16; ++i) {
			// Takes bytes from the low end of each word, h[0] first, and gives each one two hex
			// digits.
			final int v = h[i >> 2] >>> ((i & 3) << 3);
			sb.append(WidgetOptions.hexDigit(v >> 4)).append(WidgetOptions.hexDigit(v));
		}
		return sb.toString();
	}
}
