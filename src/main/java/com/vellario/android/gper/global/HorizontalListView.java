package com.vellario.android.gper.global;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Sideways list for the member and location bars of MapActivity and LocationSaveViewActivity.
 * Every row of the adapter becomes a child view, laid out left to right at its measured width,
 * and the bar scrolls through the view's own scroll position (drag, fling or scrollTo(x)).
 * Taps and long presses are recognised by the list itself, wherever they land in a row (the
 * adapters make parts of their rows clickable for the pressed look), and go to the
 * OnItemClickListener and OnItemLongClickListener. A row's performClick also reaches the
 * OnItemClickListener, so the list takes over the rows' own click listeners.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;

	/**
	 * Set when the adapter or its data changed. The rows are rebuilt on the next measure, each
	 * position getting back its previous row as convertView when the view type is unchanged.
	 */
	private boolean mDataChanged = true;
	private int[] mRowTypes = new int[0];

	/** Rightmost scroll position: total width of the rows minus the visible width. */
	private int mMaxScrollX = 0;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging = false;

	/** Set once a long press went to the OnItemLongClickListener: the lifting finger is no tap. */
	private boolean mLongPressDone = false;

	private final Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			int position = rowIndexAt(mDownX);
			OnItemLongClickListener listener = getOnItemLongClickListener();
			if (position < 0 || listener == null) {
				return;
			}
			mLongPressDone = true;
			if (listener.onItemLongClick(HorizontalListView.this, getChildAt(position), position, mAdapter.getItemId(position))) {
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			}
		}
	};

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	/** Steps a running scroll or fling once per frame until the Scroller is done. */
	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(clampScroll(mScroller.getCurrX()), 0);
				postOnAnimation(this);
			}
		}
	};

	/**
	 * For a row's performClick (accessibility, tests). A touch never gets here: the list takes the
	 * lifting finger and the row only sees a cancel.
	 */
	private final OnClickListener mRowClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int position = indexOfChild(view);
			if (position >= 0 && mAdapter != null) {
				performItemClick(view, position, mAdapter.getItemId(position));
			}
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Replaces the adapter, drops the old rows and scrolls back to the first row.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}

		removeAllViewsInLayout();
		mRowTypes = new int[0];
		mScroller.forceFinished(true);
		scrollTo(0, 0);

		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	/** No row is kept selected; MapActivity and the adapters mark the chosen row themselves. */
	@Override
	public View getSelectedView() {
		return null;
	}

	/** Brings the row at position to the left edge. */
	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getChildCount()) {
			scrollTo(getChildAt(position).getLeft() - getPaddingLeft());
		}
	}

	/**
	 * Scrolls smoothly until x pixels of the rows lie left of the view, within the rows' width.
	 * A later call replaces a scroll still running.
	 */
	public void scrollTo(int x) {
		mScroller.forceFinished(true);
		mScroller.startScroll(getScrollX(), 0, clampScroll(x) - getScrollX(), 0);
		removeCallbacks(mScrollStep);
		postOnAnimation(mScrollStep);
	}

	private int clampScroll(int x) {
		return Math.max(0, Math.min(x, mMaxScrollX));
	}

	private void rebuildRows() {
		View[] oldRows = new View[getChildCount()];
		for (int i = 0; i < oldRows.length; i++) {
			oldRows[i] = getChildAt(i);
		}
		int[] oldTypes = mRowTypes;
		removeAllViewsInLayout();

		int count = (mAdapter == null) ? 0 : mAdapter.getCount();
		mRowTypes = new int[count];

		for (int i = 0; i < count; i++) {
			int type = mAdapter.getItemViewType(i);
			View convertView = null;
			if (i < oldRows.length && type != ITEM_VIEW_TYPE_IGNORE && oldTypes[i] == type) {
				convertView = oldRows[i];
			}

			View row = mAdapter.getView(i, convertView, this);
			mRowTypes[i] = type;

			ViewGroup.LayoutParams params = row.getLayoutParams();
			if (params == null) {
				params = generateDefaultLayoutParams();
			}
			addViewInLayout(row, -1, params, true);

			row.setOnClickListener(mRowClickListener);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			mDataChanged = false;
			rebuildRows();
		}

		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int totalWidth = getPaddingLeft() + getPaddingRight();
		int maxHeight = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			ViewGroup.LayoutParams params = row.getLayoutParams();

			int rowWidthSpec = (params.width >= 0)
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int rowHeightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height);
			row.measure(rowWidthSpec, rowHeightSpec);

			totalWidth += row.getMeasuredWidth();
			maxHeight = Math.max(maxHeight, row.getMeasuredHeight());
		}

		setMeasuredDimension(resolveSize(totalWidth, widthMeasureSpec),
				resolveSize(maxHeight + verticalPadding, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		int y = getPaddingTop();

		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			row.layout(x, y, x + row.getMeasuredWidth(), y + row.getMeasuredHeight());
			x += row.getMeasuredWidth();
		}

		mMaxScrollX = Math.max(0, x + getPaddingRight() - (right - left));
		if (getScrollX() > mMaxScrollX) {
			scrollTo(mMaxScrollX, 0);
		}
	}

	/** Index of the row under x (view coordinates), or -1. */
	private int rowIndexAt(float x) {
		int contentX = (int) x + getScrollX();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			if (contentX >= row.getLeft() && contentX < row.getRight()) {
				return i;
			}
		}
		return -1;
	}

	private void tapAt(float x) {
		int position = rowIndexAt(x);
		if (position >= 0 && mAdapter != null) {
			performItemClick(getChildAt(position), position, mAdapter.getItemId(position));
		}
	}

	private void trackVelocity(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mVelocityTracker.clear();
		}
		mVelocityTracker.addMovement(event);
	}

	/**
	 * Starts dragging once the finger moved sideways past the touch slop; any move past the slop
	 * ends the wait for a long press.
	 */
	private void checkDrag(MotionEvent event) {
		float dx = event.getX() - mDownX;
		float dy = event.getY() - mDownY;
		if (Math.hypot(dx, dy) > mTouchSlop) {
			removeCallbacks(mLongPress);
		}
		if (!mDragging && Math.abs(dx) > mTouchSlop) {
			mDragging = true;
			mLastX = event.getX();
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	/**
	 * Rows see the touch (pressed look) until it turns into a drag, which the list takes over,
	 * or until the finger lifts: the list then takes the lift too, so the row only gets a cancel,
	 * and makes the tap an item click itself.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		trackVelocity(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				mLastX = mDownX;
				mLongPressDone = false;
				// A touch during a fling stops it and is taken as a drag.
				mDragging = !mScroller.isFinished();
				mScroller.forceFinished(true);
				removeCallbacks(mLongPress);
				if (!mDragging) {
					postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
				}
				return mDragging;

			case MotionEvent.ACTION_MOVE:
				checkDrag(event);
				return mDragging;

			case MotionEvent.ACTION_UP:
				removeCallbacks(mLongPress);
				if (!mDragging && !mLongPressDone) {
					tapAt(event.getX());
				}
				mDragging = false;
				return true;

			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(mLongPress);
				mDragging = false;
				return false;
		}

		return mDragging;
	}

	/**
	 * Gets the gesture when no row took it, or after the list took it over.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		trackVelocity(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// onInterceptTouchEvent has already seen this DOWN.
				return true;

			case MotionEvent.ACTION_MOVE:
				checkDrag(event);
				if (mDragging) {
					scrollTo(clampScroll(getScrollX() + (int) (mLastX - event.getX())), 0);
					mLastX = event.getX();
				}
				return true;

			case MotionEvent.ACTION_UP:
				removeCallbacks(mLongPress);
				if (mDragging) {
					mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
					int velocity = (int) mVelocityTracker.getXVelocity();
					if (Math.abs(velocity) > mMinFlingVelocity) {
						mScroller.fling(getScrollX(), 0, -velocity, 0, 0, mMaxScrollX, 0, 0);
						removeCallbacks(mScrollStep);
						postOnAnimation(mScrollStep);
					}
				} else if (!mLongPressDone) {
					tapAt(event.getX());
				}
				mDragging = false;
				return true;

			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(mLongPress);
				mDragging = false;
				return true;
		}

		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(mScrollStep);
		removeCallbacks(mLongPress);
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
