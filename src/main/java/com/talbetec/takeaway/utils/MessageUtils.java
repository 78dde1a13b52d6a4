/*
 * Text helpers: a message giving the count of loaded stores, an MD5 hex digest, colour spans
 * around a substring, a length check for phone numbers, and two-decimal price text.
 */
package com.talbetec.takeaway.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.talbetec.takeaway.R;
import com.telvinor.domain.Common;

import java.math.BigDecimal;
import java.security.MessageDigest;

public class MessageUtils {
	
	/**
	 * 获取已加载商家信息
	 * 
	 * @param context
	 * @param keyWord
	 * @param count
	 * @param currentTag
	 * @return
	 */
	public static String buildStoresAttentionMessage(Context context, String keyWord, int count, Common currentTag) {
		StringBuilder sb = new StringBuilder();
		// Zero stores gives the no_business text; otherwise the result is store_attention
		// formatted with the count, followed by the business text.
		if(count == 0) {
			sb.append(context.getString(R.string.no_business));
		} else {
			sb.append(context.getString(R.string.store_attention, count));
			sb.append(context.getString(R.string.business));
		}
		
		return sb.toString();
	}

	/**
	 * MD5加密
	 * 
	 * @param str
	 * @return
	 */
	public static String getMd5String(String str) { 
		String md5 = null;
		try{ //用于加密的字符  
			char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};  
			// getBytes uses the platform default charset, so the digest of non-ASCII input depends
			// on that charset.
			byte[] strTemp = str.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");  
			mdTemp.update(strTemp);
			byte[] md = mdTemp.digest();  
			int j = md.length;  
			char hexChars[] = new char[j*2];  
			int k = 0;
			// Each of the 16 digest bytes becomes two lowercase hex digits, high nibble first,
			// giving 32 characters. Masking with 0xf after the shift discards the sign-extension
			// bits, so the byte 0xAB still yields 'a' then 'b'.
			for(int i = 0; i < j; i++){
				byte b = md[i];
				hexChars[k++] = hexDigits[b >>> 4 & 0xf];
				hexChars[k++] = hexDigits[b & 0xf];  
			}  
			md5 = new String(hexChars);
		} catch(Exception e){
			return null;
		}
		return md5;
	}

	/**
	 * 获取颜色标记后字符串
	 * 
	 * @param msg 原信息
	 * @param start 标记开始位数
	 * @param end 标记结束未数
	 * @param colorRGB 标记颜色
	 * @param defaultColorRGB 信息默认颜色
	 * @return
	 */
	public static SpannableStringBuilder getColorString(String msg, int start, int end, int colorRGB, int defaultColorRGB) {
		SpannableStringBuilder style = new SpannableStringBuilder(msg); 
		
		// Span bounds cover [start, end). With EXCLUSIVE_INCLUSIVE, text inserted at a span's end
		// takes that span's colour.
		style.setSpan(new ForegroundColorSpan(colorRGB), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		// The rest gets the default colour.
		if(start == 0 && end != msg.length()) {
			// The highlight is at the front, so only the tail after end needs the default colour.
			style.setSpan(new ForegroundColorSpan(defaultColorRGB), end, msg.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		} else if (start != 0 && end != msg.length()) {
			style.setSpan(new ForegroundColorSpan(defaultColorRGB), end, msg.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			style.setSpan(new ForegroundColorSpan(defaultColorRGB), 0, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		} else if (start != 0) {
			// This branch covers a highlight that runs to the end of the text, e.g. msg "Total 12"
			// with start 6 and end 8: only 0..6 gets the default colour. When start is 0 and end
			// equals the length, no branch applies and the whole text keeps colorRGB.
			style.setSpan(new ForegroundColorSpan(defaultColorRGB), 0, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		
		return style;
	}
	
	/**
	 * 检测手机号码是否正确,位数为11
	 * 
	 * @param mobilePhoneNumber
	 * @return
	 */
	public static boolean isMobilePhoneNumberRight(String mobilePhoneNumber) {
		// Only the length is checked; the characters themselves are not.
		return mobilePhoneNumber.length() == 11;
	}
	
	/**
	 * 价格转换
	 * <p>
	 * 当仅有一位小数时,进行补零操作
	 * <p>
	 * 当价格为2.0时，做2.00的转换
	 * 
	 * @param price
	 * @return
	 */
	public static String priceFormat(float price) {
		// Rounds to two decimals first, then relies on Float.toString: 2.0f → "2.00", 2.5f →
		// "2.50", 2.345f → "2.35".
		price = new BigDecimal(new StringBuilder().append(price).toString()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
		// Float.toString gives text such as "12.35", which is split at the dot into integer and
		// fraction parts.
		String[] ps = new StringBuilder().append(price).toString().split("\\.");
		String result;
		// No dot in the text means a whole number, so ".00" is appended.
		if(ps.length == 1) {
			result = ps[0] + ".00";
		} else {
			String decimals = ps[1];
			if(decimals.length() == 1) {
				if(Integer.parseInt(decimals) == 0) {
					result = ps[0] + ".00";
				} else {
					result = ps[0] + "." + ps [1] + "0";
				}
			} else {
				result = ps[0] + "." + decimals;
			}
		}
		
		return result;
	}
	
}
