/*
 * Reads display density and pixel size once, in the constructor. The getters return that snapshot
 * and never re-read it.
 */
package me.inem.soulsdiary.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸相关
 *
 */
public class ScreenInfo {
	
	private Context context;
	private float density;

	public float getDensity() {
		return density;
	}

	private int screenWidth;
	private int screenHeight;

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * 初始化
	 */
	public ScreenInfo(Context context) {
		this.context = context;
		initMetrics();
	}

	private void initMetrics() {
		// widthPixels and heightPixels are raw pixels. Dividing by density gives dp; for example,
		// 1080 px at density 3.0 is 360 dp.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		this.density = dm.density;
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;
	}
}
