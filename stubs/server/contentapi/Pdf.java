// PDF service stand-in: a small PDF writer, written by hand (no PDF library is on the build's class
// path): A4 pages of text in the standard fonts Helvetica and Helvetica-Bold (WinAnsi encoding),
// lines, polylines, filled and stroked rectangles, circles and clipping; the file has its
// catalogue, page tree, fonts, document info and a cross-reference table with the objects' byte
// offsets (PDF 1.4). PdfApi lays out the pages.
package contentapi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Pdf {

	/** A4 in points (1/72 inch). */
	static final float WIDTH = 595.28f;
	static final float HEIGHT = 841.89f;

	/** Advance widths (1/1000 em) of the characters 32 to 126 in Helvetica and Helvetica-Bold. */
	private static final int[] HELVETICA = { 278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278,
			556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556, 1015, 667, 667, 722, 722, 667, 611,
			778, 722, 278, 500, 667, 556, 833, 722, 778, 667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278,
			469, 556, 333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556, 556, 556, 333, 500, 278,
			556, 500, 722, 500, 500, 500, 334, 260, 334, 584 };
	private static final int[] HELVETICA_BOLD = { 278, 333, 474, 556, 556, 889, 722, 238, 333, 333, 389, 584, 278, 333, 278,
			278, 556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 333, 333, 584, 584, 584, 611, 975, 722, 722, 722, 722, 667,
			611, 778, 722, 278, 556, 722, 611, 833, 722, 778, 667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 333, 278,
			333, 584, 556, 333, 556, 611, 556, 611, 556, 333, 611, 611, 278, 278, 556, 278, 889, 611, 611, 611, 611, 389, 556,
			333, 611, 556, 778, 556, 556, 500, 389, 280, 389, 584 };

	/** The characters of WinAnsiEncoding's 0x80 to 0x9F, in order (U+0000 where it has none). */
	private static final String WIN_ANSI_80 = "\u20ac\u0000\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\u0000\u017d\u0000"
			+ "\u0000\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\u0000\u017e\u0178";

	private final String mTitle;
	private final List<StringBuilder> mPages = new ArrayList<>();
	private int mCurrent = -1;

	Pdf(String title) {
		mTitle = title;
	}

	/** Starts a new page at the end; what is drawn goes on it. */
	void newPage() {
		mPages.add(new StringBuilder());
		mCurrent = mPages.size() - 1;
	}

	int pageCount() {
		return mPages.size();
	}

	/** Draws what follows on the page of that index (0: the first). */
	void onPage(int index) {
		mCurrent = index;
	}

	private StringBuilder page() {
		return mPages.get(mCurrent);
	}

	void text(float x, float y, float size, boolean bold, String text) {
		page().append("BT /").append(bold ? "F2 " : "F1 ").append(num(size)).append(" Tf ").append(num(x)).append(' ')
				.append(num(y)).append(" Td (").append(escape(text)).append(") Tj ET\n");
	}

	void colour(int rgb, boolean fill) {
		page().append(num(((rgb >> 16) & 0xff) / 255f)).append(' ').append(num(((rgb >> 8) & 0xff) / 255f)).append(' ')
				.append(num((rgb & 0xff) / 255f)).append(fill ? " rg\n" : " RG\n");
	}

	void lineWidth(float width) {
		page().append(num(width)).append(" w\n");
	}

	/** A dashed stroke from now on (dash 0: solid). */
	void dash(float dash) {
		page().append(dash > 0 ? "[" + num(dash) + "] 0 d\n" : "[] 0 d\n");
	}

	void line(float x1, float y1, float x2, float y2) {
		page().append(num(x1)).append(' ').append(num(y1)).append(" m ").append(num(x2)).append(' ').append(num(y2)).append(" l S\n");
	}

	/** A polyline through the points x0, y0, x1, y1, ... */
	void polyline(float[] xy) {
		for (int i = 0; i + 1 < xy.length; i += 2) {
			page().append(num(xy[i])).append(' ').append(num(xy[i + 1])).append(i == 0 ? " m " : " l ");
		}
		page().append("S\n");
	}

	void rect(float x, float y, float w, float h, boolean fill) {
		page().append(num(x)).append(' ').append(num(y)).append(' ').append(num(w)).append(' ').append(num(h))
				.append(fill ? " re f\n" : " re S\n");
	}

	/** A filled circle, of four Bézier curves. */
	void circle(float cx, float cy, float r) {
		float k = 0.5523f * r;
		page().append(num(cx + r)).append(' ').append(num(cy)).append(" m ");
		curve(cx + r, cy + k, cx + k, cy + r, cx, cy + r);
		curve(cx - k, cy + r, cx - r, cy + k, cx - r, cy);
		curve(cx - r, cy - k, cx - k, cy - r, cx, cy - r);
		curve(cx + k, cy - r, cx + r, cy - k, cx + r, cy);
		page().append("f\n");
	}

	private void curve(float x1, float y1, float x2, float y2, float x3, float y3) {
		page().append(num(x1)).append(' ').append(num(y1)).append(' ').append(num(x2)).append(' ').append(num(y2)).append(' ')
				.append(num(x3)).append(' ').append(num(y3)).append(" c ");
	}

	/** Saves the graphics state and clips what follows to the rectangle, until {@link #restore}. */
	void clip(float x, float y, float w, float h) {
		page().append("q ").append(num(x)).append(' ').append(num(y)).append(' ').append(num(w)).append(' ').append(num(h))
				.append(" re W n\n");
	}

	void restore() {
		page().append("Q\n");
	}

	/** The width of a text in points. */
	static float width(String text, float size, boolean bold) {
		int[] widths = bold ? HELVETICA_BOLD : HELVETICA;
		float sum = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int w;
			if (c >= 32 && c <= 126) {
				w = widths[c - 32];
			} else if (c == '\u00df') {
				w = 611;
			} else if (c == '\u2026' || c == '\u2014') {
				w = 1000;
			} else if (c == '\u00b7') {
				w = 278;
			} else {
				// an accented letter is as wide as its base letter
				char base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
				w = base >= 32 && base <= 126 ? widths[base - 32] : 556;
			}
			sum += w;
		}
		return sum * size / 1000f;
	}

	/** Breaks a text into lines no wider than the width (a word longer than that gets its own line). */
	static List<String> wrap(String text, float size, boolean bold, float width) {
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.trim().split("\\s+")) {
			String candidate = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && width(candidate, size, bold) > width) {
				lines.add(line.toString());
				line = new StringBuilder(word);
			} else {
				line = new StringBuilder(candidate);
			}
		}
		if (line.length() > 0) {
			lines.add(line.toString());
		}
		return lines;
	}

	/** The whole file. */
	byte[] toBytes() {
		List<byte[]> objects = new ArrayList<>();
		int pages = mPages.size();
		int firstPage = 5;
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages; i++) {
			kids.append(firstPage + 2 * i).append(" 0 R ");
		}
		objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
		objects.add(ascii("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>"));
		objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
		objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"));
		for (int i = 0; i < pages; i++) {
			objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + num(WIDTH) + " " + num(HEIGHT) + "] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents "
					+ (firstPage + 2 * i + 1) + " 0 R >>"));
			byte[] content = mPages.get(i).toString().getBytes(StandardCharsets.ISO_8859_1);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.writeBytes(ascii("<< /Length " + content.length + " >>\nstream\n"));
			stream.writeBytes(content);
			stream.writeBytes(ascii("\nendstream"));
			objects.add(stream.toByteArray());
		}
		int info = objects.size() + 1;
		objects.add(ascii("<< /Title " + textString(mTitle) + " /Producer (contentapi PDF service stand-in) >>"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(ascii("%PDF-1.4\n"));
		out.writeBytes(new byte[] { '%', (byte) 0xe2, (byte) 0xe3, (byte) 0xcf, (byte) 0xd3, '\n' });
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(out.size());
			out.writeBytes(ascii((i + 1) + " 0 obj\n"));
			out.writeBytes(objects.get(i));
			out.writeBytes(ascii("\nendobj\n"));
		}
		int xref = out.size();
		StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) {
			table.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
		}
		table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info ").append(info)
				.append(" 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		out.writeBytes(ascii(table.toString()));
		return out.toByteArray();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A string in a content stream: WinAnsi bytes, with ( ) \ escaped and bytes above 126 as octal escapes. */
	private static String escape(String text) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int code;
			if (c < 128 || (c >= 0xa0 && c <= 0xff)) {
				code = c;
			} else {
				int index = WIN_ANSI_80.indexOf(c);
				code = index >= 0 && c != 0 ? 0x80 + index : '?';
			}
			if (code == '(' || code == ')' || code == '\\') {
				out.append('\\').append((char) code);
			} else if (code < 32 || code > 126) {
				out.append(String.format(Locale.ROOT, "\\%03o", code));
			} else {
				out.append((char) code);
			}
		}
		return out.toString();
	}

	/** A text string of the document information: UTF-16BE with its byte order mark, in hex. */
	private static String textString(String text) {
		StringBuilder hex = new StringBuilder("<FEFF");
		for (byte b : text.getBytes(StandardCharsets.UTF_16BE)) {
			hex.append(String.format(Locale.ROOT, "%02X", b & 0xff));
		}
		return hex.append('>').toString();
	}

	private static String num(float value) {
		if (value == Math.rint(value)) {
			return Long.toString((long) value);
		}
		return String.format(Locale.ROOT, "%.2f", value);
	}
}
