/*
 * Base activity that the app's screens extend to share a hide-keyboard-on-touch behaviour, a title
 * bar with back and confirm buttons, and a full-screen loading overlay. onCreate installs the
 * keyboard handling on its own, but the button and overlay helpers work on fields that stay null
 * until initTitleButton or initLoadingView has run. Subclasses must therefore call setContentView
 * with a layout that contains those ids, then the matching init method, and only then show, hide
 * or relabel the views.
 */
package com.talbetec.takeaway;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

public class BaseActivity extends Activity {

	String TAG = getClass().getName();
	
	/**
	 * 当前Context，便于各个子类使用
	 */
	protected Context context = this;
	private View loadingView;
	private Button btnBack;
	private Button btnConfirm;
	
	/**
	 * override onCreate方法
	 * 作一些统一的设置操作
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*
		 * 点击空白区域隐藏软键盘
		 * 本处为了全局设置，所以设置到根部
		 */
		getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
			// Sits on the decor view, so any touch that no child consumes hides the soft keyboard.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hidingKeyboard(v);
				// Returning false leaves the touch unconsumed, so normal touch handling carries on
				// after the keyboard is hidden.
				return false;
			}
		});
	}
	
	/**
	 *	隐藏键盘使键盘失效
	 * @param v 隐藏键盘的VIEW
	 */
	private void hidingKeyboard(View v) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
		.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * 初始化导航信息
	 */
	protected void initTitleButton() {
        // Both lookups need the title-bar layout in the content view; otherwise the fields stay
        // null and every button helper below throws.
        btnBack = (Button) findViewById(R.id.btn_navigation_left);
        btnConfirm = (Button) findViewById(R.id.btn_navigation_right);
    }
	
	
	/**
	 * 初始化加载条
	 * 处理加载时的禁用等事件
	 */
	protected void initLoadingView() {
		loadingView = findViewById(R.id.loading);
		// While the overlay is visible it consumes every touch, which keeps taps from reaching the
		// controls underneath during a load.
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
	public void showLoadingView() {
		loadingView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 取消显示加载条
	 */
	public void hidingLoadingView() {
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
        // INVISIBLE keeps the back button's space in the bar, so the title does not shift; the
        // confirm button below uses GONE and gives its space up.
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
	protected void setPageName(int resId) {
        // The title view is looked up on every call rather than cached, so it only needs to exist
        // in the current layout.
        TextView pageName = (TextView) findViewById(R.id.tv_navigation_title);
        pageName.setText(getString(resId));
    }
    
	/**
	 * 设置页面名称
	 */
    protected void setPageName(String pageName) {
        TextView view = (TextView) findViewById(R.id.tv_navigation_title);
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
	
	public View getLoadingView() {
		return loadingView;
	}
	
	/**
	 * 通用的取消显示的方法
	 */
	protected void dismissDialog(Dialog dialog) {
		// Null-safe and showing-safe, so callers may pass a dialog that was never created or is
		// already closed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
}
