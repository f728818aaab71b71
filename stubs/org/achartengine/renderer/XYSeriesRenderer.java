/*
 * Stand-in for the AChartEngine library, written for this project: only the members the app calls,
 * including those of the modified copy the app was written for (setChartValuesWithXValue,
 * setCurrentTouchXValue).
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/**
 * How one series is drawn: line colour and width, point marks, and the value label shown at the
 * touched x value.
 */
public class XYSeriesRenderer {
	private int mColor = Color.BLUE;
	private PointStyle mPointStyle;
	private boolean mFillPoints;
	private float mLineWidth = 1;
	private boolean mDisplayChartValues;
	private float mChartValuesTextSize = 10;
	private int mChartValuesTextColor = Color.WHITE;
	private boolean mChartValuesWithXValue;
	/** NaN until a touch marks an x value. */
	private double mCurrentTouchXValue = Double.NaN;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public PointStyle getPointStyle() {
		return mPointStyle;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}

	public boolean isFillPoints() {
		return mFillPoints;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	/** Whether the value label is drawn at the point(s) at the touched x value. */
	public void setDisplayChartValues(boolean display) {
		mDisplayChartValues = display;
	}

	public boolean isDisplayChartValues() {
		return mDisplayChartValues;
	}

	public void setChartValuesTextSize(float textSize) {
		mChartValuesTextSize = textSize;
	}

	public float getChartValuesTextSize() {
		return mChartValuesTextSize;
	}

	public void setChartValuesTextColor(int color) {
		mChartValuesTextColor = color;
	}

	public int getChartValuesTextColor() {
		return mChartValuesTextColor;
	}

	/** When true the label reads "(x, y)", otherwise just y. */
	public void setChartValuesWithXValue(boolean withX) {
		mChartValuesWithXValue = withX;
	}

	public boolean isChartValuesWithXValue() {
		return mChartValuesWithXValue;
	}

	/** Marks the x value whose point gets the value label. */
	public void setCurrentTouchXValue(double x) {
		mCurrentTouchXValue = x;
	}

	public double getCurrentTouchXValue() {
		return mCurrentTouchXValue;
	}
}
