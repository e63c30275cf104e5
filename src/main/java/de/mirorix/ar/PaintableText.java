/*
 * Draws a text label centred on the canvas origin, optionally over a translucent grey box with a
 * white outline. set measures the text once and caches the padded width and height, which paint
 * uses for the box and getWidth and getHeight report.
 */
package de.mirorix.ar;

import android.graphics.Canvas;
import android.graphics.Color;

public class PaintableText extends PaintableObject {

	private String text;
	private int color;
	private int size;
	private float width, height;
	private boolean bg;

	private static final float WIDTH_PAD = 4.0F;
	private static final float HEIGHT_PAD = 2.0F;

	public PaintableText(String text, int color, int size, boolean paintBackground) {
		this.text = null;
		this.color = 0;
		this.size = 0;
		width = 0.0F;
		height = 0.0F;
		bg = false;
		set(text, color, size, paintBackground);
	}

	public void set(String text, int color, int size, boolean paintBackground) {
		if (text == null)
			throw new NullPointerException();
		this.text = text;
		bg = paintBackground;
		this.color = color;
		this.size = size;
		// Adds 4 pixels of padding on each side and 2 above and below: text 50 wide gives width
		// 58.
		width = getTextWidth(text) + WIDTH_PAD * 2.0F;
		height = getTextAsc() + getTextDesc() + HEIGHT_PAD * 2.0F;
	}

	@Override
	public void paint(Canvas canvas) {
		if (canvas == null || text == null)
			throw new NullPointerException();

		setColor(color);
		setFontSize(size);
		if (bg) {
			setColor(Color.argb(125, 55, 55, 55));
			setFill(true);
			// The box spans from minus half to plus half of each size, centring it on the origin;
			// it is filled first, then outlined.
			paintRect(canvas, -width / 2.0F, -height / 2.0F, width, height);
			setColor(Color.rgb(255, 255, 255));
			setFill(false);
			paintRect(canvas, -width / 2.0F, -height / 2.0F, width, height);
		}
		// Text starts inside the left padding, with its baseline one padding plus the ascent below
		// the box's top edge.
		paintText(canvas, WIDTH_PAD - width / 2.0F, HEIGHT_PAD + getTextAsc() - height / 2.0F, text);
	}

	@Override
	public float getHeight() {
		return height;
	}

	@Override
	public float getWidth() {
		return width;
	}
}
