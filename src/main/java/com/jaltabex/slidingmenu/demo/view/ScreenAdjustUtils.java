/*
 * Computes the largest 9:16 portrait area that fits the display, then sizes views, margins and
 * text as fractions of that area. Widths and horizontal margins scale with the adjusted width;
 * heights, vertical margins and text sizes scale with the adjusted height. The area is fixed when
 * the object is built, so an instance must be created from the current DisplayMetrics before any
 * setter is used.
 */
package com.jaltabex.slidingmenu.demo.view;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScreenAdjustUtils {
	private int dispWidth;
	private int dispHeigth;

	public ScreenAdjustUtils(DisplayMetrics mDm) {
		System.out.println("ini x:" + mDm.widthPixels + " y:"
				+ mDm.heightPixels);

		// The float cast keeps the ratio fractional; integer division would give 0 for any
		// portrait screen.
		float m = (float) mDm.widthPixels / mDm.heightPixels;

		System.out.println("m:" + m);
		// fit the largest 9:16 area into the screen
		if (m >= 0.5625) {

			// A screen as wide as 9:16 or wider keeps its full height: 1200x1920 gives 1080x1920,
			// the width computed as 1920*9/16 in integer arithmetic.
			dispHeigth = mDm.heightPixels;
			dispWidth = dispHeigth * 9 / 16;
			System.out.println("p1");
		} else {

			// A taller screen keeps its full width: 1080x2340 gives a height of 1080*16/9 = 1920.
			dispWidth = mDm.widthPixels;
			dispHeigth = dispWidth * 16 / 9;
			System.out.println("p2");
		}
		System.out.println("adj x:" + dispWidth + " y:" + dispHeigth);
	}

	/**
	 * 用于关于LayoutParam的控件调节 RelativeLayout.LayoutParams
	 */
	public void viewSizeSet(float sx, float sy, View v) {
		// The view must already hold RelativeLayout.LayoutParams, or the cast throws; both sizes
		// are truncated to whole pixels.
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) v
				.getLayoutParams();
		param.width = (int) (dispWidth * sx);
		param.height = (int) (dispHeigth * sy);
		v.setLayoutParams(param);
	}

	/**
	 * 用于关于LayoutParam的控件调节 LinearLayout.LayoutParams
	 */
	public void viewSizeSetLine(float sx, float sy, View v) {
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) v
				.getLayoutParams();
		param.width = (int) (dispWidth * sx);
		param.height = (int) (dispHeigth * sy);
		v.setLayoutParams(param);
	}

	/**
	 * 用于LinearLayout的尺寸修改
	 */
	public void linearLayoutSizeSet(float sx, float sy, LinearLayout rL) {
		// Fresh params replace the old ones, so any earlier margins, weight or gravity are
		// dropped.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.width = (int) (dispWidth * sx);
		param.height = (int) (dispHeigth * sy);
		rL.setLayoutParams(param);
	}

	/**
	 * 用于RelativeLayout的尺寸修改
	 */
	public void relativeLayoutSizeSet(float sx, float sy, RelativeLayout rl) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.width = (int) (dispWidth * sx);
		param.height = (int) (dispHeigth * sy);
		rl.setLayoutParams(param);
	}

	/**
	 * 用于RelativeLayout的尺寸修改
	 */
	public void relativeLayoutSizeSetL(float sx, float sy, LinearLayout rl) {
		// A LinearLayout placed inside a RelativeLayout gets RelativeLayout params here, so its
		// parent's layout rules apply to it.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.width = (int) (dispWidth * sx);
		param.height = (int) (dispHeigth * sy);
		rl.setLayoutParams(param);
	}

	/**
	 * 控件与上边界距离
	 */
	public void viewAwayFromTop(float s, View v) {
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) v
				.getLayoutParams();
		param.topMargin = (int) (dispHeigth * s);
		v.setLayoutParams(param);
	}

	/**
	 * 控件与下边界距离
	 */
	public void viewAwayFromBottom(float s, View v) {
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) v
				.getLayoutParams();
		param.bottomMargin = (int) (dispHeigth * s);
		v.setLayoutParams(param);
	}

	/**
	 * 控件与左边界距离
	 */
	public void viewAwayFromLeft(float s, View v) {
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) v
				.getLayoutParams();
		param.leftMargin = (int) (dispWidth * s);
		v.setLayoutParams(param);
	}

	/**
	 * 控件与右边界距离
	 */
	public void viewAwayFromRight(float s, View v) {
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) v
				.getLayoutParams();
		param.rightMargin = (int) (dispWidth * s);
		v.setLayoutParams(param);
	}

	/**
	 * TextView文字大小
	 */
	public void textViewTextSizeSet(float s, TextView tv) {
		// The size is in raw pixels taken from the adjusted height: s = 0.03 on a 1920px area
		// gives 57px after truncation.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (dispHeigth*s));

	}
	

	/**
	 * button文字大小
	 */
	public void buttonTextSizeSet(float s, Button btn) {
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (dispHeigth*s));

	}


}
