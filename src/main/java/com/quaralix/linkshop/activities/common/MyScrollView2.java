/*
 * Tracks each gesture in dispatchTouchEvent, which sees every event before the children do.
 * onTouchEvent fires the listener on an up event when the finger never left the slop square. The
 * moved flag, reset on down and raised on move, is the state the two methods share.
 */
package com.quaralix.linkshop.activities.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * ScrollView of the publish screen. A tap on the scroll area itself (a touch that ends without a
 * drag and that no child consumed) calls ActionListener.action(); the publish screen then focuses
 * the editor, opens the keyboard and hides the face grid.
 */
public class MyScrollView2 extends ScrollView {

	public interface ActionListener {
		void action();
	}

	private ActionListener actionListener;
	private int touchSlop;
	private float downX;
	private float downY;
	private boolean moved;

	public MyScrollView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The platform's distance in pixels that a finger may travel before a touch counts as a
		// drag.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * Every touch passes here first, also the ones a child ends up consuming, so the drag check
	 * sees the whole gesture.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Either axis past the slop marks a drag: with a slop of 16, a move of 10 px across
			// and 20 px down counts, while 10 and 10 does not.
			if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
				moved = true;
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Reached only by touches no child consumed (or that this view took over for scrolling).
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// moved is never reset here, so it holds for the whole gesture until the next down.
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && !moved
				&& actionListener != null) {
			actionListener.action();
		}
		return super.onTouchEvent(ev);
	}
}
