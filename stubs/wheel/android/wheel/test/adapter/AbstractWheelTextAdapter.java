/*
 * Small replacement, written for this project, of an outside wheel library (package
 * android.wheel.test) that no registry serves. It holds only what the app uses: the text adapter
 * that DialogUtils.DateWheelAdapter extends for the delivery-time wheel of
 * DialogUtils.buildTimeChooseDialog.
 */
package android.wheel.test.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adapter of a WheelView whose items are texts: the subclass gives the count and each item's
 * text, this class makes the item's view.
 */
public abstract class AbstractWheelTextAdapter {
	private static final int TEXT_COLOR = 0xFF101010;

	private Context context;
	/** text size in pixels */
	private int textSize;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
		textSize = (int) (24 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * @param textSize text size in pixels
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/**
	 * The view of item index, one centred line of its text; convertView is reused when it is
	 * one.
	 */
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setText(getItemText(index));
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		view.setTextColor(TEXT_COLOR);
		view.setGravity(Gravity.CENTER);
		view.setSingleLine(true);
		int padding = textSize / 3;
		view.setPadding(padding, padding, padding, padding);
		return view;
	}
}
