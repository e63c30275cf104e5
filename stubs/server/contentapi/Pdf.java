// PDF service stand-in: the PDF writer of PdfApi, on Apache PDFBox (a test dependency): A4 pages of
// text in the standard fonts Helvetica and Helvetica-Bold (WinAnsi encoding; a character they have
// no code for is written as '?'), lines, polylines, filled and stroked rectangles, circles and
// clipping, and the document's title. PdfApi lays out the pages.
package contentapi;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

final class Pdf {

	/** A4 in points (1/72 inch). */
	static final float WIDTH = PDRectangle.A4.getWidth();
	static final float HEIGHT = PDRectangle.A4.getHeight();

	/** The fonts {@link #width} measures with (PDFBox's fonts are not safe for threads: used under their lock). */
	private static final PDType1Font MEASURE = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
	private static final PDType1Font MEASURE_BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);

	private final PDDocument mDocument = new PDDocument();
	private final PDType1Font mFont = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
	private final PDType1Font mBold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
	/** What is drawn goes on this page's content. */
	private PDPageContentStream mContent;

	Pdf(String title) {
		mDocument.getDocumentInformation().setTitle(title);
		mDocument.getDocumentInformation().setProducer("contentapi PDF service stand-in");
	}

	/** A drawing on the current page's content. */
	private interface Drawing {
		void draw(PDPageContentStream content) throws IOException;
	}

	private void draw(Drawing drawing) {
		try {
			drawing.draw(mContent);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Starts a new page at the end; what is drawn goes on it. */
	void newPage() {
		PDPage page = new PDPage(PDRectangle.A4);
		mDocument.addPage(page);
		open(page, PDPageContentStream.AppendMode.OVERWRITE);
	}

	int pageCount() {
		return mDocument.getNumberOfPages();
	}

	/** Draws what follows on the page of that index (0: the first), after what it has. */
	void onPage(int index) {
		open(mDocument.getPage(index), PDPageContentStream.AppendMode.APPEND);
	}

	private void open(PDPage page, PDPageContentStream.AppendMode mode) {
		try {
			close();
			mContent = new PDPageContentStream(mDocument, page, mode, true, true);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void close() throws IOException {
		if (mContent != null) {
			mContent.close();
			mContent = null;
		}
	}

	void text(float x, float y, float size, boolean bold, String text) {
		PDType1Font font = bold ? mBold : mFont;
		draw(c -> {
			c.beginText();
			c.setFont(font, size);
			c.newLineAtOffset(x, y);
			// Characters outside the WinAnsi encoding become '?' here, unlike PDFBox's own
			// showText, which throws IllegalArgumentException for such a character.
			c.showText(encodable(font, text));
			c.endText();
		});
	}

	void colour(int rgb, boolean fill) {
		float r = ((rgb >> 16) & 0xff) / 255f;
		float g = ((rgb >> 8) & 0xff) / 255f;
		float b = (rgb & 0xff) / 255f;
		draw(c -> {
			if (fill) {
				c.setNonStrokingColor(r, g, b);
			} else {
				c.setStrokingColor(r, g, b);
			}
		});
	}

	void lineWidth(float width) {
		draw(c -> c.setLineWidth(width));
	}

	/** A dashed stroke from now on (dash 0: solid). */
	void dash(float dash) {
		draw(c -> c.setLineDashPattern(dash > 0 ? new float[] { dash } : new float[0], 0));
	}

	void line(float x1, float y1, float x2, float y2) {
		draw(c -> {
			c.moveTo(x1, y1);
			c.lineTo(x2, y2);
			c.stroke();
		});
	}

	/** A polyline through the points x0, y0, x1, y1, ... (at least one) */
	void polyline(float[] xy) {
		draw(c -> {
			c.moveTo(xy[0], xy[1]);
			for (int i = 2; i + 1 < xy.length; i += 2) {
				c.lineTo(xy[i], xy[i + 1]);
			}
			c.stroke();
		});
	}

	void rect(float x, float y, float w, float h, boolean fill) {
		draw(c -> {
			c.addRect(x, y, w, h);
			if (fill) {
				c.fill();
			} else {
				c.stroke();
			}
		});
	}

	/** A filled circle, of four Bézier curves. */
	void circle(float cx, float cy, float r) {
		float k = 0.5523f * r;
		draw(c -> {
			c.moveTo(cx + r, cy);
			c.curveTo(cx + r, cy + k, cx + k, cy + r, cx, cy + r);
			c.curveTo(cx - k, cy + r, cx - r, cy + k, cx - r, cy);
			c.curveTo(cx - r, cy - k, cx - k, cy - r, cx, cy - r);
			c.curveTo(cx + k, cy - r, cx + r, cy - k, cx + r, cy);
			c.fill();
		});
	}

	/** Saves the graphics state and clips what follows to the rectangle, until {@link #restore}. */
	void clip(float x, float y, float w, float h) {
		draw(c -> {
			c.saveGraphicsState();
			c.addRect(x, y, w, h);
			c.clip();
		});
	}

	void restore() {
		draw(PDPageContentStream::restoreGraphicsState);
	}

	/** The width of a text in points. */
	static float width(String text, float size, boolean bold) {
		PDType1Font font = bold ? MEASURE_BOLD : MEASURE;
		synchronized (font) {
			try {
				return font.getStringWidth(encodable(font, text)) * size / 1000f;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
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

	/** The text with '?' for each character the font has no code for. */
	private static String encodable(PDType1Font font, String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
			String c = new String(Character.toChars(text.codePointAt(i)));
			try {
				font.encode(c);
				out.append(c);
			} catch (IllegalArgumentException | IOException e) {
				out.append('?');
			}
		}
		return out.toString();
	}

	/** The whole file (the document is closed then). */
	byte[] toBytes() {
		try {
			close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			mDocument.save(out);
			mDocument.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
