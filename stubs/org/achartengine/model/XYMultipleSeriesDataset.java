/*
 * Stand-in for the AChartEngine library, written for this project: only the members the app calls.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The series of a chart. Series i is drawn with series renderer i of the chart's renderer.
 */
public class XYMultipleSeriesDataset {
	private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public synchronized void removeSeries(XYSeries series) {
		mSeries.remove(series);
	}

	/** Used by the chart view to draw. */
	public synchronized int getSeriesCount() {
		return mSeries.size();
	}

	/** Used by the chart view to draw. */
	public synchronized XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
