/*
 * Fragment counterpart of BaseActivity, offering the same keyboard, title-bar and loading-overlay
 * helpers for fragment screens. Because a fragment has no content view of its own, each init and
 * title method takes the root view from which the widgets are looked up. initTitleButton and
 * initLoadingView must run on that root before the show, hide or text helpers, or those helpers
 * hit null fields. Unlike the activity, no touch listener is installed here, so subclasses call
 * hidingKeyboard themselves.
 */
package com.talbetec.takeaway;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

public class BaseFragment extends Fragment {

	String TAG = getClass().getName();
	
	private View loadingView;
	private Button btnBack;
	private Button btnConfirm;
	
	/**
	 * 隐藏键盘使键盘失效
	 * 
	 * @param v
	 *            隐藏键盘的VIEW
	 */
	protected void hidingKeyboard(View v) {
		((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 初始化导航信息
	 */
	protected void initTitleButton(View view) {
		// The view passed in must be the inflated root that contains the title bar, usually the
		// view returned from onCreateView.
		btnBack = (Button) view.findViewById(R.id.btn_navigation_left);
		btnConfirm = (Button) view.findViewById(R.id.btn_navigation_right);
	}

	/**
	 * 初始化加载条 处理加载时的禁用等事件
	 */
	protected void initLoadingView(View view) {
		loadingView = view.findViewById(R.id.loading);
		// Consuming every touch blocks input to the fragment's views while the overlay is shown.
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * 显示加载条
	 */
	protected void showLoadingView() {
		loadingView.setVisibility(View.VISIBLE);
	}

	/**
	 * 取消显示加载条
	 */
	protected void hidingLoadingView() {
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * 显示返回按钮
	 */
	protected void showBackButton() {
		btnBack.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示确认按钮
	 */
	protected void showConfirmButton() {
		btnConfirm.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏返回按钮
	 */
	protected void hideBackButton() {
		// INVISIBLE keeps the back button's layout slot, while hideConfirmButton uses GONE and
		// collapses its slot.
		btnBack.setVisibility(View.INVISIBLE);
	}

	/**
	 * 隐藏确认按钮
	 */
	protected void hideConfirmButton() {
		btnConfirm.setVisibility(View.GONE);
	}

	/**
	 * 设置页面名称
	 */
	protected void setPageName(View parent, int resId) {
		TextView pageName = (TextView) parent
				.findViewById(R.id.tv_navigation_title);
		// getString resolves through the hosting activity, so it also needs the fragment to be
		// attached.
		pageName.setText(getString(resId));
	}

	/**
	 * 设置页面名称
	 */
	protected void setPageName(View parent,String pageName) {
		TextView view = (TextView) parent.findViewById(R.id.tv_navigation_title);
		view.setText(pageName);
	}

	/**
	 * 设置左按钮的文字
	 */
	protected void setBackButtonText(int resId) {
		btnBack.setText(resId);
	}

	/**
	 * 设置左按钮的文字
	 */
	protected void setBackButtonText(String text) {
		btnBack.setText(text);
	}

	/**
	 * 设置确认按钮的文字
	 */
	protected void setConfirmButtonText(int resId) {
		btnConfirm.setText(resId);
	}

	/**
	 * 设置确认按钮的文字
	 */
	protected void setConfirmButtonText(String text) {
		btnConfirm.setText(text);
	}

	/**
	 * 获取返回键
	 */
	protected Button getBackButton() {
		return btnBack;
	}

	/**
	 * 获取确认键
	 */
	protected Button getConfirmButton() {
		return btnConfirm;
	}
}
