// Content API stand-in: the pictures of the image service (object images, favicons, category
// icons). Each answer is a plain PNG of one solid colour, chosen from the image id or icon name;
// no art, encoded by the JDK's ImageIO. The map tiles (TileApi) are PNGs of given pixels.
package contentapi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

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

	/** A width x height PNG filled with one colour (0xRRGGBB). */
	static byte[] solid(int width, int height, int rgb) {
		int[] pixels = new int[width * height];
		java.util.Arrays.fill(pixels, rgb);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return encode(image);
	}

	/** A width x height PNG with alpha of the given 0xAARRGGBB pixels, row by row. */
	static byte[] rgba(int width, int height, int[] pixels) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return encode(image);
	}

	private static byte[] encode(BufferedImage image) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return png.toByteArray();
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
