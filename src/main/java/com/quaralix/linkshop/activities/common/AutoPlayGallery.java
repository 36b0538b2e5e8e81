/*
 * Gallery that moves its selection on a timer posted to the main looper and paints a caption band
 * over the current picture. Play runs only while the view is attached and has items. Attach,
 * detach, a new adapter, a touch and clear all stop or restart the single pending post, and the
 * playing flag keeps that post from being queued twice. Titles are read by item position, so a
 * caption shows only when the title list reaches the selected position.
 */
package com.quaralix.linkshop.activities.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

/**
 * Gallery of the image news at the top of the news and hot-thread lists. It moves on to the next
 * picture every few seconds (back to the first after the last) while it is attached and has
 * pictures, draws the title of the current picture over its bottom edge, and reports a tap on a
 * picture to the ChooseListener with the picture's index in the caller's lists.
 *
 * The callers clear and refill their title and tag lists in place, so both are copied when set.
 */
public class AutoPlayGallery extends Gallery {

	public interface ChooseListener {
		void getChooseItem(int index);
	}

	/**
	 * Milliseconds between two moves.
	 */
	private static final long PLAY_DELAY = 4000;

	private ChooseListener listener;
	private ArrayList<String> textArray = new ArrayList<String>();
	/** The pictures' tags, kept beside the titles; the callers pass nulls and nothing reads them. */
	private ArrayList<Object> imageArray = new ArrayList<Object>();

	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean attached;
	private boolean playing;

	private Paint bandPaint;
	private TextPaint textPaint;
	private int textPadding;

	private Runnable playRunnable = new Runnable() {
		public void run() {
			// Cleared first so that startPlay below may post the next move. With 3 items and
			// selection 2, the next selection is (2+1)%3 = 0.
			playing = false;
			int count = getCount();
			if (count > 0) {
				setSelection((getSelectedItemPosition() + 1) % count);
			}
			// Posts again, so one post keeps the loop going until stopPlay, detaching or an empty
			// adapter ends it.
			startPlay();
		}
	};

	public AutoPlayGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSpacing(0);
		setUnselectedAlpha(1.0f);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// position is the adapter position, which is also the index into the caller's
					// title and picture lists.
					listener.getChooseItem(position);
				}
			}
		});
		float density = getResources().getDisplayMetrics().density;
		// 6 dp and 14 dp converted to pixels: at density 2 the padding is 12 px and the text size
		// 28 px.
		textPadding = (int) (6 * density);
		bandPaint = new Paint();
		bandPaint.setColor(0x88000000);
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(14 * density);
	}

	public void setListener(ChooseListener listener) {
		this.listener = listener;
	}

	/**
	 * Stops the play and forgets the pictures, titles and tags until they are set again.
	 */
	public void clear() {
		stopPlay();
		textArray.clear();
		imageArray.clear();
		// An empty adapter rather than null: Gallery keeps the old item count when the adapter
		// is set to null.
		setAdapter(new ImageAdapter(getContext(), null));
	}

	public void setTextArray(ArrayList<String> texts) {
		textArray = new ArrayList<String>(texts);
		invalidate();
	}

	public void setImageArray(ArrayList<Object> images) {
		imageArray = new ArrayList<Object>(images);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter);
		// Stopped first, so play starts again with a full delay for the new pictures, or stays off
		// when there are none.
		stopPlay();
		startPlay();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		startPlay();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cleared before stopPlay, so startPlay posts nothing while the view is off the window.
		attached = false;
		stopPlay();
		super.onDetachedFromWindow();
	}

	/**
	 * A touch restarts the wait, so the picture does not move on under the finger.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		stopPlay();
		startPlay();
		return super.onTouchEvent(event);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int position = getSelectedItemPosition();
		// No caption when nothing is selected or when the title list is shorter than the adapter.
		if (position < 0 || position >= textArray.size()) {
			return;
		}
		String title = textArray.get(position);
		if (TextUtils.isEmpty(title)) {
			return;
		}
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float textHeight = fm.descent - fm.ascent;
		float bottom = getHeight();
		// The band is the text height plus padding above and below it: with 28 px text and 12 px
		// padding it is 52 px tall, ending at the bottom edge.
		float top = bottom - textHeight - 2 * textPadding;
		canvas.drawRect(0, top, getWidth(), bottom, bandPaint);
		CharSequence shown = TextUtils.ellipsize(title, textPaint,
				getWidth() - 2 * textPadding, TextUtils.TruncateAt.END);
		// The baseline is one padding below the band's top minus the ascent, which is negative, so
		// the top of the glyphs sits exactly one padding down.
		canvas.drawText(shown.toString(), textPadding, top + textPadding - fm.ascent, textPaint);
	}

	private void startPlay() {
		if (attached && !playing && getCount() > 0) {
			playing = true;
			handler.postDelayed(playRunnable, PLAY_DELAY);
		}
	}

	private void stopPlay() {
		playing = false;
		handler.removeCallbacks(playRunnable);
	}
}
