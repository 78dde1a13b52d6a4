/*
 * Draws a horizontal row of page dots. The constructor reads the styled attributes into fields,
 * and then setDotCount builds one ImageView per dot, each with its own drawable. setActiveDot sets
 * the selected state on each dot, which switches the image of its state-list drawable. mActiveDot
 * is kept across setDotCount, so rebuilding the row keeps the current page marked.
 */
package com.talbetec.takeaway.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbetec.takeaway.R;

/**
 * 
 * 功能描述：页面指示器，一排圆点标出当前页<br>
 * One dot view a page; the active dot (dotType single) or every dot up to it (dotType multiple)
 * is in the selected state. Attributes: R.styleable.PageIndicator (dotCount, activeDot,
 * dotDrawable, dotSpacing, gravity of the row, dotType); default style R.attr.gdPageIndicatorStyle.
 *
 */
public class PageIndicator extends LinearLayout {
	/**
	 * Any other dotType value, including the default 0, selects only the active dot.
	 */
	private static final int DOT_TYPE_MULTIPLE = 1;

	private int mActiveDot;
	private int mDotDrawableId;
	private int mDotSpacing;
	private int mDotType;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.gdPageIndicatorStyle);
		setOrientation(HORIZONTAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator, R.attr.gdPageIndicatorStyle, 0);
		mActiveDot = a.getInt(R.styleable.PageIndicator_activeDot, 0);
		mDotDrawableId = a.getResourceId(R.styleable.PageIndicator_dotDrawable, 0);
		// The default spacing is 6 dp converted to pixels for this screen.
		mDotSpacing = a.getDimensionPixelSize(R.styleable.PageIndicator_dotSpacing,
				(int) (6 * getResources().getDisplayMetrics().density));
		setGravity(a.getInt(R.styleable.PageIndicator_gravity, Gravity.CENTER));
		mDotType = a.getInt(R.styleable.PageIndicator_dotType, 0);
		int dotCount = a.getInt(R.styleable.PageIndicator_dotCount, 0);
		// All attributes are read into fields before recycle, and setDotCount runs last because it
		// needs mDotSpacing and mDotType already set.
		a.recycle();
		setDotCount(dotCount);
	}

	public void setDotCount(int dotCount) {
		removeAllViews();
		for (int i = 0; i < dotCount; i++) {
			ImageView dot = new ImageView(getContext());
			dot.setImageDrawable(buildDot());
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (i > 0) {
				// The spacing goes before every dot except the first, so n dots have n − 1 gaps.
				params.leftMargin = mDotSpacing;
			}
			addView(dot, params);
		}
		setActiveDot(mActiveDot);
	}

	public void setActiveDot(int activeDot) {
		mActiveDot = activeDot;
		for (int i = 0; i < getChildCount(); i++) {
			// Example with 5 dots and active dot 2: multiple selects dots 0, 1 and 2, while single
			// selects only dot 2. With an active dot outside 0..4, single selects none. Multiple
			// then selects all dots when the value is past the end, and none when it is negative.
			getChildAt(i).setSelected(mDotType == DOT_TYPE_MULTIPLE ? i <= activeDot : i == activeDot);
		}
	}

	/**
	 * A new drawable a dot, as each view keeps its own state. Without dotDrawable: white dot when
	 * selected, grey otherwise.
	 */
	private Drawable buildDot() {
		if (mDotDrawableId != 0) {
			return getResources().getDrawable(mDotDrawableId);
		}
		StateListDrawable dot = new StateListDrawable();
		dot.addState(new int[] { android.R.attr.state_selected }, buildCircle(0xFFFFFFFF));
		dot.addState(new int[] {}, buildCircle(0xFF999999));
		return dot;
	}

	private Drawable buildCircle(int color) {
		// The circle is 8 dp across, in pixels.
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setColor(color);
		d.setSize(size, size);
		return d;
	}
}
