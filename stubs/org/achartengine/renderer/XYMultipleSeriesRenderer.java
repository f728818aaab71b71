/*
 * Stand-in for the AChartEngine library, written for this project: only the members the app calls,
 * including those of the modified copy the app was written for (setXAxisOffsetFromBottom).
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * How a chart is drawn: its series renderers (series renderer i draws series i of the dataset),
 * axis ranges, colours, margins, labels and touch settings.
 */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();

	private String mChartTitle = "";
	private float mChartTitleTextSize = 15;
	private String mXTitle = "";
	private String mYTitle = "";
	private float mAxisTitleTextSize = 12;
	private float mLegendTextSize = 12;
	private boolean mShowLegend = true;

	private int mBackgroundColor = Color.BLACK;
	private boolean mApplyBackgroundColor;
	private int mMarginsColor = Color.TRANSPARENT;
	/** top, left, bottom, right */
	private int[] mMargins = { 20, 30, 10, 20 };

	private int mAxesColor = Color.LTGRAY;
	private int mLabelsColor = Color.LTGRAY;
	private int mXLabelsColor = Color.LTGRAY;
	private int mYLabelsColor = Color.LTGRAY;
	private int mGridColor = Color.TRANSPARENT;
	private float mLabelsTextSize = 10;
	private int mXLabels = 5;
	private int mYLabels = 5;
	private Paint.Align mYLabelsAlign = Paint.Align.CENTER;

	private double mXAxisMin;
	private double mXAxisMax = 10;
	private double mYAxisMin;
	private double mYAxisMax = 10;
	private float mXAxisOffsetFromBottom;

	private float mPointSize = 3;
	private boolean mDisplayValues;
	private boolean mClickEnabled;
	private int mSelectableBuffer = 15;
	private boolean mZoomEnabled = true;
	private double mZoomInLimitX;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public void setChartTitle(String title) {
		mChartTitle = title;
	}

	public String getChartTitle() {
		return mChartTitle;
	}

	public void setChartTitleTextSize(float textSize) {
		mChartTitleTextSize = textSize;
	}

	public float getChartTitleTextSize() {
		return mChartTitleTextSize;
	}

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public String getXTitle() {
		return mXTitle;
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public String getYTitle() {
		return mYTitle;
	}

	public void setAxisTitleTextSize(float textSize) {
		mAxisTitleTextSize = textSize;
	}

	public float getAxisTitleTextSize() {
		return mAxisTitleTextSize;
	}

	/** Stored only: this stand-in draws no legend. */
	public void setLegendTextSize(float textSize) {
		mLegendTextSize = textSize;
	}

	/** Stored only: this stand-in draws no legend. */
	public void setShowLegend(boolean showLegend) {
		mShowLegend = showLegend;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	/** Margins in pixels: top, left, bottom, right. */
	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public int[] getMargins() {
		return mMargins;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public int getAxesColor() {
		return mAxesColor;
	}

	/** Colour of the chart and axis titles. */
	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	public int getXLabelsColor() {
		return mXLabelsColor;
	}

	/** This stand-in has one y scale, so the scale is not used. */
	public void setYLabelsColor(int scale, int color) {
		mYLabelsColor = color;
	}

	public int getYLabelsColor() {
		return mYLabelsColor;
	}

	/** Grid lines are drawn at the label positions in this colour; transparent draws none. */
	public void setGridColor(int color) {
		mGridColor = color;
	}

	public int getGridColor() {
		return mGridColor;
	}

	public void setLabelsTextSize(float textSize) {
		mLabelsTextSize = textSize;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	/** Number of steps the x range is divided into for labels. */
	public void setXLabels(int xLabels) {
		mXLabels = xLabels;
	}

	public int getXLabels() {
		return mXLabels;
	}

	/** Number of steps the y range is divided into for labels. */
	public void setYLabels(int yLabels) {
		mYLabels = yLabels;
	}

	public int getYLabels() {
		return mYLabels;
	}

	public void setYLabelsAlign(Paint.Align align) {
		mYLabelsAlign = align;
	}

	public Paint.Align getYLabelsAlign() {
		return mYLabelsAlign;
	}

	public void setXAxisMin(double min) {
		mXAxisMin = min;
	}

	public double getXAxisMin() {
		return mXAxisMin;
	}

	public void setXAxisMax(double max) {
		mXAxisMax = max;
	}

	public double getXAxisMax() {
		return mXAxisMax;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public double getYAxisMin() {
		return mYAxisMin;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}

	public double getYAxisMax() {
		return mYAxisMax;
	}

	/** Height of the x axis line above the bottom of the plot, as a fraction of the plot height. */
	public void setXAxisOffsetFromBottom(float offset) {
		mXAxisOffsetFromBottom = offset;
	}

	public float getXAxisOffsetFromBottom() {
		return mXAxisOffsetFromBottom;
	}

	/** Radius of the point marks. */
	public void setPointSize(float size) {
		mPointSize = size;
	}

	public float getPointSize() {
		return mPointSize;
	}

	/** Stored only: in the library this applies to pie charts, not line charts. */
	public void setDisplayValues(boolean display) {
		mDisplayValues = display;
	}

	/** When false the view takes touches without reporting clicks. */
	public void setClickEnabled(boolean enabled) {
		mClickEnabled = enabled;
	}

	public boolean isClickEnabled() {
		return mClickEnabled;
	}

	/** How near, in pixels, a touch must be to a point to select it. */
	public void setSelectableBuffer(int buffer) {
		mSelectableBuffer = buffer;
	}

	public int getSelectableBuffer() {
		return mSelectableBuffer;
	}

	/** Stored only: this stand-in has no zoom. */
	public void setZoomEnabled(boolean enabled) {
		mZoomEnabled = enabled;
	}

	/** Stored only: this stand-in has no zoom. */
	public void setZoomInLimitX(double limit) {
		mZoomInLimitX = limit;
	}
}
