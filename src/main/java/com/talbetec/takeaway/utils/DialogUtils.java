/*
 * Builds the app's toasts, progress and alert dialogs, and a bottom popup with a wheel for
 * choosing a delivery time. getWheelData produces the wheel's choices. For each of today's send
 * windows it starts at the later of the window start and now plus the store's minimum arrival
 * minutes, rounds up to a quarter hour, and adds 15-minute slots up to the window end plus that
 * lead, capped at midnight. A sorted set merges overlapping windows. Other helpers decide whether
 * a change of building needs the cart cleared.
 */
package com.talbetec.takeaway.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.wheel.test.WheelView;
import android.wheel.test.adapter.AbstractWheelTextAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.takeaway.BaseActivity;
import com.talbetec.takeaway.CartActivity;
import com.talbetec.takeaway.LoginActivity;
import com.talbetec.takeaway.R;
import com.talbetec.takeaway.TakeAwayApplication;
import com.talbetec.takeaway.db.CartDao;
import com.telvinor.domain.Building;
import com.telvinor.domain.BusinessTime;
import com.telvinor.domain.ErrorInfo;
import com.telvinor.domain.Store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DialogUtils {
	
	/**
	 * 显示一个短暂的提示
	 * @param context	上下文对象
	 * @param resId		要提示的内容的字符串id
	 * @param toastLength	阅读字符串的久暂
	 */
	public static void showToast(Context context, int resId, int toastLength) {
		// The toast is centred on screen instead of using the default bottom position.
		Toast t = Toast.makeText(context, context.getString(resId), toastLength);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	
	/**
	 * 显示一个短暂的提示
	 * @param context	上下文对象
	 * @param content	要提示的内容
	 * @param toastLength	阅读字符串的久暂
	 */
	public static void showToast(Context context, String content, int toastLength) {
		Toast t = Toast.makeText(context, content, toastLength);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	
	/**
	 * 绘制或取得该进度条对象
	 * @param context			上下文对象
	 * @param dialog			原来的进度条对象
	 * @param resIdTitle		进度条标题字符串
	 * @param resIdMsg			进度条的信息
	 * @param task 				异步任务的实例
	 * @return 					成功后的进度条
	 */
	public static ProgressDialog buildProgressDialog(Context context, ProgressDialog dialog, int resIdTitle, int resIdMsg, final AsyncTask task) {
		// 如果进度条对象为空,则需要定义
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		// The key listener is replaced on every call, so a reused dialog cancels the task passed
		// most recently. Only a task still RUNNING is cancelled. Returning false leaves the key
		// unconsumed, so the dialog still handles back as usual.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
                // 当用户按下回退键的使用,则停止正在执行的异步任务
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
						task.cancel(true);
					}
				}
				return false;
			}
		});
        // 设置进度条名字,与提示信息
		dialog.setTitle(context.getString(resIdTitle));
		dialog.setMessage(context.getString(resIdMsg));
		dialog.show();
		return dialog;
	}
	
	/**
	 * 构建进度条
	 * @param context			上下文对象
	 * @param dialog			原来的进度条对象
	 * @param resIdTitle		进度条标题字符串
	 * @param resIdMsg			进度条的信息
	 * @return
	 */
	public static ProgressDialog buildProgressDialog(Context context, ProgressDialog dialog, int resIdTitle, int resIdMsg) {
		// 如果进度条对象为空,则需要定义
		if (dialog == null) {
			// This overload sets no key listener, so a dialog first built by the task overload
			// keeps its old listener and task.
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		dialog.setTitle(context.getString(resIdTitle));
		dialog.setMessage(context.getString(resIdMsg));
		dialog.show();
		return dialog;
	}
	
	/**
	 * 时间选择的对话框
	 * @param activity			活动对象
	 * @param contentView		填充视图
	 * @param popupWindow		原对话框
	 * @param listener			确定按钮的回调接口
	 * @return
	 */
	public static PopupWindow buildTimeChooseDialog(BaseActivity activity,
			final ViewGroup contentView, PopupWindow popupWindow, final ReceiveTimeConfirmListener listener, Store store) {
		// 将背景变暗
		final TextView tv = new TextView(activity);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		tv.setBackgroundColor(activity.getResources().getColor(R.color.shadow));
		// The full-screen shadow view consumes every touch, so the screen behind the popup cannot
		// be tapped until hidingTimeDialog removes it.
		tv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		contentView.addView(tv);
		View view = activity.getLayoutInflater().inflate(R.layout.time_dialog, null);
		view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final WheelView wvHour = ((WheelView) view.findViewById(R.id.wv_hours));
		// Slots are computed once, when the popup opens, and are not refreshed while it stays
		// open.
		final DateWheelAdapter adapter = new DateWheelAdapter(activity, getWheelData(store));
		adapter.setTextSize(activity.getResources().getDimensionPixelSize(R.dimen.wheel_text));
		wvHour.setVisibleItems(4);
		wvHour.setViewAdapter(adapter);
		Button btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		// A new PopupWindow is built and returned on every call.
		final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hidingTimeDialog(pop, contentView, tv);
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hidingTimeDialog(pop, contentView, tv);
				// Value 0 comes from the adapter's placeholder row when no slot exists, and it
				// reaches the listener as null. The shadow and popup are already removed before
				// the listener runs.
				long time = adapter.getItemValue(wvHour.getCurrentItem());
				if (time == 0) {
					listener.onReceiveTimeConfirm(null);
				} else {
					listener.onReceiveTimeConfirm(new Date(time));
				}
			}
		});
		pop.setContentView(view);
		pop.setAnimationStyle(R.style.dialogWindowAnim);
		pop.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
		return pop;
	}
	
	/**
	 * 隐藏时间的对话框
	 * @param pop
	 * @param contentView
	 * @param tvShadow
	 */
	private static void hidingTimeDialog(PopupWindow pop, ViewGroup contentView, TextView tvShadow) {
		// 移除保护视图
		contentView.removeView(tvShadow);
		// 隐藏提示框
		pop.dismiss();
	}
	
	/**
	 * 对话框的构建
	 * @param context					上下文对象
	 * @param titleResId				标题的文字
	 * @param msgResId					信息的文字
	 * @param button1ResId				选项一的文字
	 * @param button2ResId				选项二的文字
	 * @param listener1					选项一的侦听器
	 * @param listener2					选项二的侦听器
	 * @return
	 */
	public static AlertDialog buildAlertDialog(Context context, int titleResId, int msgResId, int button1ResId, int button2ResId, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(context.getString(titleResId));
		dialog.setMessage(context.getString(msgResId));
		dialog.setButton(context.getString(button1ResId), listener1);
		// The second button is added only for a non-zero id, so passing 0 gives a one-button
		// dialog.
		if (button2ResId != 0) {
			dialog.setButton2(context.getString(button2ResId), listener2);
		}
		dialog.show();
		return dialog;
	}
	
	/**
	 * 对话框的构建
	 * @param context					上下文对象
	 * @param title						标题的文字
	 * @param content					信息的文字
	 * @param button1ResId				选项一的文字
	 * @param button2ResId				选项二的文字
	 * @param listener1					选项一的侦听器
	 * @param listener2					选项二的侦听器
	 * @return
	 */
	public static AlertDialog buildAlertDialog(Context context, String title, String content, int button1ResId, int button2ResId, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(title);
		dialog.setMessage(content);
		// buildNetworkErrorDialog passes 0 here to get only the confirm button.
		if (button2ResId != 0) {
			dialog.setButton2(context.getString(button2ResId), listener2);
		}
		dialog.setButton(context.getString(button1ResId), listener1);
		dialog.show();
		return dialog;
	}
	
	/**
	 * 需要登录
	 * @param context	上下文对象
	 * @return			显示登录的对象
	 */
	public static AlertDialog buildLoginDialog(final Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(R.string.attention);
        dialog.setMessage(context.getString(R.string.need_login));
        dialog.setButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setButton2(context.getString(R.string.login), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 跳转到登录界面
                Intent in = new Intent(context, LoginActivity.class);
                // 启动登录
                context.startActivity(in);
            }
        });
        dialog.show();
        return dialog;
	}
	
	/**
	 * 更新对象
	 * @param context 上下文对象
	 */
	public static void buildUpdateDialog(final Activity context, final Map<Integer, List<ErrorInfo>> errorInfos, String message) {
		// Back only dismisses. Update runs CartActivity.UpdateTask on the given activity with the
		// map of error infos.
		buildAlertDialog(context, "购物车有过期信息", message, R.string.back, R.string.update, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 更新错误信息
				new CartActivity.UpdateTask(context).execute(errorInfos);
			}
		});
	}
	
	/**
	 * 获取公共滚轮的数据
	 * @param store 店面信息
	 * @return 返回的日期
	 */
	public static List<Date> getWheelData(Store store) {
		// 得到提前时间
		long minArriveTime = store.getMinArriveTime() * 60 * 1000;
		List<Date> ds = new ArrayList<Date>();
		// 所取得所有时间段,有序排列
		TreeSet<Date> dates = new TreeSet<Date>(new Comparator<Date>() {

			@Override
			public int compare(Date lhs, Date rhs) {
				return (int) (lhs.getTime() - rhs.getTime());
			}

		});
		// 日历对象
		Calendar c = Calendar.getInstance();
		// 取得今天营业的时间
		List<BusinessTime> todaySendTimes = DomainUtils
				.getTodaySendTime(store.getOrderSendTimes());
		for (BusinessTime bt : todaySendTimes) {
			// 开始时间
			long startTime = hourMinuteToDate(bt.getStartHour(), bt.getStartMinute());
			// 结束时间
			long endTime = hourMinuteToDate(bt.getEndHour(), bt.getEndMinute());
			// 第二天的零点时间戳
			if (isEndTimeOverDay(endTime, minArriveTime)) {
				endTime = getZeroOclockTime();
			} else {
				// 再加上分钟
				endTime += minArriveTime;
			}
			// The earliest moment an order placed now could arrive. When it is already at or past
			// the extended end, this window adds no slots.
			long currentTime = System.currentTimeMillis() + minArriveTime;
			long beginTime = 0;
			// 如果当前时间大于结束时间,则不处理
			if (currentTime < endTime) {
				//否则,再加上时间
				if (currentTime <= startTime) {
					beginTime = startTime;
				} else if (currentTime > startTime) {
					beginTime = currentTime;
				}
				// 向上取到最近的15分钟,如6分为15分,23分为30分,45分为45分钟
				beginTime = get15Time(beginTime);
				// Example: it is 10:07 with a 30-minute lead, which gives 10:37. The window runs
				// 10:00 to 11:00, so its end becomes 11:30. The start is 10:37, rounded up to
				// 10:45, and the slots are 10:45, 11:00, 11:15 and 11:30.
				while (beginTime <= endTime) {
					Date d = new Date(beginTime);
					dates.add(d);
					c.setTimeInMillis(beginTime);
					// After a slot lands on 00:00 the loop ends, so no slot goes past midnight.
					if (c.get(Calendar.HOUR_OF_DAY) == 0
							&& c.get(Calendar.MINUTE) == 0)
						break;
					// 加上15分钟
					beginTime += 15 * 60000;
				}
			}
		}
		// Copied into a list in ascending time order for the adapter.
		ds.addAll(dates);
		dates.clear();
		return ds;
	}
	
	/**
	 * 创建一个清空购物车信息的对话框
	 * @param context 上下文对象
	 * @param clearButtonListener 清空购物车按钮的侦听器
	 */
	public static void buildClearCartDialog(Context context, DialogInterface.OnClickListener clearButtonListener) {
		buildAlertDialog(context, R.string.prompt, R.string.building_error_msg, R.string.cancel, R.string.confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, clearButtonListener);
	}
	
	/**
	 * 判断是否需要清空购物车
	 * @param context
	 * @param lastBuilding
	 * @param currentBuilding
	 * @return
	 */
	public static boolean isNeedToClearCart(Context context, Building lastBuilding, Building currentBuilding) {
		// True only when there was a previous building, its id differs from the current one, and
		// the cart table holds dishes. A null lastBuilding gives false without reading the
		// database.
		return lastBuilding != null && lastBuilding.getId() != currentBuilding.getId() && CartDao.hasDishes(((TakeAwayApplication) context.getApplicationContext()).getDatabase());
	}
	
	/**
	 * 楼盘位置有发生改变
	 * @param context 上下文
	 * @param lastBuilding 上次的楼盘信息
	 * @param currentBuilding 当前的楼盘信息
	 * @return 
	 */
	public static boolean isLocationChange(Context context, Building lastBuilding, Building currentBuilding) {
		// Any first choice of building, with no previous one, counts as a change.
		return lastBuilding == null || (lastBuilding != null && lastBuilding.getId() != currentBuilding.getId());
	}
	
	/**
	 * 当位置发现错误的时候,弹出对话框
	 * @param context 上下文对象
	 */
	public static void buildOpenLocationSettingDialog(final Context context) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setMessage(context.getString(R.string.please_open_location_service));
		dialog.setButton(context.getString(R.string.cancel),new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setButton2(context.getString(R.string.setting), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the system screen for location source settings.
				context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/** 
	 * 当没连接上互联网时，显示网络错误对话框
	 * @param context
	 */
	 public static void buildNetworkErrorDialog(final Context context) {
		 buildAlertDialog(context, context.getString(R.string.attention), context.getString(R.string.net_error), R.string.confirm, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, null);
	 }
	 
	/**
	 * The pattern "kk:mm" uses the 1–24 hour field, so the midnight slot shows as "24:00".
	 */
	static class DateWheelAdapter extends AbstractWheelTextAdapter {
		private SimpleDateFormat mDateFormat = new SimpleDateFormat("kk:mm");
		private List<Date> dates;
		private Context context;
		
		protected DateWheelAdapter(Context context, List<Date> dates) {
			super(context);
			this.context = context;
			this.dates = dates;
		}

		@Override
		public int getItemsCount() {
			// An empty list still reports one row, so the wheel shows a single "cannot send"
			// entry.
			return dates.size() == 0 ? 1 : dates.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return dates.size() == 0 ? context.getString(R.string.connot_send_time) : mDateFormat.format(dates.get(index));
		}
		
		public long getItemValue(int index) {
			// Returns 0 for the placeholder row, and the confirm handler turns that into a null
			// date.
			return dates.size() == 0 ? 0 : dates.get(index).getTime();
		}
	}
	
	/**
	 * 提示有新版本可更新
	 * @param context 上下文对象
	 */
	public static void buildUpdateDialog(final Context context) {
		buildAlertDialog(context, R.string.attention, R.string.get_new_version, R.string.cancel, R.string.update_now, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PageUtils.startDownload(context);
			}
		});
	}
	
	/**
	 * 时间格式化为数字
	 * @param hour
	 * @param minute
	 * @return
	 */
	private static int buildTimeNumber(int hour, int minute) {
		// Pads hour and minute to two digits each and parses the result, for example 9:05 gives
		// "0905", which becomes 905.
		StringBuilder sb = new StringBuilder();
		if (hour < 10) {
			sb.append("0").append(hour);
		} else {
			sb.append(hour);
		}
		
		if (minute < 10) {
			sb.append("0").append(minute);
		} else {
			sb.append(minute);
		}
		return Integer.parseInt(sb.toString());
	}
	
	/**
	 * 通过时间戳把时间取15整合数,即00,15,30,45
	 * @param time 时间戳
	 * @return
	 */
	private static long get15Time(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		// Any time after 23:45 rounds up to the coming midnight.
		if (hour == 23 && minute > 45)
			return getZeroOclockTime();
		// 向上取整
		if (minute > 0 && minute <= 15) {
			minute = 15;
		} else if (minute > 15 && minute <= 30) {
			minute = 30;
		} else if (minute > 30 && minute <= 45) {
			minute = 45;
		} else if (minute > 45) {
			minute = 0;
			// Minutes 46–59 move to the next hour, for example 14:50 gives 15:00. Hour 23 was
			// handled above, so this never produces hour 24.
			hour += 1;
		}
		return hourMinuteToDate(hour, minute);
	}
	
	/**
	 * 小时、分钟转化为为日期，精确到分
	 * @param hourMinute hourMinute[0]为小时,hourMinute[1]为分钟
	 * @return 今天该时刻的时间戳
	 */
	private static long hourMinuteToDate(int... hourMinute) {
		Calendar c = Calendar.getInstance();
		// Builds today's date at the given hour and minute with seconds set to 0. Calendar.set
		// leaves milliseconds as they were, so the next lines truncate them.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hourMinute[0], hourMinute[1], 0);
		long time = c.getTimeInMillis();
		return time / 1000 * 1000;
	}

	/**
	 * 获取最早可配送时间
	 * @param store 店面信息
	 * @param todaySendTimes 今日配送时间
	 * @return
	 */
	public static long getFirstTime(final Store store, List<BusinessTime> todaySendTimes) {
		List<Date> dates = getWheelData(store);
		// Returns the first, and therefore earliest, slot of getWheelData, or 0 when there is
		// none.
		return dates.size() == 0 ? 0 : dates.get(0).getTime();
	}
	
	/**
	 * 判断结束时间是否超出今天
	 * @param endTime 结束时间戳
	 * @param minArriveTime 提前送达时间戳
	 * @return 返回真,超过今天,否则不超过
	 */
	private static boolean isEndTimeOverDay(long endTime, long minArriveTime) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(endTime);
		// Compares the day of month of the end and of the end plus lead, for example 23:30 plus 45
		// minutes falls on the next day and gives true.
		int today = c.get(Calendar.DAY_OF_MONTH);
		c.setTimeInMillis(endTime + minArriveTime);
		int tomorrow = c.get(Calendar.DAY_OF_MONTH);
		return today != tomorrow;
	}
	
	/**
	 * 获得00:00点的时间戳
	 * @return
	 */
	private static long getZeroOclockTime() {
		Calendar c = Calendar.getInstance();
		// Hour 24 on a lenient Calendar rolls over to 00:00 of the next day. Milliseconds are then
		// truncated as in hourMinuteToDate.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 24, 0);
		long time = c.getTimeInMillis();
		return time / 1000 * 1000;
	}
	
	/**
	 * The listener receives null when the wheel held only the "cannot send" placeholder.
	 */
	public interface ReceiveTimeConfirmListener {
		/**
		 * 配送提示
		 * @param date 配送时间
		 */
		void onReceiveTimeConfirm(Date date);
	}
}
