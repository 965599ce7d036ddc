package io.yunos.bbs.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态 相关工具
 * 
 */
public class NetworkUtils {

	private NetworkUtils() {
	}

	/** 当前活动网络，没有则为 null */
	private static NetworkInfo getActiveNetworkInfo(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * 是否有可用网络
	 * 
	 * @return true 表示当前活动网络已连接（任意类型）
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * 是否为 WiFi 网络
	 * 
	 * @return true 表示当前活动网络是已连接的 WiFi
	 */
	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 是否能访问网络（WiFi 或 移动网络），与 isNetworkAvailable 相同
	 * 
	 * @return true 表示当前活动网络已连接
	 */
	public static boolean isNetNetwork(Context context) {
		return isNetworkAvailable(context);
	}
}
