// Content API stand-in: the pictures of the image service (object images, favicons, category
// icons). Each answer is a plain PNG of one solid colour, chosen from the image id or icon name;
// no art, written by hand (signature, IHDR, IDAT, IEND). The map tiles (TileApi) are PNGs of given
// pixels.
package contentapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {

	private Png() {
	}

	/** A colour for a key: a hue from the key's hash, fairly saturated and light, as 0xRRGGBB. */
	static int colourFor(String key) {
		int hash = key.hashCode() * 0x9E3779B1;
		float hue = ((hash >>> 8) & 0xFFFF) / 65536f;
		float saturation = 0.45f + ((hash & 0xFF) / 255f) * 0.3f;
		float value = 0.65f + (((hash >>> 24) & 0x3F) / 63f) * 0.25f;
		return hsvToRgb(hue, saturation, value);
	}

	/** A width x height PNG (colour type 2, 8 bits) filled with one colour. */
	static byte[] solid(int width, int height, int rgb) {
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });

			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			writeInt(ihdr, width);
			writeInt(ihdr, height);
			ihdr.write(8); // bit depth
			ihdr.write(2); // colour type: truecolour
			ihdr.write(0); // compression
			ihdr.write(0); // filter
			ihdr.write(0); // no interlace
			chunk(png, "IHDR", ihdr.toByteArray());

			byte[] row = new byte[1 + width * 3]; // filter byte 0, then RGB triples
			for (int x = 0; x < width; x++) {
				row[1 + x * 3] = (byte) (rgb >> 16);
				row[2 + x * 3] = (byte) (rgb >> 8);
				row[3 + x * 3] = (byte) rgb;
			}
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			try (DeflaterOutputStream deflater = new DeflaterOutputStream(idat)) {
				for (int y = 0; y < height; y++) {
					deflater.write(row);
				}
			}
			chunk(png, "IDAT", idat.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A width x height PNG (colour type 6, 8 bits) of the given 0xAARRGGBB pixels, row by row. */
	static byte[] rgba(int width, int height, int[] pixels) {
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });

			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			writeInt(ihdr, width);
			writeInt(ihdr, height);
			ihdr.write(8); // bit depth
			ihdr.write(6); // colour type: truecolour with alpha
			ihdr.write(0); // compression
			ihdr.write(0); // filter
			ihdr.write(0); // no interlace
			chunk(png, "IHDR", ihdr.toByteArray());

			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			try (DeflaterOutputStream deflater = new DeflaterOutputStream(idat)) {
				byte[] row = new byte[1 + width * 4]; // filter byte 0, then RGBA quadruples
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						int argb = pixels[y * width + x];
						row[1 + x * 4] = (byte) (argb >> 16);
						row[2 + x * 4] = (byte) (argb >> 8);
						row[3 + x * 4] = (byte) argb;
						row[4 + x * 4] = (byte) (argb >>> 24);
					}
					deflater.write(row);
				}
			}
			chunk(png, "IDAT", idat.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	private static int hsvToRgb(float h, float s, float v) {
		int i = (int) (h * 6) % 6;
		float f = h * 6 - (int) (h * 6);
		float p = v * (1 - s), q = v * (1 - f * s), t = v * (1 - (1 - f) * s);
		float r, g, b;
		switch (i) {
			case 0: r = v; g = t; b = p; break;
			case 1: r = q; g = v; b = p; break;
			case 2: r = p; g = v; b = t; break;
			case 3: r = p; g = q; b = v; break;
			case 4: r = t; g = p; b = v; break;
			default: r = v; g = p; b = q; break;
		}
		return (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
	}
}
