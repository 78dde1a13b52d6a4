/*
 * A Gallery that only adds the constructor used for XML inflation and has no behaviour of its own.
 */
package com.talbetec.takeaway.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 
 * 功能描述：帮助页面的画廊控件<br>
 *
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
