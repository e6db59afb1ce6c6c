package com.brirazo.dashcam.util;

import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 화면의 정보를 가져온다.
 */
public class ScreenMetrics {
	/**
	 * 모든 호출이 공유하는 하나의 객체이며 호출마다 덮어쓴다. 픽셀 수는 float로 반환된다.
	 */
	private static final DisplayMetrics metrics = new DisplayMetrics();

	/**
	 * 화면의 너비를 가져온다.
	 * 
	 * @param windowManager 윈도우 매니저
	 * 
	 * @return 화면의 너비
	 */
	public static float getScreenWidth(WindowManager windowManager) {
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * 화면의 높이를 가져온다.
	 * 
	 * @param windowManager 윈도우 매니저
	 * 
	 * @return 화면의 높이
	 */
	public static float getScreenHeight(WindowManager windowManager) {
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}
}
