/*
 * Helpers that build small list views and switch loading placeholders between states by looking up
 * fixed child ids. The list placeholder holds tv_loading, pb_loading, btn_again and tv_empyt;
 * listViewLoadingError hides the spinner and shows the retry button, and resetToLoading undoes
 * that. The full-screen placeholder has two children, load and rela_neterror.
 * fullScreenResetToLoading and fullScreenLoadingError each make exactly one of them visible, and
 * TakeAwayAsyncTask calls them before and after its work.
 */
package com.talbetec.takeaway.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbetec.takeaway.R;

/**
 * 视图辅助类
 */
public class ViewUtils {

	/**
	 * 根据价格等级的不同而显示￥
	 * @param context
	 * @param llPriceLevel
	 * @param priceLevel
	 */
	public static void buildStorePriceLevel(Context context, LinearLayout llPriceLevel, int priceLevel) {
		TextView tvPriceLevel = new TextView(context);
		tvPriceLevel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		StringBuilder builder = new StringBuilder();
		// One symbol plus a space is added per level: priceLevel 3 gives "￥ ￥ ￥ " with a trailing
		// space, and 0 or less gives empty text. Each call adds a new TextView, so calling twice
		// on the same layout shows two rows.
		for (int i = 0; i < priceLevel; i++) {
			builder.append("￥").append(" ");
		}
		tvPriceLevel.setText(builder.toString());
		tvPriceLevel.setTextColor(context.getResources().getColor(R.color.orange));
		llPriceLevel.addView(tvPriceLevel);
	}
	
	/**
	 * 加载更多的其他信息
	 * @param context
	 */
	public static TextView getLoadingItem(Context context) {
		TextView tvLoadingList = new TextView(context);
		// AbsListView.LayoutParams lets the view sit as a row or footer inside a list view; the
		// padding values are in pixels.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		tvLoadingList.setLayoutParams(params);
		tvLoadingList.setGravity(Gravity.CENTER);
		tvLoadingList.setPadding(0, 10, 0, 10);
		tvLoadingList.setTextColor(context.getResources().getColor(R.color.black));
		tvLoadingList.setBackgroundColor(context.getResources().getColor(R.color.white));
		tvLoadingList.setText(R.string.other);
		return tvLoadingList;
	}
	
	/**
	 * listView 加载错误
	 */
	public static void listViewLoadingError(Context context, View loadingView, int stringId,final View.OnClickListener onClickListener) {
		// Both overloads behave the same and differ only in taking a string resource id or a plain
		// message.
		final TextView tvMsg = (TextView) loadingView.findViewById(R.id.tv_loading);
		final Button btnAgain = (Button) loadingView.findViewById(R.id.btn_again);
		loadingView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
		btnAgain.setOnClickListener(onClickListener);
		btnAgain.setVisibility(View.VISIBLE);
		tvMsg.setText(stringId);
	}
	
	/**
	 * listView 加载错误
	 */
	public static void listViewLoadingError(Context context, View loadingView, String message,final View.OnClickListener onClickListener) {
		final TextView tvMsg = (TextView) loadingView.findViewById(R.id.tv_loading);
		final Button btnAgain = (Button) loadingView.findViewById(R.id.btn_again);
		loadingView.findViewById(R.id.pb_loading).setVisibility(View.GONE);
		btnAgain.setOnClickListener(onClickListener);
		btnAgain.setVisibility(View.VISIBLE);
		tvMsg.setText(message);
	}
	
	/**
	 * listView text tvEmpty
	 */
	public static void listViewNoMessage(Context context, View loadingView, int stringId) {
		// Writes to tv_empyt rather than tv_loading and hides only the retry button, leaving the
		// spinner's visibility as it was.
		final TextView tvMsg = (TextView) loadingView.findViewById(R.id.tv_empyt);
		loadingView.findViewById(R.id.btn_again).setVisibility(View.GONE);
		tvMsg.setText(stringId);
	}
	
	/**
	 * listView 重置
	 */
	public static void resetToLoading(View loadingView) {
		loadingView.findViewById(R.id.btn_again).setVisibility(View.GONE);
		final TextView tvMsg = (TextView) loadingView.findViewById(R.id.tv_loading);
		loadingView.findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
		tvMsg.setText(R.string.loading);
	}
	
	/**
	 * 全屏加载重置
	 * @param fullScreenLoadingView
	 */
	public static void fullScreenResetToLoading(View fullScreenLoadingView) {
		fullScreenLoadingView.findViewById(R.id.load).setVisibility(View.VISIBLE);
		fullScreenLoadingView.findViewById(R.id.rela_neterror).setVisibility(View.GONE);
	}
	
	/**
	 * 全屏加载错误
	 * @param context
	 * @param fullScreenLoadingView
	 * @param onClickListener
	 * @param resId
	 */
	public static void fullScreenLoadingError(Context context, View fullScreenLoadingView, final View.OnClickListener onClickListener, int resId) {
		final ImageButton ibAgain = (ImageButton) fullScreenLoadingView.findViewById(R.id.ib_again);
		// resId picks the image shown on the retry button; TakeAwayAsyncTask passes either the
		// system error drawable or the network error drawable.
		ibAgain.setBackgroundDrawable(context.getResources().getDrawable(resId));
		ibAgain.setOnClickListener(onClickListener);
		fullScreenLoadingView.findViewById(R.id.load).setVisibility(View.GONE);
		fullScreenLoadingView.findViewById(R.id.rela_neterror).setVisibility(View.VISIBLE);
	}
}
