/*
 * Gives other screens a process-wide route to one WelraDorActivity. setup binds the activity once,
 * getInstance returns the bound instance, and each method forwards straight to the matching
 * activity method. uninstall drops both the activity and the instance, so getInstance returns null
 * until setup runs again. After that, only setPointMealActivityFinish checks for a null activity;
 * the other forwarding methods dereference it directly. handleMessage adds nothing to Handler's
 * default behaviour.
 */
package com.talbetec.takeaway.handler;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.talbetec.takeaway.CheckBillActivity;
import com.talbetec.takeaway.WelraDorActivity;
import com.talbetec.takeaway.PointMealActivity;
import com.telvinor.domain.Store;

public class MainHandler extends Handler {
    // 单例模式
    private static MainHandler mMainHandler;

    private WelraDorActivity activity;

    private MainHandler(WelraDorActivity activity) {
        this.activity = activity;
    }

    /**
     * 设置本类,但只能调用一次
     *
     * @param activity WelraDorActivity
     */
    public static void setup(WelraDorActivity activity) {
        // A second setup while an instance exists is ignored, so the first activity stays bound
        // until uninstall clears it.
        if (mMainHandler == null) {
            mMainHandler = new MainHandler(activity);
        }
    }

    /**
     * 获取单例
     *
     * @return 获取初始化后的实例
     */
    public static MainHandler getInstance() {
        return mMainHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
    }

    /**
     * 开始选择送餐地址
     */
    public void startStoresActivity() {
        activity.startStoreActivity();
    }

    /**
     * 开始点餐
     */
    public void setPointMealActivityRun() {
        activity.setPointMealActivityStart();
    }

    /**
     * 完成选择送餐地址
     */
    public void finishStoresActivity() {
        activity.finishStoresFragment();
    }

    /**
     * 完成点餐
     */
    public void setPointMealActivityFinish() {
        if (activity != null) {
            activity.setPointMealActivityFinish();
        }
    }

    /**
     * 卸载本类
     */
    public void uninstall() {
        // Both references are cleared so the activity can be collected and a later setup can bind
        // a new one.
        activity = null;
        mMainHandler = null;
    }

    public void setCartCount() {
        activity.setCartCount();
    }

    public void savePointMealActivity(PointMealActivity pointMealActivity, Store store) {
        activity.savePointMealActivity(pointMealActivity, store);
    }

    public void removePointMealActivity() {
        activity.removePointMaelActivity();
    }

    public void saveCheckBillActivity(CheckBillActivity checkBillActivity) {
        activity.saveCheckBillActivity(checkBillActivity);
    }

    public void setCurrentFragment(Fragment fragment) {
        activity.setFragment(fragment);
    }

    public void resetReservation() {
        activity.resetReservation();
    }

}
