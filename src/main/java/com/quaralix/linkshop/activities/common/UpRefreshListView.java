/*
 * Pull-to-refresh list built as a four-state machine: DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH
 * and REFRESHING. onTouchEvent moves between the first three as the finger travels from the point
 * where recording began. changeState sets the header's text, arrow, spinner and padding for each
 * state, and the owner leaves REFRESHING through onRefreshComplete. A scroll listener tracks the
 * first visible row, which gates recording, and whether the last row is showing, which drives the
 * one-time bottom report.
 */
package com.quaralix.linkshop.activities.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.util.DateUtil;

import java.util.Date;

/**
 * ListView with a pull-to-refresh header and a bottom-reached callback.
 *
 * The header (layout head) is the list's first header view, with no data: getItemAtPosition
 * gives null for it. It is hidden with a top padding of minus its height. When the list is at its
 * top, a downward drag shows it (the finger moves RATIO times the header's way); dragging past
 * its full height and letting go shows the refreshing state and calls OnRefreshListener.onRefresh().
 * The owner calls onRefreshComplete() when the new data is in.
 *
 * OnScrollBottomListener.onResult(true) is called once each time the last row (the owner's footer,
 * if any) comes into view while the user scrolls the list, and only when the adapter has rows. In
 * a list shorter than the screen, a drag that is not a pull counts as well.
 */
public class UpRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnScrollBottomListener {
		void onResult(boolean isBottom);
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	/** The header moves one pixel for RATIO pixels of finger travel. */
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private int headContentHeight;

	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	/**
	 * Only changeState writes this, so the header's look always matches the state.
	 */
	private int state = DONE;
	/**
	 * True once a gesture has begun with the list at its top; startY is then the finger's y at
	 * that moment.
	 */
	private boolean recording;
	private int startY;

	/**
	 * Set by the scroll listener; 0 means the header row is at least partly in view.
	 */
	private int firstVisibleItem;
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private boolean lastRowVisible;
	/**
	 * Stops repeated reports while the last row stays in view. It is reset when that row leaves
	 * the view or the row count changes.
	 */
	private boolean bottomReported;
	private int lastTotalItemCount;

	private OnRefreshListener refreshListener;
	private OnScrollBottomListener scrollBottomListener;

	public UpRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated without a parent, so it has no layout params yet, and measureView falls back to
		// full width and wrapped height.
		headView = LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		// A negative top padding equal to the header's height pushes its content out of view;
		// pulling later raises it toward 0.
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		// Added with null data and not selectable, so a tap on it selects nothing.
		addHeaderView(headView, null, false);

		// Turns the arrow half a turn about its centre in 250 ms when the pull passes the
		// threshold, and fillAfter keeps it turned. reverseAnimation turns it back in 200 ms.
		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);
		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		updateHeadView(false);
		// Owners must not call setOnScrollListener: that would replace this listener and stop both
		// the pull check and the bottom report.
		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int newState) {
				scrollState = newState;
				// A drag that starts with the last row already in view reports from this state
				// change alone.
				if (newState != SCROLL_STATE_IDLE && lastRowVisible) {
					reportBottom();
				}
			}

			public void onScroll(AbsListView view, int first, int visibleItemCount, int totalItemCount) {
				firstVisibleItem = first;
				// A new row count, such as after more rows are loaded, allows one more report even
				// if the last row never left the view.
				if (totalItemCount != lastTotalItemCount) {
					lastTotalItemCount = totalItemCount;
					bottomReported = false;
				}
				// With first at 10, 5 rows visible and 15 in total, 10+5 >= 15, so the last row is
				// showing. A layout with no visible rows never counts.
				lastRowVisible = visibleItemCount > 0 && first + visibleItemCount >= totalItemCount;
				if (!lastRowVisible) {
					bottomReported = false;
				} else if (scrollState != SCROLL_STATE_IDLE) {
					reportBottom();
				}
			}
		});
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setOnScrollBottomListener(OnScrollBottomListener scrollBottomListener) {
		this.scrollBottomListener = scrollBottomListener;
	}

	/**
	 * Ends the refreshing state: the header hides and shows the time of this update. Does nothing
	 * when no refresh is showing.
	 */
	public void onRefreshComplete() {
		if (state != REFRESHING) {
			return;
		}
		lastUpdatedTextView.setText("最近更新: " + DateUtil.format(new Date()));
		changeState(DONE);
	}

	/**
	 * Shows the refreshing header without calling onRefresh(); the owner has started the load
	 * itself and ends it with onRefreshComplete().
	 */
	public void showRefreshingState() {
		recording = false;
		changeState(REFRESHING);
		// Scrolls to the top so the fully padded header can be seen.
		setSelection(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// A drag that starts lower down can still begin recording in the move branch once the
			// list reaches its top.
			if (firstVisibleItem == 0) {
				recording = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!recording && firstVisibleItem == 0) {
				recording = true;
				startY = y;
			}
			if (recording && state != REFRESHING) {
				// Finger travel of 150 px gives a pull of 50 px. Integer division truncates, so
				// travel under 3 px is no pull.
				int pulled = (y - startY) / RATIO;
				if (state == DONE) {
					// Any positive pull leaves DONE. An upward drag gives a negative pull, and the
					// list scrolls as usual.
					if (pulled > 0) {
						changeState(PULL_TO_REFRESH);
					}
				} else if (state == PULL_TO_REFRESH) {
					// The list stays at its top while the header is being pulled.
					setSelection(0);
					// With a header 60 px tall, the threshold is a pull of 60, which is 180 px of
					// finger travel.
					if (pulled >= headContentHeight) {
						changeState(RELEASE_TO_REFRESH);
					} else if (pulled <= 0) {
						changeState(DONE);
					}
				} else if (state == RELEASE_TO_REFRESH) {
					setSelection(0);
					if (pulled <= 0) {
						changeState(DONE);
					} else if (pulled < headContentHeight) {
						changeState(PULL_TO_REFRESH);
					}
				}
				if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
					// Top padding goes from minus the height at a pull of 0 up to 0 at the
					// threshold, and above 0 beyond it, which leaves space above the header.
					headView.setPadding(0, pulled - headContentHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A pull short of the threshold springs back without a refresh.
			if (state == PULL_TO_REFRESH) {
				changeState(DONE);
			} else if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				// The state is already REFRESHING when onRefresh runs, so the owner may call
				// onRefreshComplete from inside it.
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			}
			// Cleared so the next gesture measures from its own start.
			recording = false;
			break;
		default:
			break;
		}
		// The event is always passed on, so normal scrolling and item taps keep working during a
		// pull.
		return super.onTouchEvent(event);
	}

	private void reportBottom() {
		// Not while the header is being pulled, and the last row counts only when the adapter has
		// rows of its own, not just header and footer.
		if (bottomReported || state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH
				|| scrollBottomListener == null
				|| getCount() <= getHeaderViewsCount() + getFooterViewsCount()) {
			return;
		}
		bottomReported = true;
		scrollBottomListener.onResult(true);
	}

	private void changeState(int newState) {
		int oldState = state;
		state = newState;
		switch (newState) {
		case PULL_TO_REFRESH:
			updateHeadView(false);
			tipsTextView.setText("下拉刷新");
			// The arrow turns back only when coming down from RELEASE_TO_REFRESH; coming from DONE
			// it is already upright, because updateHeadView cleared its animation.
			if (oldState == RELEASE_TO_REFRESH) {
				arrowImageView.clearAnimation();
				arrowImageView.startAnimation(reverseAnimation);
			}
			break;
		case RELEASE_TO_REFRESH:
			updateHeadView(false);
			tipsTextView.setText("松开刷新");
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			break;
		case REFRESHING:
			updateHeadView(true);
			tipsTextView.setText("正在刷新...");
			// Zero padding shows the whole header while refreshing.
			headView.setPadding(0, 0, 0, 0);
			break;
		default:
			updateHeadView(false);
			tipsTextView.setText("下拉刷新");
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			break;
		}
	}

	/** The spinner shows while refreshing, the arrow otherwise. */
	private void updateHeadView(boolean refreshing) {
		arrowImageView.clearAnimation();
		arrowImageView.setVisibility(refreshing ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	/** Measures the header before it is laid out, as NewsSearchActivity does for its own. */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A parent spec of 0 is unspecified, so the width is not limited; only the measured height
		// is used here.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			// A wrapped or matched height is measured with no limit, which gives the content's
			// natural height; a fixed height is used as it stands.
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
}
