/*
 * Stand-in for the AChartEngine library, written for this project: only the members the app calls.
 */
package org.achartengine.model;

/**
 * The point a touch selected: its series index, its index in that series and its x value.
 */
public class SeriesSelection {
	private final int mSeriesIndex;
	private final int mPointIndex;
	private final double mXValue;

	public SeriesSelection(int seriesIndex, int pointIndex, double xValue) {
		mSeriesIndex = seriesIndex;
		mPointIndex = pointIndex;
		mXValue = xValue;
	}

	public int getSeriesIndex() {
		return mSeriesIndex;
	}

	public int getPointIndex() {
		return mPointIndex;
	}

	public double getXValue() {
		return mXValue;
	}
}
