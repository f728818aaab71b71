/*
 * Shows one stored meter record as a line chart. onCreate reads the file name, date and record id
 * from the launching intent, builds the views and chart in initView, then loads the record's items
 * from MeterRecordCache in initSource. Items that are 18 bytes long are parsed with LCDSegment
 * into readings, which are packed into xv/yv and copied into the single XYSeries by updateChart.
 * From the title bar the chart can be saved as a JPEG or handed to ScrawlActivity, and the raw
 * items can be exported to Excel. initView must run before initSource, because initSource writes
 * into the text views and the chart that initView creates.
 */
package com.jaltabex.slidingmenu.demo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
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
import com.jaltabex.slidingmenu.demo.crash.CrashApplication;
import com.jaltabex.slidingmenu.demo.crash.ExitAppUtils;
import com.jaltabex.slidingmenu.demo.data.db.MeterRecordCache;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecordItem;
import com.jaltabex.slidingmenu.demo.file.ExcelUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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

public class FileActivitySecond extends Activity implements
		View.OnClickListener {

	private static final boolean D = true;

	private static final String TAG = "FileActivity";

	private TextView mExportExcel;
	private TextView mTvTitle;
	private ImageView mReturnbtn;
	private GraphicalView chart;
	private ImageButton mEditImgBtn;
	private ImageButton mSaveImgBtn;
	private XYMultipleSeriesRenderer renderer;
	private XYSeries series;
	private XYMultipleSeriesDataset mDataset;
	private TextView tv_cout;
	private TextView tv_function;

	private Handler handler;

	private int rxCount = 0;

	/**
	 * Placeholder sizes only: initSource replaces both arrays with ones sized to the record's item
	 * count, and only the first rxCount slots are filled.
	 */
	double[] xv = new double[10000];
	double[] yv = new double[10000];
	private String title = "";

	private String mFileDate;

	private Canvas cachedCanvas;

	private double addX = -1;

	private double addY;

	private String last_stringLcdFunction="";

	private String mFileName; 
	private Context mContext;

	/**
	 * Initial visible range handed to setChartSettings: X from 0 to 10 and Y from -200 to 200.
	 * Readings outside it are plotted but start off-screen.
	 */
	private double xMin=0; 

	private double xMax=10; 

	private double yMin=-200; 

	private double yMax=200; 


	List<byte[]> listData;
	private LCDSegment lcddata;
	/**
	 * Picks the capture path in getSampledDrawCacheBitmap: true redraws the chart into a
	 * 720-pixel-wide bitmap, false uses GraphicalView.toBitmap().
	 */
	private boolean sampledBitmap = false;  

	/**
	 * Stays -1 when the intent carries no RECORD_ID, and that value is still passed to the record
	 * query.
	 */
	private long recordId = -1;

	/**
	 * Holds every item of the record, including frames that are not 18 bytes long, so the Excel
	 * export gets the full data set and not only the plotted points.
	 */
	private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView; calling it afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.file_open_second);  
		ExitAppUtils.getInstance().addActivity(this);
		mContext = this;
		Intent intent = getIntent();
		mFileName =  intent.getStringExtra("FILE_NAME");
		mFileDate =  intent.getStringExtra("FILE_DATE");
		recordId = intent.getLongExtra("RECORD_ID",-1);
		initView();
		initSource();

	}

	private void initView(){
		mTvTitle = (TextView)findViewById(R.id.topTv);
		mTvTitle.setText(mFileDate);
		mExportExcel = (TextView)findViewById(R.id.tv_edit);
		mExportExcel.setText(getString(R.string.file_export));      // 导出文字替换
		mExportExcel.setOnClickListener(this);
		tv_cout = (TextView)findViewById(R.id.tv1);
		tv_function = (TextView)findViewById(R.id.tv2);

		initChart();
		mEditImgBtn = (ImageButton) findViewById(R.id.chartImgBtn);
		mSaveImgBtn = (ImageButton)findViewById(R.id.scrawlImgBtn);
		mReturnbtn= (ImageView)findViewById(R.id.module_a_3_return_btn);
		mReturnbtn.setOnClickListener(this);
		bindImgBtnListeners();

	}

	private void bindImgBtnListeners(){
		mSaveImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null bitmap means there was no chart view or the capture ran out of memory.
				Bitmap bitmap = getSampledDrawCacheBitmap(chart);
				if(null == bitmap || bitmap.isRecycled()){
					return;
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The image is compressed at quality 70 into memory first, and only those bytes
				// are written to disk.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
				String dirPath = CrashApplication.getApplication().getSettingConfig().getDirPath();
				File dir = new File(dirPath);
				if(!dir.exists()){
					// The result of mkdirs is not checked; if the directory still cannot be used,
					// the FileOutputStream constructor throws FileNotFoundException and the
					// failure toast is shown.
					dir.mkdirs();
				}
				// The file name is fixed, so each save overwrites the previous image in the
				// configured directory.
				File f = new File(dir, "scrawl.jpg");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(f);
					fos.write(bos.toByteArray());
					fos.flush();
					Toast.makeText(FileActivitySecond.this, getString(R.string.file_scrawl_success_message, f.getAbsolutePath()), Toast.LENGTH_LONG).show();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(FileActivitySecond.this, getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(FileActivitySecond.this, getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
				}finally{
					if(bos != null){
						try {
							bos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(fos != null){
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}
			}
		});
		mEditImgBtn.setOnClickListener(new View.OnClickListener() {
			// getAllocationByteCount, used in the log line, needs API level 19 (KitKat).
			@TargetApi(Build.VERSION_CODES.KITKAT) @Override
			public void onClick(View view) {
				Bitmap bitmap = getSampledDrawCacheBitmap(chart);
				if(bitmap == null){
					return;
				}
				Log.d(TAG, "get bitmap from draw cache and size: "+ bitmap.getAllocationByteCount()/1024+" kB.");
				// The bitmap is passed through a static field of ScrawlActivity. The intent
				// carries only mFileName, under the FILE_DATE key.
				ScrawlActivity.sTargetBitmap = bitmap;
				startActivity(new Intent(FileActivitySecond.this,ScrawlActivity.class).putExtra("FILE_DATE", mFileName));
			}
		});
	}

	/**
	 * Requires a laid-out view, because a width of 0 makes the integer division throw
	 * ArithmeticException. The scaled height keeps the aspect ratio; for example, a 1080x810 view
	 * gives 720*810/1080 = 540. Returns null when gv is null or when allocation runs out of
	 * memory.
	 */
	private Bitmap getSampledDrawCacheBitmap(GraphicalView gv){
		if(gv == null){
			return null;
		}
		int origW = gv.getWidth();
		int origH = gv.getHeight();
		int targetW = 720;
		int targetH = targetW * origH / origW;
		Bitmap bitmap = null;
		try {
			if(sampledBitmap){
				bitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
				if(cachedCanvas == null){
					cachedCanvas = new Canvas();
				}
				cachedCanvas.setBitmap(bitmap);
				gv.draw(cachedCanvas);
				// Detaches the bitmap so the canvas, which is reused across calls, does not keep
				// drawing into or holding the bitmap that was returned.
				cachedCanvas.setBitmap(null);
			}else{
				bitmap = gv.toBitmap();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Creates the one series, the dataset and the renderer that updateChart and the tap listener
	 * later share, then adds the chart to the layout.
	 */
	private void initChart() {
		LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout1);
		series = new XYSeries(title);
		mDataset = new XYMultipleSeriesDataset();
		
		mDataset.addSeries(series);
		renderer = buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);
		renderer.setBackgroundColor(Color.parseColor("#303030"));
		renderer.setApplyBackgroundColor(true);
		// Alpha 0 makes the margin area transparent.
		renderer.setMarginsColor(Color.argb(0x00, 0xF3, 0xF3, 0xF3));
		renderer.setChartTitleTextSize(30);
		renderer.setAxisTitleTextSize(25);
		renderer.setLegendTextSize(60);

		// achartengine reads margins in the order top, left, bottom, right.
		int[] margins=new int[4];
		margins[0]=50;
		margins[1]=50;
		margins[2]=50;
		margins[3]=30;
		renderer.setMargins(margins);
		renderer.setXLabelsColor(Color.WHITE);
		renderer.setYLabelsColor(0, Color.WHITE);
		renderer.setLabelsTextSize(20);

		setChartSettings(renderer, "X", "Y", xMin, xMax,
				yMin, yMax, Color.WHITE, Color.WHITE);
		renderer.setXAxisOffsetFromBottom(0.5f);

		chart = ChartFactory.getLineChartView(this, mDataset, renderer);
		renderer.setClickEnabled(true);
		renderer.setSelectableBuffer(30);

		chart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap within the 30-pixel selectable buffer of a point returns that point's
				// series; otherwise the result is null.
				SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
				if (seriesSelection == null) {
					// Converts the last touch to data coordinates on scale 0. The x value is
					// rounded, so 3.6 becomes 4, and the result is applied to every series
					// renderer.
					double[] xy = chart.toRealPoint(0);
					Log.d(TAG, "no selection found! real point: " + xy[0] + ", "+ xy[1]);
					int count = renderer.getSeriesRendererCount();
					int xInLeft = (int) Math.round(xy[0]);
					for(int x = 0; x < count; x++){
						XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(x);
						seriesRenderer.setCurrentTouchXValue(xInLeft);
					}

				} else {
					Log.d(TAG, "selection series index: "+ seriesSelection.getSeriesIndex());
					Log.d(TAG, "selection point index: "+ seriesSelection.getPointIndex());
					Log.e(TAG, "XXXX: "+ seriesSelection.getXValue());
					// now update the value display of the series renderer
					int count = renderer.getSeriesRendererCount();
					int currentIndex = seriesSelection.getSeriesIndex();
					// Guards against a series index that has no matching renderer.
					if(currentIndex >=0 && currentIndex < count){
						XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(currentIndex);
						seriesRenderer.setCurrentTouchXValue((seriesSelection.getXValue()));
					}
				}
			}
		});

		layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

	}


	/**
	 * Loads all items for recordId, fills xv/yv from the parsable frames, redraws the chart and
	 * shows the reading count and the last function.
	 */
	private void initSource() {

		ArrayList<MeterRecordItem> meterRecordItems = MeterRecordCache.newInstance(this).queryAllRecordItemsByRecordId(recordId);
		recordItemsList.addAll(meterRecordItems);

		listData = new ArrayList<byte[]>();
		for (MeterRecordItem meterRecordItem: meterRecordItems) {
			listData.add(meterRecordItem.data);
		}

		// Sized to all items, even though only 18-byte frames take a slot.
		xv = new double[listData.size()];
		yv = new double[listData.size()];
		lcddata=new LCDSegment();

        String lcdFunction = "";
		for(int i=0;i<listData.size();i++){

			// Only 18-byte frames are plotted. For example, items of lengths 18, 5 and 18 give
			// rxCount 2 and xv {0, 2}, which leaves a gap at x = 1.
			if(listData.get(i).length==18){
			  lcddata.parseLCDData(listData.get(i));
			  rxCount++;
			  // x is the item's position in the full list; the slot is its position among parsed
			  // frames, so the first rxCount slots hold every parsed reading.
			  xv[rxCount - 1] = i;
			  yv[rxCount - 1] = lcddata.interLcdNumber;
			  Log.e("hacktao","rxCount:"+rxCount+"number:"+lcddata.interLcdNumber);
				// Ends up holding the function of the last parsed frame, or empty if no frame
				// parsed.
				lcdFunction = lcddata.stringLcdFunction;
			}

		}

		updateChart();

		// The count shows parsed frames only, not the total number of items.
		tv_cout.setText(getString(R.string.file_number)+rxCount);
		tv_function.setText(getString(R.string.file_mode)+ lcdFunction);


	}

	/**
	 * Builds a renderer with one series renderer: the given colour, point style and fill, and a
	 * line width of 3.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();		
		XYSeriesRenderer r = new XYSeriesRenderer();//线条颜色
		r.setColor(color);
		r.setPointStyle(style);
		r.setFillPoints(fill);
		r.setLineWidth(3);
		renderer.addSeriesRenderer(r);
		return renderer;
	}

	/**
	 * Axes and labels are set to white directly, and the axis titles are cleared after being set.
	 * Both axes get 10 labels, the legend is hidden and zoom is enabled.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle,	double xMin, double xMax, double yMin, double yMax, int axesColor,	int labelsColor) {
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
		renderer.setXTitle("");
		renderer.setYTitle("");
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setPointSize(1f);
		renderer.setShowLegend(false);
		
		renderer.setZoomEnabled(true);
		renderer.setZoomInLimitX(10); 
	}

	/**
	 * Rebuilds the series from the first rxCount entries of xv/yv, re-attaches it to the dataset,
	 * and turns on value labels that include the x value. invalidate makes the view redraw with
	 * the new data.
	 */
	private void updateChart() {
		mDataset.removeSeries(series);

		int length = series.getItemCount();

		series.clear();
		length=rxCount;
		for (int ii=0; ii<length; ii++) {
			series.add(xv[ii], yv[ii]);
		}

		mDataset.addSeries(series);
		int count = renderer.getSeriesRendererCount();
		for(int x = 0; x < count; x++){
			XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(x);
		    seriesRenderer.setDisplayChartValues(true);
		seriesRenderer.setChartValuesTextSize(30.0f);
		seriesRenderer.setChartValuesTextColor(Color.WHITE);
		seriesRenderer.setChartValuesWithXValue(true);
	    }
		chart.invalidate();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.module_a_3_return_btn:
			finish();
			break;

		case R.id.tip_search:        
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;

		// The export runs synchronously on the click. Any exception is caught and turned into the
		// failure toast.
		case R.id.tv_edit:
			try {
				ExcelUtil.writeExcel(this, recordItemsList, mFileDate);
				Toast.makeText(this,getString(R.string.file_export_success),Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
				 Toast.makeText(this,getString(R.string.file_export_failure),Toast.LENGTH_LONG).show();
			}
			break;
		}
	}	
}
