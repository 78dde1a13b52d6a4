/*
 * Shows a splash screen for two seconds, then opens the help guide on a first launch or
 * WelraDorActivity otherwise, and closes itself. The first-launch flag is read in onCreate, before
 * the delay starts. The posted Runnable is kept in a field so onDestroy can cancel it. The back
 * key is consumed, so the splash cannot be left early.
 */
package com.talbetec.takeaway;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.talbetec.takeaway.utils.PageUtils;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;

/**
 * 
 * 功能描述：启动页加载闪屏页，<br>
 * 
 * 
 */
public class LoadingActivity extends BaseActivity {

    private static final long WAITING_TIME = 2000L; // 显示闪屏时间2S

    private boolean isFirstTime;

    private View contentView;

    private Runnable startNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = getLayoutInflater().inflate(R.layout.starting, null);
        setContentView(contentView);
        // 首次登陆判断
        isFirstTime = SharedPreferenceUtils.isFirstTime(context);

        // The Runnable is assigned to startNext in the same expression that posts it to the
        // content view, so onDestroy can remove exactly this callback.
        contentView.postDelayed(startNext = new Runnable() { // 开启延时处理
                    @Override
                    public void run() {
                        // 首次登陆跳转到帮助页面
                        if (isFirstTime) {
                            PageUtils.startActivity(context,
                                    HelpActivity.class);
                        } else { // 非首次登陆跳转到主页
                            PageUtils.startActivity(context,
                                    WelraDorActivity.class);
                        }
                        finish();
                    }
                }, WAITING_TIME); // 默认显示两秒钟

    }

    @Override
    protected void onDestroy() {
        // A recreated splash posts its own; this one's must not start the next page again.
        contentView.removeCallbacks(startNext);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true marks the event as handled, so the default back behaviour of
            // finishing the activity never runs.
            return true;
        }// 屏蔽掉返回按钮
        return super.onKeyDown(keyCode, event);
    }
}
