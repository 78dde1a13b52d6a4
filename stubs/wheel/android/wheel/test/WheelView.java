/*
 * Small replacement, written for this project, of an outside wheel library (package
 * android.wheel.test) that no registry serves. It holds only what the app uses: the wheel of
 * DialogUtils.buildTimeChooseDialog (layout time_dialog, id wv_hours), showing the texts of an
 * AbstractWheelTextAdapter and letting the user pick one.
 */
package android.wheel.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.wheel.test.adapter.AbstractWheelTextAdapter;

/**
 * A vertical wheel of the adapter's items; the item in the middle row, between two lines, is the
 * current one. Dragging turns the wheel item by item (it stops at the first and the last item)
 * and settles on the item nearest the middle when the finger lifts; tapping a row turns that row
 * to the middle.
 */
public class WheelView extends View {
	private int visibleItems = 5;
	private AbstractWheelTextAdapter viewAdapter;
	private int currentItem;
	/** how far the items are dragged off their rows, in pixels (down is positive) */
	private int scrollingOffset;

	private SparseArray<View> itemViews = new SparseArray<View>();
	private Paint linePaint = new Paint();
	private int touchSlop;
	private float downY;
	private float lastY;
	private boolean isScrolling;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		linePaint.setColor(0xFF999999);
		linePaint.setStrokeWidth(2);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		itemViews.clear();
		currentItem = 0;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * @return the index of the item in the middle row
	 */
	public int getCurrentItem() {
		return currentItem;
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private View getItemView(int index) {
		View view = itemViews.get(index);
		if (view == null) {
			view = viewAdapter.getItem(index, null, null);
			view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			itemViews.put(index, view);
		}
		return view;
	}

	private int getItemHeight() {
		return getItemsCount() == 0 ? 0 : getItemView(0).getMeasuredHeight();
	}

	/** top of the middle row */
	private int getCenterTop() {
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		return getPaddingTop() + (contentHeight - getItemHeight()) / 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		for (int i = 0; i < getItemsCount(); i++) {
			width = Math.max(width, getItemView(i).getMeasuredWidth());
		}
		width += getPaddingLeft() + getPaddingRight();
		int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int itemHeight = getItemHeight();
		if (itemHeight == 0) {
			return;
		}
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();
		int centerTop = getCenterTop();
		// rows above and below the middle one that can show, plus one for the dragged part
		int range = centerTop / itemHeight + 2;
		for (int i = currentItem - range; i <= currentItem + range; i++) {
			if (i < 0 || i >= getItemsCount()) {
				continue;
			}
			View view = getItemView(i);
			view.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			view.layout(0, 0, right - left, itemHeight);
			canvas.save();
			canvas.translate(left, centerTop + (i - currentItem) * itemHeight + scrollingOffset);
			view.draw(canvas);
			canvas.restore();
		}
		canvas.drawLine(left, centerTop, right, centerTop, linePaint);
		canvas.drawLine(left, centerTop + itemHeight, right, centerTop + itemHeight, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getItemsCount() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			lastY = downY;
			isScrolling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isScrolling && Math.abs(event.getY() - downY) > touchSlop) {
				isScrolling = true;
			}
			if (isScrolling) {
				scroll((int) (event.getY() - lastY));
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!isScrolling) {
				// a tap: the tapped row comes to the middle
				int rows = (int) Math.floor((event.getY() - getCenterTop()) / (float) getItemHeight());
				currentItem = Math.max(0, Math.min(getItemsCount() - 1, currentItem + rows));
			}
			scrollingOffset = 0;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			scrollingOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * Moves the items by dy pixels; an item that passes half a row changes the current item.
	 */
	private void scroll(int dy) {
		int itemHeight = getItemHeight();
		scrollingOffset += dy;
		while (scrollingOffset > itemHeight / 2 && currentItem > 0) {
			currentItem--;
			scrollingOffset -= itemHeight;
		}
		while (scrollingOffset < -itemHeight / 2 && currentItem < getItemsCount() - 1) {
			currentItem++;
			scrollingOffset += itemHeight;
		}
		if ((currentItem == 0 && scrollingOffset > 0) || (currentItem == getItemsCount() - 1 && scrollingOffset < 0)) {
			scrollingOffset = 0;
		}
		invalidate();
	}
}
