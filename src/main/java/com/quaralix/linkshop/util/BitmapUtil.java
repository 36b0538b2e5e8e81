/*
 * Draws with Canvas into new ARGB_8888 bitmaps and leaves the inputs as they are. addBitmapFrame
 * pastes a picture onto a larger canvas. createTableBitmap derives every margin and size from
 * width and the text size, and maps values to heights through valueToY.
 */
package com.quaralix.linkshop.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Bitmaps drawn by the app: the frame of a zoomed picture and the salary comparison chart.
 */
public class BitmapUtil {

	/** Width in px of the frame addBitmapFrame draws. */
	private static final int FRAME_WIDTH = 4;

	/**
	 * Returns a new bitmap, FRAME_WIDTH px larger on each side, holding bm inside a white frame
	 * with a thin grey outer edge.
	 */
	public static Bitmap addBitmapFrame(Bitmap bm) {
		int w = bm.getWidth() + FRAME_WIDTH * 2;
		int h = bm.getHeight() + FRAME_WIDTH * 2;
		Bitmap framed = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(framed);
		canvas.drawColor(Color.WHITE);
		Paint edge = new Paint();
		edge.setColor(Color.LTGRAY);
		edge.setStyle(Paint.Style.STROKE);
		edge.setStrokeWidth(1);
		// Ends at w - 1 and h - 1 so the right and bottom edges land on the last pixel row and
		// column inside the bitmap.
		canvas.drawRect(0, 0, w - 1, h - 1, edge);
		// A 100x50 picture gives a 108x58 result, with the picture covering pixels 4 to 103
		// across.
		canvas.drawBitmap(bm, FRAME_WIDTH, FRAME_WIDTH, null);
		return framed;
	}

	/**
	 * Draws the salary chart, width px wide. yLabels are the five y-axis labels from top to
	 * bottom, evenly spaced (e.g. 135000 ... 15000 in steps of 30000); each sits in the middle of
	 * one of five equal bands, so the axis runs from 0 to five steps. The levels are plotted left
	 * to right in equal columns, joined by a line and marked with point; mySalary is drawn as a
	 * horizontal line marked with tag. Values beyond the axis are held at its ends.
	 */
	public static Bitmap createTableBitmap(int mySalary, int[] levels, int width, String[] yLabels, Bitmap point,
			Bitmap tag) {
		// Keeps a 5:3 shape: width 600 gives height 360.
		int height = width * 3 / 5;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float textSize = width / 28f;
		textPaint.setTextSize(textSize);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextAlign(Paint.Align.RIGHT);

		float labelWidth = 0;
		for (String label : yLabels) {
			labelWidth = Math.max(labelWidth, textPaint.measureText(label));
		}
		float pad = textSize / 2;
		// Leaves room above and below the plot for half a label, or for half a point or tag
		// centred on the top or bottom line; with textSize 20 and bitmaps 30 high: max(20, 15) +
		// 10 = 30.
		float edge = Math.max(textSize, Math.max(point.getHeight(), tag.getHeight()) / 2f) + pad;
		// Labels are right-aligned at left - pad, so the plot starts right of the widest label
		// plus padding.
		float left = labelWidth + pad * 2;
		float right = width - pad;
		float top = edge;
		float bottom = height - edge;
		float band = (bottom - top) / yLabels.length;

		// The axis: zero at the bottom, one step per band.
		int step = Integer.parseInt(yLabels[0]) - Integer.parseInt(yLabels[1]);
		// Needs at least two numeric labels, since parseInt throws on other text. With 135000 and
		// 105000 the step is 30000 and max is 150000, so the top label sits mid-band at 135000.
		float max = (float) step * yLabels.length;

		// Band lines and the labels in the middle of each band.
		Paint gridPaint = new Paint();
		gridPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
		gridPaint.setStrokeWidth(1);
		// Using <= draws one line more than there are bands, which closes both the top and the
		// bottom band.
		for (int i = 0; i <= yLabels.length; i++) {
			float y = top + band * i;
			canvas.drawLine(left, y, right, y, gridPaint);
		}
		for (int i = 0; i < yLabels.length; i++) {
			float y = top + band * (i + 0.5f);
			// Adding a third of the text size lowers the baseline so the text looks centred on the
			// band middle.
			canvas.drawText(yLabels[i], left - pad, y + textSize / 3, textPaint);
		}
		Paint axisPaint = new Paint();
		axisPaint.setColor(Color.GRAY);
		axisPaint.setStrokeWidth(2);
		canvas.drawLine(left, top, left, bottom, axisPaint);
		canvas.drawLine(left, bottom, right, bottom, axisPaint);

		// The levels, joined left to right.
		Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.parseColor("#366C59"));
		linePaint.setStrokeWidth(Math.max(2, width / 160f));
		// Each level is centred in an equal column; an empty levels array draws neither lines nor
		// points.
		float column = (right - left) / levels.length;
		float[] xs = new float[levels.length];
		float[] ys = new float[levels.length];
		for (int i = 0; i < levels.length; i++) {
			xs[i] = left + column * (i + 0.5f);
			ys[i] = valueToY(levels[i], max, top, bottom);
			if (i > 0) {
				canvas.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i], linePaint);
			}
		}
		// Drawn in a second pass so no joining line paints over a point.
		for (int i = 0; i < levels.length; i++) {
			canvas.drawBitmap(point, xs[i] - point.getWidth() / 2f, ys[i] - point.getHeight() / 2f, null);
		}

		// My salary.
		Paint minePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		minePaint.setColor(Color.rgb(0xFF, 0x66, 0x00));
		minePaint.setStrokeWidth(Math.max(2, width / 200f));
		// Uses the same scale as the levels, so a salary above max lies on the top line.
		float mineY = valueToY(mySalary, max, top, bottom);
		canvas.drawLine(left, mineY, right, mineY, minePaint);
		// The tag's right side meets the plot's right side, and the tag is centred on the line.
		canvas.drawBitmap(tag, right - tag.getWidth(), mineY - tag.getHeight() / 2f, null);

		return bitmap;
	}

	/**
	 * Clamps value to 0..max, then maps it linearly from bottom to top; with top 30, bottom 330
	 * and max 150000, the value 75000 gives 330 - 0.5 * 300 = 180.
	 */
	private static float valueToY(int value, float max, float top, float bottom) {
		float v = Math.max(0, Math.min(value, max));
		return bottom - v / max * (bottom - top);
	}
}
