/*
 * Builds a text field with a built-in clear button: a single-line, borderless EditText spans the
 * width, and a button pinned over its right end empties it. The constructor applies the hint and a
 * plain-or-password input type from XML attributes before adding both children, and getText
 * returns the current contents as a String.
 */
package com.talbetec.takeaway.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.talbetec.takeaway.R;

public class TakeAwayEditText extends RelativeLayout {
	// EditText
	private EditText editText;
	
	public TakeAwayEditText(Context context) {
		this(context, null);
	}
	
	public TakeAwayEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 清空EditText文字按钮
		Button btnClear = new Button(context);
		
		// EditText组件
		editText = new EditText(context);
		editText.setSingleLine(true);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.WRAP_CONTENT);
		editText.setLayoutParams(params);
		editText.setBackgroundDrawable(null);
		
		// The index loop visits only attributes actually set in XML, so missing ones leave the
		// EditText defaults in place.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TakeAwayEditText);
		int indexCount = array.getIndexCount();
		for(int i=0; i<indexCount; i++) {
			int attr = array.getIndex(i);
			switch(attr) {
			case R.styleable.TakeAwayEditText_hint:
				int hint = array.getResourceId(R.styleable.TakeAwayEditText_hint, 0);
				editText.setHint(hint);
				break;
			case R.styleable.TakeAwayEditText_inputType: // 1 = plain text, otherwise password
				int inputType = array.getInt(R.styleable.TakeAwayEditText_inputType, 1);
				if(inputType == 1) 
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
				else
					editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break;
			}
		}
		
		btnClear.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_clear_text));
		btnClear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});
		params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Anchoring to the parent's right edge places the button over the end of the full-width
		// field.
		params.addRule(ALIGN_PARENT_RIGHT);
		btnClear.setLayoutParams(params);
		
		// Adding the EditText first keeps the button drawn on top of it.
		addView(editText);
		addView(btnClear);
		
		array.recycle();
	}
	
	public String getText() {
		return editText.getText().toString();
	}
}
