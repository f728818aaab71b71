/*
 * Stand-in for the AChartEngine library, written for this project: only the members the app calls.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A line chart. The plot area is the view less the renderer's margins and maps the renderer's x
 * and y axis range; each series is drawn as a line in its series renderer's colour and width,
 * with its point marks and, at the series renderer's touched x value, a value label. The place of
 * the last touch down is kept for getCurrentSeriesAndPoint and toRealPoint.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mOldX;
	private float mOldY;

	/**
	 * In this stub the view is built straight from the dataset and renderer, and the constructor
	 * is package-private; in AChartEngine the public constructor takes a chart object, such as the
	 * line chart that ChartFactory makes, and that chart does the drawing.
	 */
	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	/**
	 * This stub only records where the touch went down; AChartEngine also hands touches to its
	 * touch handler for panning and zooming when the renderer enables them, which this stub never
	 * does.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mOldX = event.getX();
			mOldY = event.getY();
		}
		if (!mRenderer.isClickEnabled()) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Returns the point nearest the last touch that lies within the renderer's selectable buffer
	 * (in pixels) and inside the x range, or null if there is none.
	 */
	public SeriesSelection getCurrentSeriesAndPoint() {
		RectF plot = plotRect();
		double limit = mRenderer.getSelectableBuffer();
		double best = Double.MAX_VALUE;
		SeriesSelection selection = null;
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			for (int j = 0; j < series.getItemCount(); j++) {
				double x = series.getX(j);
				if (x < mRenderer.getXAxisMin() || x > mRenderer.getXAxisMax()) {
					continue;
				}
				double d = Math.hypot(screenX(plot, x) - mOldX, screenY(plot, series.getY(j)) - mOldY);
				if (d <= limit && d < best) {
					best = d;
					selection = new SeriesSelection(i, j, x);
				}
			}
		}
		return selection;
	}

	/**
	 * Returns the last touch in chart values: { x, y }. This stand-in has one y scale, so the
	 * scale is not used.
	 */
	public double[] toRealPoint(int scale) {
		RectF plot = plotRect();
		double xMin = mRenderer.getXAxisMin();
		double yMin = mRenderer.getYAxisMin();
		double x = xMin + (mOldX - plot.left) * (mRenderer.getXAxisMax() - xMin) / span(plot.width());
		double y = yMin + (plot.bottom - mOldY) * (mRenderer.getYAxisMax() - yMin) / span(plot.height());
		return new double[] { x, y };
	}

	/** Returns what the view draws, at its size, or null when it has no size yet. */
	public Bitmap toBitmap() {
		if (getWidth() <= 0 || getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		RectF plot = plotRect();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextAlign(Paint.Align.LEFT);
		if (mRenderer.isApplyBackgroundColor()) {
			mPaint.setColor(mRenderer.getBackgroundColor());
			canvas.drawRect(0, 0, w, h, mPaint);
		}
		if (Color.alpha(mRenderer.getMarginsColor()) != 0) {
			mPaint.setColor(mRenderer.getMarginsColor());
			canvas.drawRect(0, 0, w, plot.top, mPaint);
			canvas.drawRect(0, plot.bottom, w, h, mPaint);
			canvas.drawRect(0, plot.top, plot.left, plot.bottom, mPaint);
			canvas.drawRect(plot.right, plot.top, w, plot.bottom, mPaint);
		}
		drawLabelsAndGrid(canvas, plot);
		drawTitles(canvas, plot, w, h);

		mPaint.setColor(mRenderer.getAxesColor());
		mPaint.setStrokeWidth(1);
		float axisY = plot.bottom - mRenderer.getXAxisOffsetFromBottom() * plot.height();
		canvas.drawLine(plot.left, axisY, plot.right, axisY, mPaint);
		canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, mPaint);

		int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		for (int i = 0; i < count; i++) {
			drawSeries(canvas, plot, mDataset.getSeriesAt(i), mRenderer.getSeriesRendererAt(i));
		}
	}

	private void drawLabelsAndGrid(Canvas canvas, RectF plot) {
		boolean grid = Color.alpha(mRenderer.getGridColor()) != 0;
		float textSize = mRenderer.getLabelsTextSize();
		mPaint.setTextSize(textSize);
		mPaint.setStrokeWidth(1);
		double xMin = mRenderer.getXAxisMin();
		double yMin = mRenderer.getYAxisMin();
		int xSteps = Math.max(1, mRenderer.getXLabels());
		for (int k = 0; k <= xSteps; k++) {
			double value = xMin + k * (mRenderer.getXAxisMax() - xMin) / xSteps;
			float px = screenX(plot, value);
			if (grid) {
				mPaint.setColor(mRenderer.getGridColor());
				canvas.drawLine(px, plot.top, px, plot.bottom, mPaint);
			}
			mPaint.setColor(mRenderer.getXLabelsColor());
			mPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(format(value), px, plot.bottom + textSize + 4, mPaint);
		}
		int ySteps = Math.max(1, mRenderer.getYLabels());
		Paint.Align align = mRenderer.getYLabelsAlign();
		float labelX = align == Paint.Align.RIGHT ? plot.left - 4
				: align == Paint.Align.LEFT ? plot.left + 4 : plot.left;
		for (int k = 0; k <= ySteps; k++) {
			double value = yMin + k * (mRenderer.getYAxisMax() - yMin) / ySteps;
			float py = screenY(plot, value);
			if (grid) {
				mPaint.setColor(mRenderer.getGridColor());
				canvas.drawLine(plot.left, py, plot.right, py, mPaint);
			}
			mPaint.setColor(mRenderer.getYLabelsColor());
			mPaint.setTextAlign(align);
			canvas.drawText(format(value), labelX, py + textSize / 3, mPaint);
		}
	}

	private void drawTitles(Canvas canvas, RectF plot, int w, int h) {
		mPaint.setColor(mRenderer.getLabelsColor());
		mPaint.setTextAlign(Paint.Align.CENTER);
		String title = mRenderer.getChartTitle();
		if (title != null && title.length() > 0) {
			mPaint.setTextSize(mRenderer.getChartTitleTextSize());
			canvas.drawText(title, w / 2f, mRenderer.getChartTitleTextSize(), mPaint);
		}
		mPaint.setTextSize(mRenderer.getAxisTitleTextSize());
		String xTitle = mRenderer.getXTitle();
		if (xTitle != null && xTitle.length() > 0) {
			canvas.drawText(xTitle, plot.centerX(), h - 4, mPaint);
		}
		String yTitle = mRenderer.getYTitle();
		if (yTitle != null && yTitle.length() > 0) {
			mPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(yTitle, 4, plot.top - 4, mPaint);
		}
	}

	private void drawSeries(Canvas canvas, RectF plot, XYSeries series, XYSeriesRenderer r) {
		int n = series.getItemCount();
		if (n == 0) {
			return;
		}
		canvas.save();
		canvas.clipRect(plot);
		mPaint.setColor(r.getColor());
		mPaint.setStrokeWidth(r.getLineWidth());
		mPaint.setStyle(Paint.Style.STROKE);
		Path path = new Path();
		for (int j = 0; j < n; j++) {
			float px = screenX(plot, series.getX(j));
			float py = screenY(plot, series.getY(j));
			if (j == 0) {
				path.moveTo(px, py);
			} else {
				path.lineTo(px, py);
			}
		}
		canvas.drawPath(path, mPaint);
		if (r.getPointStyle() == PointStyle.CIRCLE) {
			mPaint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			mPaint.setStrokeWidth(1);
			for (int j = 0; j < n; j++) {
				canvas.drawCircle(screenX(plot, series.getX(j)), screenY(plot, series.getY(j)),
						mRenderer.getPointSize(), mPaint);
			}
		}
		canvas.restore();

		double touched = r.getCurrentTouchXValue();
		if (!r.isDisplayChartValues() || Double.isNaN(touched)) {
			return;
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(r.getChartValuesTextColor());
		mPaint.setTextSize(r.getChartValuesTextSize());
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int j = 0; j < n; j++) {
			double x = series.getX(j);
			if (x == touched && x >= mRenderer.getXAxisMin() && x <= mRenderer.getXAxisMax()) {
				double y = series.getY(j);
				String label = r.isChartValuesWithXValue()
						? "(" + format(x) + ", " + format(y) + ")" : format(y);
				canvas.drawText(label, screenX(plot, x), screenY(plot, y) - r.getChartValuesTextSize() / 2, mPaint);
			}
		}
	}

	private RectF plotRect() {
		int[] m = mRenderer.getMargins();
		return new RectF(m[1], m[0], getWidth() - m[3], getHeight() - m[2]);
	}

	private float screenX(RectF plot, double x) {
		double xMin = mRenderer.getXAxisMin();
		return (float) (plot.left + (x - xMin) * plot.width() / span(mRenderer.getXAxisMax() - xMin));
	}

	private float screenY(RectF plot, double y) {
		double yMin = mRenderer.getYAxisMin();
		return (float) (plot.bottom - (y - yMin) * plot.height() / span(mRenderer.getYAxisMax() - yMin));
	}

	/** A zero span counts as 1, so an empty range or an unlaid view divides safely. */
	private static double span(double d) {
		return d == 0 ? 1 : d;
	}

	/** Whole numbers without a fraction, others as they are. */
	private static String format(double v) {
		if (v == Math.rint(v) && Math.abs(v) < 1e15) {
			return Long.toString((long) v);
		}
		return String.valueOf(v);
	}
}
