/*
 * Loads the stored items of one meter record, chosen by the RECORD_ID intent extra, and shows them
 * as a table, a point count and a function text, with an Excel export. initView must run before
 * initSource, because initChart builds the chart view that updateChart later fills and
 * invalidates. initSource parses each 18-byte item with LCDSegment into an x/y pair in xv and yv,
 * and rxCount tracks how many pairs are filled. The final performClick on the table button swaps
 * the chart out of linearLayout1 for a MeterTableView. The chart button instead opens
 * FileActivitySecond with the same three extras.
 */
package com.jaltabex.slidingmenu.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltabex.slidingmenu.bluetooth.le.LCDSegment;
import com.jaltabex.slidingmenu.demo.crash.ExitAppUtils;
import com.jaltabex.slidingmenu.demo.data.db.MeterRecordCache;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecordItem;
import com.jaltabex.slidingmenu.demo.file.ExcelUtil;
import com.jaltabex.slidingmenu.demo.view.MeterTableView;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class FileActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "FileActivity";
	private static final boolean D = true;

	private GraphicalView chart;

	private Context mContext;

	private LCDSegment lcddata;
	List<byte[]> listData;
	/**
	 * Counts the items whose data is 18 bytes long; it is also the number of filled slots at the
	 * start of xv and yv.
	 */
	private int rxCount = 0;

	/**
	 * initSource replaces both arrays with ones sized to the item count, so this initial size
	 * never limits the data.
	 */
	double[] xv = new double[10000];
	double[] yv = new double[10000];

	private Handler handler;

	private String title = "";
	private double addX = -1, addY;
	private TextView tv_function;
	private TextView tv_cout;

	private String last_stringLcdFunction = "";
	// 视觉预览窗口的X和Y坐标范围
	private double yMin = -200, yMax = 200;

	private XYSeries series;
	private XYMultipleSeriesDataset mDataset;
	private XYMultipleSeriesRenderer renderer;

	private ImageButton mTableImgBtn, mChartImgBtn;
	private TextView mTvTitle, mExportExcel;
	private ImageView mReturnbtn;
	private String mFileName, mFileDate;
	/**
	 * While this is false, getSampledDrawCacheBitmap takes the view.toBitmap branch.
	 */
	private boolean sampledBitmap = false;
	private Canvas cachedCanvas;
	/**
	 * Stays -1 when the intent carries no RECORD_ID extra.
	 */
	private long recordId = -1;
	/**
	 * Holds every item of the record, including those skipped by the chart parsing; the table and
	 * the Excel export both read it.
	 */
	private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_open);
		ExitAppUtils.getInstance().addActivity(this);
		mContext = this;

		Intent intent = getIntent();
		mFileName = intent.getStringExtra("FILE_NAME");
		mFileDate = intent.getStringExtra("FILE_DATE");
		recordId = intent.getLongExtra("RECORD_ID", -1);

		initView();
		initSource();

		// The table is the initial view; the click handler removes the chart that initView added
		// to the same layout.
		mTableImgBtn.performClick();
	}

	private void initView() {
		mTvTitle = (TextView) findViewById(R.id.topTv);
		mTvTitle.setText(mFileDate);
		mExportExcel = (TextView) findViewById(R.id.tv_edit);
		mExportExcel.setText(getString(R.string.file_export));
		mExportExcel.setOnClickListener(this);
		tv_cout = (TextView) findViewById(R.id.tv1);
		tv_function = (TextView) findViewById(R.id.tv2);
		initChart();
		mTableImgBtn = (ImageButton) findViewById(R.id.tableImgBtn);
		mChartImgBtn = (ImageButton) findViewById(R.id.chartImgBtn);
		mTableImgBtn.setImageResource(R.drawable.main_activity_record_bak);
		mChartImgBtn
				.setImageResource(R.drawable.main_activity_record_toggle);
		mReturnbtn = (ImageView) findViewById(R.id.module_a_3_return_btn);
		mReturnbtn.setOnClickListener(this);
		bindImgBtnListeners();
	}

	private void bindImgBtnListeners() {
		mTableImgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mChartImgBtn
						.setImageResource(R.drawable.main_activity_record_bak);
				mTableImgBtn
						.setImageResource(R.drawable.main_activity_record_toggle);
				// Making the shown mode unclickable stops a second click from rebuilding the
				// table.
				mTableImgBtn.setClickable(false);
				mChartImgBtn.setClickable(true);
				LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout1);
				// Clears the chart or an earlier table so that only one child fills the layout.
				layout.removeAllViews();
				MeterTableView table = new MeterTableView(mContext);
				table.addRecords(recordItemsList);
				layout.addView(table, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
			}
		});
		mChartImgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens another activity rather than swapping views here; the extras let it load
				// the same record.
				Intent intent = new Intent(mContext, FileActivitySecond.class);
				intent.putExtra("FILE_NAME",mFileName);
				intent.putExtra("FILE_DATE",mFileDate);
				intent.putExtra("RECORD_ID",recordId);
				startActivity(intent);
			}
		});
	}

	/**
	 * Gets the drawn view CacheBitmap.<br>
	 * <b>NOTE</b>: may be OOM; if out of memory, null is returned.
	 * 
	 * @param view
	 *            instance of GraphicalView
	 * @return the bitmap, or null
	 */
	private Bitmap getSampledDrawCacheBitmap(GraphicalView view) {
		if (view == null) {
			return null;
		}
		final int sampledBitmapWidth = 720;
		// Keeps the view's aspect ratio at a fixed width of 720; a 1080x600 view gives
		// 720*600/1080 = 400. The multiplication runs before the integer division.
		int sampledBitmapHeight = sampledBitmapWidth * view.getHeight()
				/ view.getWidth();
		Bitmap bitmap = null;
		try {
			if (sampledBitmap) {
				bitmap = Bitmap.createBitmap(sampledBitmapWidth,
						sampledBitmapHeight, Bitmap.Config.ARGB_8888);
				if (cachedCanvas == null) {
					cachedCanvas = new Canvas();
				}
				cachedCanvas.setBitmap(bitmap);
				view.draw(cachedCanvas);
				// Detaching the bitmap stops the reused canvas from keeping the last bitmap
				// referenced between calls.
				cachedCanvas.setBitmap(null);
			} else {
				bitmap = view.toBitmap();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private void initChart() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout1);
		series = new XYSeries(title);
		mDataset = new XYMultipleSeriesDataset();
		mDataset.addSeries(series);
		int color = Color.GREEN;
		PointStyle style = PointStyle.CIRCLE;
		renderer = buildRenderer(color, style, true);
		renderer.setBackgroundColor(Color.parseColor("#303030"));
		renderer.setApplyBackgroundColor(true);
		// An alpha of 0 makes the margin area around the plot transparent.
		renderer.setMarginsColor(Color.argb(0, 0xF3, 0xF3, 0xF3));

		renderer.setChartTitleTextSize(30);
		renderer.setAxisTitleTextSize(25);
		renderer.setLegendTextSize(60);
		renderer.setMargins(new int[] { 50, 50, 50, 30 });

		renderer.setXLabelsColor(Color.WHITE);
		renderer.setYLabelsColor(0, Color.WHITE);
		renderer.setLabelsTextSize(20);
		// Starts with X from 0 to 10 and Y from yMin to yMax, i.e. -200 to 200.
		setChartSettings(renderer, "X", "Y", 0, 10, yMin, yMax, Color.WHITE,
				Color.WHITE);

		renderer.setXAxisOffsetFromBottom(0.5f);
		// The chart reads series through mDataset, so later changes to series appear after
		// chart.invalidate().
		chart = ChartFactory.getLineChartView(this, mDataset, renderer);

		renderer.setClickEnabled(true);
		// A tap within 30 pixels of a point counts as selecting it.
		renderer.setSelectableBuffer(30);
		chart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SeriesSelection seriesSelection = chart
						.getCurrentSeriesAndPoint();
				if (seriesSelection == null) {
					Log.d(TAG, "no selection found!");
				} else {
					Log.d(TAG,
							"selection series index: "
									+ seriesSelection.getSeriesIndex());
					Log.d(TAG,
							"selection point index: "
									+ seriesSelection.getPointIndex());
					Log.e(TAG, "XXXX: " + seriesSelection.getXValue());
					int size = renderer.getSeriesRendererCount();
					int i = seriesSelection.getSeriesIndex();
					// buildRenderer adds a single series renderer, so only index 0 passes this
					// check.
					if (i >= 0 && i < size) {
						XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer
								.getSeriesRendererAt(i);
						// Marks the tapped X value on that series renderer.
						seriesRenderer.setCurrentTouchXValue(seriesSelection
								.getXValue());
					}
				}
			}
		});
		layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
	}

	private void initSource() {

		MeterRecordCache cache = MeterRecordCache.newInstance(FileActivity.this);

		ArrayList<MeterRecordItem> itemList = cache
				.queryAllRecordItemsByRecordId(this.recordId);
		recordItemsList.addAll(itemList);
		listData = new ArrayList<byte[]>();
		for (MeterRecordItem mr : itemList) {
			listData.add(mr.data);
		}

		// rxCount can reach at most listData.size(), so writes at rxCount - 1 always stay inside
		// these arrays.
		xv = new double[listData.size()];
		yv = new double[listData.size()];
		lcddata = new LCDSegment();
		String stringLcdFunction = "";
		for (int i = 0; i < listData.size(); i++) {
			// Only 18-byte payloads are parsed. For lengths [18, 5, 18], rxCount ends at 2, xv
			// starts {0, 2} and the last slot stays 0.0.
			if (listData.get(i).length == 18) {
				lcddata.parseLCDData(listData.get(i));
				rxCount++;
				// Parsed points fill xv and yv from slot 0, so the first rxCount slots hold them all;
				// x stays the item's position in the full list.
				xv[rxCount - 1] = i;
				yv[rxCount - 1] = lcddata.interLcdNumber;
				Log.e("hacktao", "rxCount:" + rxCount + "number:"
						+ lcddata.interLcdNumber);
				// After the loop this holds the function of the last parsed item, or "" if no item
				// was 18 bytes.
				stringLcdFunction = lcddata.stringLcdFunction;
			}
		}
		updateChart();
		// The count shown is the number of parsed items, not the total number of items.
		tv_cout.setText(getString(R.string.file_number) + rxCount);
		tv_function.setText(getString(R.string.file_mode) + stringLcdFunction);
	}

	/**
	 * Returns a renderer with a single series style, whose color, point style and fill come from
	 * the arguments and whose line width is fixed at 3.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(color);
		r.setPointStyle(style);
		r.setFillPoints(fill);
		r.setLineWidth(3);
		renderer.addSeriesRenderer(r);
		return renderer;
	}

	protected void setChartSettings(XYMultipleSeriesRenderer renderer,
			String xTitle, String yTitle, double xMin, double xMax,
			double yMin, double yMax, int axesColor, int labelsColor) {
		// Uses the title field rather than a parameter; it is "", so the chart has no title.
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);

		renderer.setAxesColor(Color.parseColor("#FFFFFF"));
		renderer.setLabelsColor(Color.parseColor("#FFFFFF"));
		renderer.setXLabels(10);
		renderer.setYLabels(10);
		// The axis titles end up empty whatever xTitle and yTitle were passed.
		renderer.setXTitle("");
		renderer.setYTitle("");

		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setPointSize(1f); // 设置点的大小(图上显示的点的大小和图例中点的大小)
		renderer.setShowLegend(false);

		renderer.setZoomEnabled(true);
		// Caps zooming in on the X axis at a factor of 10.
		renderer.setZoomInLimitX(10); // X轴可放大10倍
	}

	private void updateChart() {

		// 移除旧的point数据集，并读取最后新的point数据
		mDataset.removeSeries(series);
		series.getItemCount();
		// Clearing first means that repeated calls rebuild the points instead of appending
		// duplicates.
		series.clear();
		for (int i = 0; i < rxCount; i++) {
			series.add(xv[i], yv[i]);
		}
		// 在数据集中添加新的点集
		mDataset.addSeries(series);
		// Every series renderer gets value labels that include the X value, in white at size 30.
		int count = renderer.getSeriesRendererCount();
		for (int i = 0; i < count; i++) {
			XYSeriesRenderer seriesRenderer = ((XYSeriesRenderer) renderer
					.getSeriesRendererAt(i));

			// 控制曲线的点是否显示点的值
			seriesRenderer.setDisplayChartValues(true);
			seriesRenderer.setChartValuesTextSize(30);
			seriesRenderer.setChartValuesTextColor(Color.WHITE);
			seriesRenderer.setChartValuesWithXValue(true);

		}
		// 视图更新，没有这一步，曲线不会呈现动态
		// 如果在非UI主线程中，需要调用postInvalidate()，具体参考api
		chart.invalidate();
	}

	@Override
	public void onClick(View v) {
		// Returns to the caller on the back image, opens MainActivity and closes on tip_search,
		// and exports on tv_edit; other ids do nothing.
		int id = v.getId();
		switch (id) {
		case R.id.module_a_3_return_btn:
			finish();
			break;
		case R.id.tip_search:
			Intent intent = new Intent(FileActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.tv_edit:// 导出Excel
			try {
				// Writes all record items, named by mFileDate; any exception shows the failure
				// toast instead of the success one.
				ExcelUtil.writeExcel(FileActivity.this, recordItemsList,
						mFileDate);
				Toast.makeText(this, getString(R.string.file_export_success),
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.file_export_failure),
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
}
