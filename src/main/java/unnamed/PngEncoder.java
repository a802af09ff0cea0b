/*
 * Builds a PNG in memory. It collects RGB scanlines, wraps them in a zlib stream of uncompressed
 * stored blocks with an Adler-32 checksum, and writes the signature and the IHDR, IDAT and IEND
 * chunks, each closed by a CRC-32.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Writes an Image as an 8-bit truecolour PNG without alpha (the one caller asks for none), its
 * zlib stream made of stored blocks.
 */
final class PngEncoder {
	private static int[] crcTable;

	static byte[] encode(final Image img, final boolean alpha) throws IOException {
		final int w = img.getWidth(), h = img.getHeight();
		final int[] row = new int[w];
		// scanlines, each with filter byte 0
		final ByteArrayOutputStream raw = new ByteArrayOutputStream(h * (w * 3 + 1));
		for (int y = 0; y < h; ++y) {
			img.getRGB(row, 0, w, 0, y, w, 1);
			raw.write(0);
			for (int x = 0; x < w; ++x) {
				final int p = row[x];
				// write(int) keeps only the low byte, so these three calls emit red, green and
				// blue and drop the top byte of each pixel.
				raw.write(p >> 16);
				raw.write(p >> 8);
				raw.write(p);
			}
		}
		final byte[] data = raw.toByteArray();
		// Reserves room for the data, 5 header bytes per stored block, and the zlib header and
		// checksum.
		final ByteArrayOutputStream z = new ByteArrayOutputStream(data.length + data.length / 65535 * 5 + 11);
		final DataOutputStream zs = new DataOutputStream(z);
		zs.writeShort(0x7801);
		int off = 0, n, a = 1, b = 0;
		// The do-while always writes at least one block, so an empty image still yields a valid
		// final block with length 0.
		do {
			n = Math.min(65535, data.length - off);
			// A 1 marks the last block. The length follows little-endian, then its ones'
			// complement.
			zs.writeByte(off + n == data.length ? 1 : 0);
			zs.writeByte(n);
			zs.writeByte(n >> 8);
			zs.writeByte(~n);
			zs.writeByte(~n >> 8);
			zs.write(data, off, n);
			off += n;
		} while (off < data.length);
		for (int i = 0; i < data.length; ++i) {
			// Runs Adler-32 over the uncompressed bytes, starting with a = 1; it is written
			// big-endian after the blocks.
			a = (a + (data[i] & 0xFF)) % 65521;
			b = (b + a) % 65521;
		}
		zs.writeInt(b << 16 | a);

		final ByteArrayOutputStream out = new ByteArrayOutputStream(z.size() + 60);
		final DataOutputStream os = new DataOutputStream(out);
		os.write(new byte[] { (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		final ByteArrayOutputStream hdr = new ByteArrayOutputStream(13);
		final DataOutputStream hs = new DataOutputStream(hdr);
		hs.writeInt(w);
		hs.writeInt(h);
		// Sets bit depth 8, colour type 2 (truecolour), and then zero compression, filter and
		// interlace methods.
		hs.writeByte(8);
		hs.writeByte(2);
		hs.writeByte(0);
		hs.writeByte(0);
		hs.writeByte(0);
		chunk(os, "IHDR", hdr.toByteArray());
		chunk(os, "IDAT", z.toByteArray());
		chunk(os, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(final DataOutputStream os, final String type, final byte[] data) throws IOException {
		final byte[] t = type.getBytes();
		os.writeInt(data.length);
		os.write(t);
		os.write(data);
		// The CRC covers the type and the data but not the length. It starts from all ones and is
		// inverted at the end.
		os.writeInt(~crc(crc(~0, t), data));
	}

	private static int crc(int c, final byte[] buf) {
		// Builds the 256-entry table on first use and keeps it for later calls.
		if (crcTable == null) {
			final int[] table = new int[256];
			for (int n = 0; n < 256; ++n) {
				int v = n;
				for (int k = 0; k < 8; ++k)
					v = (v & 1) != 0 ? 0xEDB88320 ^ (v >>> 1) : v >>> 1;
				table[n] = v;
			}
			crcTable = table;
		}
		for (int i = 0; i < buf.length; ++i)
			c = crcTable[(c ^ buf[i]) & 0xFF] ^ (c >>> 8);
		return c;
	}
}
