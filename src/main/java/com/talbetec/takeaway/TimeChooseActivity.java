/*
 * Shows the time_dialog layout with the dialogWindowAnim window animation and keeps its
 * linear_time view for a slide-in animation.
 */
package com.talbetec.takeaway;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;

public class TimeChooseActivity extends Activity {

	public final static int RESULT_TIME_SET_SUCCESS = 100;
	private View timeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(R.style.dialogWindowAnim); // 添加动画
		setContentView(R.layout.time_dialog);
		initView();

	}

	private void initView() {
		timeView = findViewById(R.id.linear_time);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void showAnim(View timeView) {
		int height = getWindowManager().getDefaultDisplay().getHeight();
		// The view moves from below the screen bottom up to it. For example, with an 800 px screen
		// and a 200 px view, y goes from 1000 to 800 over 1000 ms.
		TranslateAnimation animation = new TranslateAnimation(0, 0, height + timeView.getHeight(), height);
		animation.setDuration(1000);
		animation.setRepeatCount(0);
		timeView.startAnimation(animation);
	}

}
