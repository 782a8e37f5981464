/**
 * Computes the MD5 hash of a string's bytes and returns it as 32 uppercase hex characters.
 * digestHex creates an instance and feeds the bytes through update, which gathers them in a
 * 64-byte buffer and hands each full block to processBlock. processBlock decodes a block into
 * sixteen little-endian words, runs four 16-step rounds built on ff, gg, hh and ii, and adds the
 * result into state. Finalization appends the 0x80-then-zeros padding and the 8-byte bit count,
 * then writes state out as digest bytes.
 */
public final class Md5Digest {

	private long[] state = new long[4]; // 状态 (ABCD)
	/**
	 * Message length in bits, kept as two words: count[0] is the low word and count[1] takes its
	 * carry.
	 */
	private long[] count = new long[2]; // 位数 (64bit)
	private byte[] buffer = new byte[64]; // 输入缓冲
	private byte[] digest = new byte[16]; // 结果 (128bit)
	private String hexDigest;

	/**
	 * One 0x80 byte followed by 63 zeros, enough to pad any tail up to 56 bytes mod 64 before the
	 * length field.
	 */
	private static byte[] PADDING;

	/**
	 * Uppercase digits, so digestHex output is uppercase hex.
	 */
	private static char[] MD5Digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
			'F' };

	static {

		PADDING = new byte[64];
		PADDING[0] = (byte) 0x80;
	}

	public Md5Digest() {

		this.init();
	}

	private void init() {

		// Resetting the bit count and loading the standard starting ABCD values lets a fresh hash
		// begin.
		this.count[0] = this.count[1] = 0;

		this.state[0] = 0x67452301L;
		this.state[1] = 0xefcdab89L;
		this.state[2] = 0x98badcfeL;
		this.state[3] = 0x10325476L;
	}

	/**
	 * Adds F(b,c,d) = (b&c)|(~b&d), the message word and the constant to a, rotates the low 32
	 * bits left by s, then adds b. Only the low 32 bits of the long matter, because the int casts
	 * confine the rotation and encodeWords keeps just four bytes.
	 */
	private static long ff(long a, long b, long c, long d, long x, long s, long ac) {

		a += ((b & c) | (~b & d)) + x + ac;

		a = ((int) a << (int) s) | ((int) a >>> (32 - (int) s));

		return a + b;
	}

	/**
	 * Same step shape as ff, with G(b,c,d) = (b&d)|(c&~d).
	 */
	private static long gg(long a, long b, long c, long d, long x, long s, long ac) {

		a += ((b & d) | (c & ~d)) + x + ac;

		a = ((int) a << (int) s) | ((int) a >>> (32 - (int) s));

		return a + b;
	}

	/**
	 * Same step shape as ff, with H = b^c^d.
	 */
	private static long hh(long a, long b, long c, long d, long x, long s, long ac) {

		a += (b ^ c ^ d) + x + ac;

		a = ((int) a << (int) s) | ((int) a >>> (32 - (int) s));

		return a + b;
	}

	/**
	 * Same step shape as ff, with I = c^(b|~d).
	 */
	private static long ii(long a, long b, long c, long d, long x, long s, long ac) {

		a += (c ^ (b | ~d)) + x + ac;

		a = ((int) a << (int) s) | ((int) a >>> (32 - (int) s));

		return a + b;
	}

	private void update(byte[] block, int len) {

		int i, index, partLen;

		byte[] block64 = new byte[64];

		// Counts the bytes already buffered, mod 64; for example 800 bits already seen gives 100
		// bytes and index 36.
		index = ((int) (count[0] >>> 3)) & 0x3f;

		// When the low word wraps below the amount just added, the carry goes into the high word.
		if ((count[0] += (len << 3)) < (len << 3))
			count[1]++;

		// Adds the part of len*8 that lies above 32 bits.
		count[1] += (len >>> 29);

		partLen = 64 - index;

		// With index 36 and len 100, partLen is 28: bytes 0-27 finish the buffer, the loop
		// processes bytes 28-91 directly, and bytes 92-99 are stored at buffer[0].
		if (len >= partLen) {

			copyBytes(buffer, block, index, 0, partLen);

			processBlock(buffer);

			for (i = partLen; i + 63 < len; i += 64) {

				copyBytes(block64, block, 0, i, 64);

				processBlock(block64);
			}
			index = 0;
		} else
			i = 0;

		// Whatever is left, fewer than 64 bytes, waits in buffer for the next call.
		copyBytes(buffer, block, index, i, len - i);
	}

	private static void copyBytes(byte[] dst, byte[] src, int dstOff, int srcOff, int len) {

		for (int i = 0; i < len; i++)
			dst[dstOff + i] = src[srcOff + i];
	}

	private void processBlock(byte[] block) {

		long a, b, c, d;
		long[] x = new long[16];

		// Working copies of state are needed because the block's result is added back onto the
		// values it started from.
		a = this.state[0];
		b = this.state[1];
		c = this.state[2];
		d = this.state[3];

		decodeWords(x, block, 64);

		// Each step writes one of a, d, c, b in turn, with the other three shifted one place in
		// the argument list.
		a = ff(a, b, c, d, x[0], 7, 0xd76aa478L); /* 1 */
		d = ff(d, a, b, c, x[1], 12, 0xe8c7b756L); /* 2 */
		c = ff(c, d, a, b, x[2], 17, 0x242070db); /* 3 */
		b = ff(b, c, d, a, x[3], 22, 0xc1bdceeeL); /* 4 */
		a = ff(a, b, c, d, x[4], 7, 0xf57c0fafL); /* 5 */
		d = ff(d, a, b, c, x[5], 12, 0x4787c62aL); /* 6 */
		c = ff(c, d, a, b, x[6], 17, 0xa8304613L); /* 7 */
		b = ff(b, c, d, a, x[7], 22, 0xfd469501L); /* 8 */
		a = ff(a, b, c, d, x[8], 7, 0x698098d8L); /* 9 */
		d = ff(d, a, b, c, x[9], 12, 0x8b44f7afL); /* 10 */
		c = ff(c, d, a, b, x[10], 17, 0xffff5bb1L); /* 11 */
		b = ff(b, c, d, a, x[11], 22, 0x895cd7beL); /* 12 */
		a = ff(a, b, c, d, x[12], 7, 0x6b901122L); /* 13 */
		d = ff(d, a, b, c, x[13], 12, 0xfd987193L); /* 14 */
		c = ff(c, d, a, b, x[14], 17, 0xa679438eL); /* 15 */
		b = ff(b, c, d, a, x[15], 22, 0x49b40821L); /* 16 */

		a = gg(a, b, c, d, x[1], 5, 0xf61e2562L); /* 17 */
		d = gg(d, a, b, c, x[6], 9, 0xc040b340L); /* 18 */
		c = gg(c, d, a, b, x[11], 14, 0x265e5a51L); /* 19 */
		b = gg(b, c, d, a, x[0], 20, 0xe9b6c7aaL); /* 20 */
		a = gg(a, b, c, d, x[5], 5, 0xd62f105dL); /* 21 */
		d = gg(d, a, b, c, x[10], 9, 0x02441453L); /* 22 */
		c = gg(c, d, a, b, x[15], 14, 0xd8a1e681L); /* 23 */
		b = gg(b, c, d, a, x[4], 20, 0xe7d3fbc8L); /* 24 */
		a = gg(a, b, c, d, x[9], 5, 0x21e1cde6L); /* 25 */
		d = gg(d, a, b, c, x[14], 9, 0xc33707d6L); /* 26 */
		c = gg(c, d, a, b, x[3], 14, 0xf4d50d87L); /* 27 */
		b = gg(b, c, d, a, x[8], 20, 0x455a14edL); /* 28 */
		a = gg(a, b, c, d, x[13], 5, 0xa9e3e905L); /* 29 */
		d = gg(d, a, b, c, x[2], 9, 0xfcefa3f8L); /* 30 */
		c = gg(c, d, a, b, x[7], 14, 0x676f02d9L); /* 31 */
		b = gg(b, c, d, a, x[12], 20, 0x8d2a4c8aL); /* 32 */

		a = hh(a, b, c, d, x[5], 4, 0xfffa3942L); /* 33 */
		d = hh(d, a, b, c, x[8], 11, 0x8771f681L); /* 34 */
		c = hh(c, d, a, b, x[11], 16, 0x6d9d6122L); /* 35 */
		b = hh(b, c, d, a, x[14], 23, 0xfde5380cL); /* 36 */
		a = hh(a, b, c, d, x[1], 4, 0xa4beea44L); /* 37 */
		d = hh(d, a, b, c, x[4], 11, 0x4bdecfa9L); /* 38 */
		c = hh(c, d, a, b, x[7], 16, 0xf6bb4b60L); /* 39 */
		b = hh(b, c, d, a, x[10], 23, 0xbebfbc70L); /* 40 */
		a = hh(a, b, c, d, x[13], 4, 0x289b7ec6L); /* 41 */
		d = hh(d, a, b, c, x[0], 11, 0xeaa127faL); /* 42 */
		c = hh(c, d, a, b, x[3], 16, 0xd4ef3085L); /* 43 */
		b = hh(b, c, d, a, x[6], 23, 0x04881d05L); /* 44 */
		a = hh(a, b, c, d, x[9], 4, 0xd9d4d039L); /* 45 */
		d = hh(d, a, b, c, x[12], 11, 0xe6db99e5L); /* 46 */
		c = hh(c, d, a, b, x[15], 16, 0x1fa27cf8L); /* 47 */
		b = hh(b, c, d, a, x[2], 23, 0xc4ac5665L); /* 48 */

		a = ii(a, b, c, d, x[0], 6, 0xf4292244L); /* 49 */
		d = ii(d, a, b, c, x[7], 10, 0x432aff97L); /* 50 */
		c = ii(c, d, a, b, x[14], 15, 0xab9423a7L); /* 51 */
		b = ii(b, c, d, a, x[5], 21, 0xfc93a039L); /* 52 */
		a = ii(a, b, c, d, x[12], 6, 0x655b59c3L); /* 53 */
		d = ii(d, a, b, c, x[3], 10, 0x8f0ccc92L); /* 54 */
		c = ii(c, d, a, b, x[10], 15, 0xffeff47dL); /* 55 */
		b = ii(b, c, d, a, x[1], 21, 0x85845dd1L); /* 56 */
		a = ii(a, b, c, d, x[8], 6, 0x6fa87e4fL); /* 57 */
		d = ii(d, a, b, c, x[15], 10, 0xfe2ce6e0L); /* 58 */
		c = ii(c, d, a, b, x[6], 15, 0xa3014314L); /* 59 */
		b = ii(b, c, d, a, x[13], 21, 0x4e0811a1L); /* 60 */
		a = ii(a, b, c, d, x[4], 6, 0xf7537e82L); /* 61 */
		d = ii(d, a, b, c, x[11], 10, 0xbd3af235L); /* 62 */
		c = ii(c, d, a, b, x[2], 15, 0x2ad7d2bbL); /* 63 */
		b = ii(b, c, d, a, x[9], 21, 0xeb86d391L); /* 64 */

		// Feed-forward: adding onto the old state chains this block to all earlier ones.
		this.state[0] += a;
		this.state[1] += b;
		this.state[2] += c;
		this.state[3] += d;
	}

	/**
	 * Writes each word as four bytes, least significant first; len counts bytes, so it is four
	 * times the number of words.
	 */
	private static void encodeWords(byte[] dst, long[] src, int len) {

		int dstoff = 0;

		for (int srcoff = 0; srcoff < len; srcoff += 4) {

			dst[srcoff] = (byte) (src[dstoff] & 0xff);
			dst[srcoff + 1] = (byte) ((src[dstoff] >>> 8) & 0xff);
			dst[srcoff + 2] = (byte) ((src[dstoff] >>> 16) & 0xff);
			dst[srcoff + 3] = (byte) ((src[dstoff] >>> 24) & 0xff);

			dstoff++;
		}
	}

	/**
	 * Reads four bytes per word, least significant first: bytes 01 02 03 04 become 0x04030201.
	 */
	private static void decodeWords(long[] dst, byte[] src, int len) {

		int dstoff = 0;

		for (int srcoff = 0; srcoff < len; srcoff += 4, dstoff++)
			dst[dstoff] = toUnsigned(src[srcoff]) | (toUnsigned(src[srcoff + 1]) << 8)
					| (toUnsigned(src[srcoff + 2]) << 16) | (toUnsigned(src[srcoff + 3]) << 24);
	}

	private static long toUnsigned(byte b) {

		// Masks negative bytes so that -1 becomes 255 rather than sign-filling the word.
		return b >= 0 ? (long) b : (long) b & 0xff;
	}

	/**
	 * 以64字节为单位对输入数据进行分组，然后进行运算
	 */
	public static String digestHex(String s) {

		Md5Digest md5 = new Md5Digest(); // 生成md5

		md5.init(); // 散列前初始化
		md5.update(s.getBytes(), s.getBytes().length); // 处理字符串字节

		byte[] bits = new byte[8];
		// The bit count is captured before padding because the padding updates change count.
		encodeWords(bits, md5.count, 8);

		int index = ((int) (md5.count[0] >>> 3)) & 0x3F;
		// A 3-byte input has index 3 and padLen 53, giving 56 bytes plus the 8 length bytes, one
		// block. At index 60, padLen 60 reaches 120, and the length bytes fill a second block.
		int padLen = (index < 56) ? (56 - index) : (120 - index);
		md5.update(PADDING, padLen);
		md5.update(bits, 8);
		encodeWords(md5.digest, md5.state, 16);

		// 生成散列值
		md5.hexDigest = "";

		for (int i = 0; i < 16; i++) {
			byte b = md5.digest[i];
			// Emits the high nibble, then the low nibble: byte 0xA3 gives "A3". The mask also
			// handles negative bytes.
			md5.hexDigest = md5.hexDigest + new String(new char[] { MD5Digits[(b >>> 4) & 0x0f], MD5Digits[b & 0x0F] });
		}

		// 返回值
		return md5.hexDigest;
	}
}
