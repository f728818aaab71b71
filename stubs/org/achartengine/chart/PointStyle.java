/*
 * Stand-in for the AChartEngine library, written for this project: only the members the app calls.
 */
package org.achartengine.chart;

/**
 * The mark drawn at each point of a series.
 */
public enum PointStyle {
	CIRCLE
}
