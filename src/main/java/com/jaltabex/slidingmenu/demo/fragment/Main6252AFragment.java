/*
 * Shows live readings from a meter that sends 32-byte frames over Bluetooth LE, and lets the user
 * pause, record and chart them. Each frame enters through onCharacteristicChanged and is decoded
 * into the shared LCDSegment6252a object. The decoded frame then drives the number fields, the
 * indicator labels, the unit text, the rotating switch arrow and the pressed-button images. A
 * Handler performs the arrow animation, chart redraw and button reset that other methods request
 * by message. While recording, frames go into a trace list that is written to the database and an
 * Excel file when recording stops; while analysing, readings are appended to a line chart and a
 * table, and both are reset when the unit changes.
 */
package com.jaltabex.slidingmenu.demo.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltabex.slidingmenu.bluetooth.le.CHexConver;
import com.jaltabex.slidingmenu.bluetooth.le.LCDSegment6252a;
import com.jaltabex.slidingmenu.demo.FileManageActivity;
import com.jaltabex.slidingmenu.demo.R;
import com.jaltabex.slidingmenu.demo.crash.CrashApplication;
import com.jaltabex.slidingmenu.demo.crash.SettingConfig;
import com.jaltabex.slidingmenu.demo.data.DataCenterUtil;
import com.jaltabex.slidingmenu.demo.data.FontManager;
import com.jaltabex.slidingmenu.demo.data.db.MeterRecordCache;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecord;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecordItem;
import com.jaltabex.slidingmenu.demo.file.ExcelUtil;
import com.jaltabex.slidingmenu.demo.view.MeterTableView;
import com.jaltabex.slidingmenu.utils.Lg;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import pl.droidsonroids.gif.GifImageButton;

/**
 * Acts as the click listener for the stop, record and analysis buttons, and all three are handled
 * in onClick.
 */
public class Main6252AFragment extends Fragment implements View.OnClickListener{
	
	private static final String TAG = "Main6252AFragment";

	private View rootView;
	
	private ImageView iv_switch;
	
	
	/**
	 * Holds the decoded state of the latest frame and is read by every display method. updateState
	 * replaces it with a fresh instance while disconnected, and parseLCDData overwrites it in
	 * place for each new frame.
	 */
	private LCDSegment6252a lCDSegment6252a;  //仪表屏幕信息
	private TextView MeterFunction; //
	private TextToSpeech mSpeech=null;//发音
	/**
	 * Time of the last frame accepted by isGetData. It starts at construction, so frames in the
	 * first sampling interval only refresh indicators.
	 */
	private long mCurrentMilliSeconds = System.currentTimeMillis();
	/**
	 * Time of the last spoken readout. isMakeSound lets a new readout through only 4000 ms after
	 * it.
	 */
	private long mSoundMilliSeconds = System.currentTimeMillis();
	private Dialog alertDialog = null;

	/**
	 * Selects what showDialog does: 1 and 2 each show a GIF help dialog, and 3 only closes any
	 * open dialog.
	 */
	private int currentSwitch = 0;
	
	private TextView mTvH;
	private TextView mTvMax;
	private TextView mTvMin;
	private TextView mTvVel;
	private TextView mTvFlow;
	private TextView mTvArea;
	
	private ImageView mIvLowBattery;
	
	
	private TextView tv_dp;    // 露点
	private TextView tv_wb;    // 湿球
	private TextView tv_c;	   //摄氏度
	private TextView tv_f;     //华氏度
	private TextView tv_rh;
	private TextView tv_template;
	private TextView tv_rh_num;
	private ImageView mFunc;  //功能键
	private ImageView mUnit;  //单位键
	private ImageView mHold;  //保存键
	private ImageView mMaxMin;  //最大最小值键
	private ImageView mSun;  //灯

	private TextView tv_unit;  //单位
	
	private TextView tv_m_s;  //m/s
	private TextView tv_km_h;  //km/h
	private TextView tv_mil_h;  //mil/h
	private TextView tv_knots;  //knots
	
	private TextView tv_ft_s;  //ft/s
	private TextView tv_ft_m;  //ft/m
	private TextView tv_cms;  //cms
	private TextView tv_cfm;  //cfm
	private TextView tv_cmm;  //cmm
	
	private LinearLayout mLinearLayoutMain;  //主页背景
	private ImageView mIvArrows;  //指针
	
	private int rxCount=0;
	/**
	 * Count of recorded frames shown in meterRecordCount. It counts only frames added to
	 * recordList, so "0.L" readings are excluded.
	 */
	private int recordNum; //记录次数
	
	private TextView tvStateHint;
	//切换按钮相关标记
	Boolean	isFuncStop=false;     	//停止
	Boolean	isFuncRecord=false;  	//记录
	Boolean	isFuncAnalysis=false;  	//分析
	
	private Boolean mBLEState=false; //蓝牙连接状态
	/**
	 * Raw frames captured while recording. Its size only decides whether stopping tries to save;
	 * the saved rows come from traceRecordItemsList.
	 */
	private List<byte[]> recordList = new ArrayList<>(); //记录list
	
	//画图用的
	private XYMultipleSeriesDataset m_dataset;
	private XYMultipleSeriesRenderer renderer;
    private XYSeries series;
    private GraphicalView chart;
    /**
     * Scratch buffers for updateChart, which copies at most 9999 points into them while rebuilding
     * the series.
     */
    double[] xv = new double[10000];
    double[] yv = new double[10000];
    private String title = "";
    private double addX = -1;
    /**
     * Latest reading to plot. Each updateChart call appends it once, at the next x position.
     */
    private double addY;
    /**
     * Unit text of the previous frame handled by the display runnable. A mismatch with tvUnitHint
     * in analysis mode resets the chart and table.
     */
    private String last_stringLcdFunction = "";
    /**
     * Default axis window. updateCharSettings widens the y range for large readings, and
     * updateChart slides the x range.
     */
    private double xMin = 0.0, xMax = 10, yMin = -200, yMax = 200;
    /**
     * True between a touch-down and a touch-up on the chart. updateChart returns early while it is
     * set, so readings that arrive during a touch are not plotted.
     */
    private boolean chartBeingTouched = false;
    
    /**
     * Device language code captured in initSound. Speech happens only when it equals "en".
     */
    private String curLocale;
    
    // 保存进度记录相关
    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();//用于分析画图的
    private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<MeterRecordItem>(); // 用于存储跟踪记录
    
    private TextView meterNumber;  //仪表数字
	private TextView meterRecordCount;
    
    private ImageButton ibStop;  
    private ImageButton ibRecord;  
    private ImageButton ibAnalysis;
    
    private FrameLayout mFrameLayoutChart;  //analysis多余的一层

    private MeterTableView table;
    
    /**
     * Time of the previous table row. Only addRecordItem writes it, but both item builders read it
     * to fill timeDiff.
     */
    private long lastReceivedTime = 0;
    
    
    private static final String DEVICE_ID = "ms6252A";
    
    private MediaPlayer mp;
    
    private static final int MESSAGE_UPDATE_CHART = 1;
    private static final int MESSAGE_UPDATE_ARROW = 2;
    private static final int MESSAGE_RECOVER_BUTTON = 3;
    /**
     * Slack, in x units, added to both ends of the sliding chart window.
     */
    private static final float REVERSE_POINTS_COUNT = 2f;
    /**
     * Chooses between table and chart inside the analysis area; true shows the table.
     */
    private boolean showTable = true;
    /**
     * Arrow angle in degrees, -90 at rest for switch code 0. updateSwitch writes it, and the
     * Handler reads it when the message runs.
     */
    private float degree = -90f;
    
    
    /**
     * Bound to the looper of the thread that builds the fragment. updateSwitch and updateButton
     * post here instead of changing those views directly.
     */
    private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE_CHART:
				updateChart();
				break;

			case MESSAGE_UPDATE_ARROW:
				// Start and end angles are both degree, so the arrow jumps to the new angle and
				// stays there through fillAfter. The pivot is the horizontal centre, 90% down the
				// image. degree is read when the message is handled, so several queued messages
				// all use the latest angle.
				RotateAnimation rotateAnimation = new RotateAnimation(degree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.9f);
				rotateAnimation.setDuration(1000);
				rotateAnimation.setFillAfter(true);
				mIvArrows.startAnimation(rotateAnimation);
				break;

			case MESSAGE_RECOVER_BUTTON:
				updateButtonToStart();
				break;
			}
		}
    	
    };
    
    public Main6252AFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context activity = getActivity();
		// initView has already run with the default true by now; onResume applies the stored
		// setting to the views.
		showTable = new SettingConfig(activity).isTableDisplayMode();
		
		// In landscape the chart is fed from the start, without the analysis button being pressed.
		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			isFuncAnalysis = true;
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_ms6252a, null);
		
		// initView must run before initSource, because updateState writes to the views that
		// initView finds.
		initView();
		initLoaction();
        initSource();
        initSound();
		return rootView;
	}


	
	
	private void initSource() {
		        
		 if(mp!=null){
			 mp.release();
		 }
		 // Any earlier player is released first, so recreating the view keeps only one player.
		 mp = MediaPlayer.create(getActivity(), R.raw.ding);
         
		 updateState();
         
    }
	
	private void updateState() {
		 // Only the disconnected state resets the display. onStateChanged(true) leaves the screen
		 // unchanged until frames arrive.
		 if(mBLEState == false){
			 
			
        	// initSource calls this with the initial false state, so a decoder exists before the
        	// first frame is parsed. The disconnected screen shows the decoder's strings as they
        	// stand before any parse.
        	lCDSegment6252a = new LCDSegment6252a("ms6252a");

     		meterNumber.setText(lCDSegment6252a.stringLcdNumber0);
     		tv_template.setText(lCDSegment6252a.stringLcdNumber1);
     		tv_rh_num.setText(lCDSegment6252a.stringLcdNumber2);
			tv_rh.setVisibility(View.INVISIBLE);
			iv_switch.setVisibility(View.INVISIBLE);
     		tvStateHint.setText("OFF");
     		
     		updateSwitch(0, "");
     		// updateLedFlag must run before tvUnitHint is read, because mainDataSet inside it is
     		// what sets tvUnitHint.
     		updateLedFlag(lCDSegment6252a);	
	
     		tv_unit.setText(tvUnitHint);
	 }
        
	}

	/**
	 * 初始化状态
	 */
	private void initDisconnectState()
	{
   		meterNumber.setText("");
   		tvStateHint.setText("OFF");
		 tv_unit.setText("");
		updateSwitch(0, "");
 		updateLedFlag(lCDSegment6252a);
 
	}

	// 初始化视图
	private void initView() {
		tv_dp = (TextView) rootView.findViewById(R.id.tv_dp);
		tv_wb = (TextView)  rootView.findViewById(R.id.tv_wb);
		tv_c = (TextView)  rootView.findViewById(R.id.tv_c);
		tv_f = (TextView)  rootView.findViewById(R.id.tv_f);
		tv_rh = (TextView)  rootView.findViewById(R.id.tv_rh);
		tv_template = (TextView)  rootView.findViewById(R.id.tv_template);
		tv_rh_num = (TextView)  rootView.findViewById(R.id.tv_rh_num);
		iv_switch = (ImageView)  rootView.findViewById(R.id.iv_switch);
		
		
		mTvH = (TextView)rootView.findViewById(R.id.tv_h);
		mTvMax = (TextView)rootView.findViewById(R.id.tv_max);
		mTvMin = (TextView)rootView.findViewById(R.id.tv_min);		
		mTvVel = (TextView)rootView.findViewById(R.id.tv_vel);
		mTvFlow = (TextView)rootView.findViewById(R.id.tv_flow);
		mTvArea = (TextView)rootView.findViewById(R.id.tv_area);
		
		
		mIvLowBattery = (ImageView)rootView.findViewById(R.id.iv_low_battery);
		
		meterNumber = (TextView)rootView.findViewById(R.id.textNumber1);
		Typeface typeface = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf");
		meterNumber.setTypeface(typeface);
		
		tv_unit = (TextView)rootView.findViewById(R.id.tv_unit);
		tv_cmm = (TextView)rootView.findViewById(R.id.tv_cmm);
		tv_cfm = (TextView)rootView.findViewById(R.id.tv_cfm);
		tv_cms = (TextView)rootView.findViewById(R.id.tv_cms);
		tv_ft_m = (TextView)rootView.findViewById(R.id.tv_ft_m);
		tv_ft_s = (TextView)rootView.findViewById(R.id.tv_ft_s);
		tv_knots = (TextView)rootView.findViewById(R.id.tv_knots);
		tv_mil_h = (TextView)rootView.findViewById(R.id.tv_mil_h);
		tv_km_h = (TextView)rootView.findViewById(R.id.tv_km_h);
		tv_m_s = (TextView)rootView.findViewById(R.id.tv_m_s);
		
		mFunc = (ImageView)rootView.findViewById(R.id.iv_6252a_func);
		mUnit = (ImageView)rootView.findViewById(R.id.iv_6252a_unit);
		mHold = (ImageView)rootView.findViewById(R.id.iv_6252a_hold);
		mMaxMin = (ImageView)rootView.findViewById(R.id.iv_6252a_max_min);
		mSun = (ImageView)rootView.findViewById(R.id.iv_6252d_sun);
		 mLinearLayoutMain= (LinearLayout)rootView.findViewById(R.id.framelayout_main);
		  mIvArrows= (ImageView)rootView.findViewById(R.id.iv_arrows);
		  tvStateHint = (TextView)rootView.findViewById(R.id.tv_state_hint);
		  
		    mFrameLayoutChart =  (FrameLayout)rootView.findViewById(R.id.framelayout_chart);
		    
		    ibStop = (ImageButton)rootView.findViewById(R.id.main_fragment_stop);
		    ibRecord = (ImageButton)rootView.findViewById(R.id.main_fragment_record);
		    meterRecordCount = (TextView)rootView.findViewById(R.id.textRxCount1);
		    
		    ibAnalysis = (ImageButton)rootView.findViewById(R.id.main_fragment_analysis);
		    
		    ibStop.setOnClickListener(this);
		    ibRecord.setOnClickListener(this);
		    ibAnalysis.setOnClickListener(this);
		    
		    //画图
			LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.ll_chart);
			series = new XYSeries(title);
			m_dataset = new XYMultipleSeriesDataset();
			m_dataset.addSeries(series);

			renderer = buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);
			renderer.setBackgroundColor(Color.parseColor("#303030"));
			renderer.setApplyBackgroundColor(true);
			renderer.setMarginsColor(Color.argb(0, 243, 243, 243));
			renderer.setChartTitleTextSize(30);
			renderer.setAxisTitleTextSize(25);
			renderer.setLegendTextSize(60);

			renderer.setMargins(new int[] { 50, 50, 50, 30 });
			renderer.setXLabelsColor(Color.WHITE);
			renderer.setYLabelsColor(0, Color.WHITE);
			renderer.setLabelsTextSize(20);

			setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax,
					Color.WHITE, Color.WHITE);
			renderer.setXAxisOffsetFromBottom(0.5f);
			chart = ChartFactory.getLineChartView(getActivity(), m_dataset,
					renderer);
			chart.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						chartBeingTouched = true;
					} else if (action == MotionEvent.ACTION_UP
							|| action == MotionEvent.ACTION_CANCEL) {
						chartBeingTouched = false;
					}
					return false;
				}
			});
			renderer.setClickEnabled(true);
			renderer.setSelectableBuffer(30);
			
			chart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SeriesSelection seriesSelection = chart
							.getCurrentSeriesAndPoint();
					if (seriesSelection == null) {
						double[] xy = chart.toRealPoint(0);
						Log.d(TAG, "no selection found! real point: " + xy[0]
								+ ", " + xy[1]);

						int xIndex = (int) Math.round(xy[0]);

						int count = renderer.getSeriesRendererCount();
						for (int i = 0; i < count; i++) {
							XYSeriesRenderer sr = (XYSeriesRenderer) renderer
									.getSeriesRendererAt(i);
							sr.setCurrentTouchXValue(xIndex);
						}
					} else {
						Log.d(TAG, "selection series index: "
								+ seriesSelection.getSeriesIndex());
						Log.d(TAG, "selection point index: "
								+ seriesSelection.getPointIndex());
						Log.e(TAG, "XXXX: " + seriesSelection.getXValue());
						int count = renderer.getSeriesRendererCount();
						int seriesIndex = seriesSelection.getSeriesIndex();
						if (seriesIndex >= 0 && seriesIndex < count) {
							XYSeriesRenderer sr = (XYSeriesRenderer) renderer
									.getSeriesRendererAt(seriesIndex);
							sr.setCurrentTouchXValue(seriesSelection
									.getXValue());
						}

					}
				}
			});

			layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			
			table = new MeterTableView(getActivity());
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = (int) MeterTableView.convertDpToPixel(14, getActivity());
			params.rightMargin = params.leftMargin;
			layout.addView(table, params);
			
			if(showTable){
				chart.setVisibility(View.GONE);
			}else{
				table.setVisibility(View.GONE);
			}
			
			
	}

	/**
	 * Called with the connection state; only a false state changes the screen.
	 */
	public void onStateChanged(Boolean state)
	{
		mBLEState = state;
		
		updateState();
	}
	
	/**
	 * 
	 * @return 是否需要取值的逻辑处理
	 */
	public boolean isGetData()
	{
		
		long currentMilliSeconds = System.currentTimeMillis();
		
		// The minimum gap between accepted frames is one minute divided by the configured sampling
		// rate. A rate of 60 gives 1000 ms, and a rate of 120 gives 500 ms.
		long fre = (60*1000)/CrashApplication.getSettingConfig().getSmaplingRate();
		
		if((currentMilliSeconds - mCurrentMilliSeconds) < fre )
		{
			return false;
		}
		
		// The timestamp moves only when a frame is accepted, so the gap is measured from the last
		// accepted frame, not the last received one.
		mCurrentMilliSeconds = currentMilliSeconds;
		return true;
	}
	
	public boolean isMakeSound(){
		long currentMilliSeconds = System.currentTimeMillis();
		// The gate opens at most once per 4000 ms. The timestamp updates only when it returns
		// true.
		if((currentMilliSeconds - mSoundMilliSeconds) < 4000 )
		{
			return false;
		}
		
		mSoundMilliSeconds = currentMilliSeconds;
		return true;
	}
	
	
	/**
	 * 显示警告Dialog
	 */
	private void showDialog()
	{
		
		Context activity = getActivity();
		if(activity == null){
			return;
		}
		
		// No help dialog and no sound are given in landscape.
		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			return;
		}
		
		// Any ongoing speech is stopped so it does not talk over the help dialog or the ding.
		stopSound();
		if(currentSwitch == 1)
		{
			GifImageButton giftPic1 = new GifImageButton(getActivity());
			giftPic1.setImageResource(R.drawable.gif_450_a);
			
			
			// Any tracked dialog is closed before it is replaced, so at most one of these dialogs
			// is referenced at a time.
			hideDialog();
			alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.main_activity_check)
					.setView(giftPic1)
					.setPositiveButton(R.string.main_activity_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int i) {
								}
							}).create();
			alertDialog.show();
		}
		else if(currentSwitch == 2)
		{

			GifImageButton giftPic1 = new GifImageButton(getActivity());
			giftPic1.setImageResource(R.drawable.gif_450_o);
			
			hideDialog();
			alertDialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.main_activity_check)
					.setView(giftPic1)
					.setPositiveButton(R.string.main_activity_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int i) {
								}
							}).create();
			alertDialog.show();
		}else if(currentSwitch == 3){
			
			// Value 3 closes the dialog and returns before the ding.
			hideDialog();
			return;
		}
		
		// Reached for 1, 2 and any value other than 3, including 0, which plays the ding without a
		// dialog. It needs the player created by initSource.
		mp.start(); 
	}
	
	 
	
	/**
	 * Unit label picked by mainDataSet from the decoded unit flags. It stays null until
	 * updateLedFlag first runs.
	 */
	private String tvUnitHint;
	
	private void hideDialog()
	{
		if(null != alertDialog && true == alertDialog.isShowing())
		{
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * Entry point for each notification frame. Frames are ignored while stopped or when they are
	 * not exactly 32 bytes. A parsed frame that arrives before the sampling interval has passed,
	 * or while the meter's hold flag is set, only refreshes indicators, the arrow and buttons.
	 * Otherwise the number fields and all modes are updated in a UI-thread runnable, which reads
	 * the shared decoder when it runs.
	 */
	public void onCharacteristicChanged(final byte[] value){
		Lg.d("-----onCharacteristicChanged----:"+CHexConver.byte2HexStr(value));
		// The humidity label and switch image become visible for any frame, before the activity,
		// stop and length checks.
		tv_rh.setVisibility(View.VISIBLE);
		iv_switch.setVisibility(View.VISIBLE);
		if(getActivity()==null) return;
		if(isFuncStop) return;	//判断停止状态
		if(value.length!=32) return;//判断数据长度是否符合规则
		// Parsing overwrites the shared decoder that the runnable below reads later.
		lCDSegment6252a.parseLCDData(value); //得到数据
		
		if(isGetData()==false)
		{
			updateLedFlag(lCDSegment6252a);
			updateSwitch(lCDSegment6252a.switchInfo, lCDSegment6252a.stringLcdUnit);
			updateButton(lCDSegment6252a.buttonInfo);
			return;
		}
		
		// While the meter holds, the numbers, recording, chart and table are frozen; only flags,
		// the arrow and key images change.
		if(lCDSegment6252a.hold == 1){  //hold 时 冻结
			Log.v("debug", "holding");
			updateLedFlag(lCDSegment6252a);
			updateSwitch(lCDSegment6252a.switchInfo, lCDSegment6252a.stringLcdUnit);
			updateButton(lCDSegment6252a.buttonInfo);
			return;
		}
		if(getActivity()!=null)
		{
			getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				rxCount++;
		
				meterNumber.setText(lCDSegment6252a.stringLcdNumber0);
				tv_template.setText(lCDSegment6252a.stringLcdNumber1);
				tv_rh_num.setText(lCDSegment6252a.stringLcdNumber2);
				updateLedFlag(lCDSegment6252a);
				updateSwitch(lCDSegment6252a.switchInfo, lCDSegment6252a.stringLcdUnit);
				updateButton(lCDSegment6252a.buttonInfo);
				
				tv_unit.setText(tvUnitHint);
				
				// Speaks the number followed by the English unit name, at most once every 4
				// seconds.
				if(isMakeSound()){
					 String total = DataCenterUtil.getEnglishUnit(lCDSegment6252a.stringLcdUnit, getActivity());
					makeSound(lCDSegment6252a.stringLcdNumber0 + total);
				}
				
				// 连续记录
				if(isFuncRecord) {
					// Every accepted frame with a non-empty unit goes into the saved trace, but
					// "0.L" readings are not added to recordList or recordNum.
					String switchGear = tvUnitHint;
					addTraceRecordItem(lCDSegment6252a.stringLcdNumber0, switchGear, value);
					if(!"0.L".equalsIgnoreCase(lCDSegment6252a.stringLcdNumber0)){
						recordList.add(value);
						recordNum++;
						updateUI();
					}
				}
				
				if(isFuncAnalysis){
					// Returning here also skips the last_stringLcdFunction update and
					// addRecordItem, so in analysis mode a "0.L" reading never reaches the table.
					if("0.L".equalsIgnoreCase(lCDSegment6252a.stringLcdNumber0)){
						return;
					}
					// 单位变化时重置图表和表格
					if(!tvUnitHint.equals(last_stringLcdFunction)){
						updateCharSettings(lCDSegment6252a);
						recordItemsList.clear();
						table.clear();
						series.clear();
					}
					
					// The parser's value of the displayed number; "EF" and "00.00" plot as 0.
					addY = lCDSegment6252a.LargeNumber0.interLcdNumber;
					updateChart();
				}
					
				// This is updated even outside analysis mode. Turning analysis on clears the data
				// itself in onClick.
				last_stringLcdFunction = tvUnitHint; 
				
				// 添加到记录列表
				addRecordItem(lCDSegment6252a.stringLcdNumber0, tvUnitHint, value);
			}
			});
		}
	}


	/**
	 * 音频播放
	 */
	private void initSound() {
		
		
		// Any earlier engine is stopped and shut down before a new one is made.
		if(mSpeech!=null){
			mSpeech.stop();
			mSpeech.shutdown();
			mSpeech = null;
		}
		
		mSpeech = new TextToSpeech(getActivity(), new TTSListener());
		
		curLocale = this.getResources().getConfiguration().locale.getLanguage();
		mSpeech.setLanguage(Locale.ENGLISH);
		
	}

	private void makeSound(String speakText) {
		
		boolean isSoundOpen = CrashApplication.getSettingConfig().getSoundSwitch(); 
		// Speech needs both the sound setting on and an English device language. QUEUE_FLUSH in
		// the speak call drops any utterance still pending, so a new reading replaces the previous
		// one.
		if(isSoundOpen && curLocale.equals("en")){
			try{
				mSpeech.setLanguage(Locale.ENGLISH);
			}catch(Exception e){
				e.printStackTrace();
			}
			//Speaks the string using the specified queuing strategy and speech synthesis parameters.
			mSpeech.speak(speakText,
					TextToSpeech.QUEUE_FLUSH, null);
		}
	}
	
	private void stopSound(){
		if(mSpeech!=null && mSpeech.isSpeaking()){
			mSpeech.stop();
		}
	}


	/**
	 * synchronized data to canvas.
	 */
	private void updateChart() {
		// While the chart is touched nothing is added, so the user can pan or zoom without the
		// view moving.
		if (chartBeingTouched) {
			return;
		}
		// The series is rebuilt by detaching it, copying its points out, clearing it, and
		// re-adding them with the new reading at x = old point count. With 12 points, the window
		// becomes x 4 to 14 (12 - 10 + 2 and 12 + 2), and the new point lands at x = 12.
		addX = 0;
		m_dataset.removeSeries(series);
		int length = series.getItemCount();
		// Below 10 points, the window last set by setChartSettings or updateCharSettings stays.
		int displayPointCount = 10;
		if (length >= displayPointCount) {
			setChartSettings(renderer, "X", "Y", length - displayPointCount
					+ REVERSE_POINTS_COUNT, length + REVERSE_POINTS_COUNT, yMin, yMax, Color.WHITE, Color.WHITE);
		}
		// Copy the points out of the series and push them back, at most 9999
		if (length > 9999) {
			// Once the series holds 10000 points, each call keeps the first 9999 and appends the
			// new reading at x = 9999. This way neither the series nor the scratch arrays grow
			// past 10000.
			length = 9999;
		}
		for (int k = 0; k < length; k++) {
			xv[k] = series.getX(k);
			yv[k] = series.getY(k);
		}
		series.clear();
		for (int k = 0; k < length; k++) {
			series.add(xv[k], yv[k]);
		}
		addX = length;
		series.add(addX, addY);
		m_dataset.addSeries(series);
		// Value labels, including the x value, are drawn in white on every point.
		int count = renderer.getSeriesRendererCount();
		for (int i = 0; i < count; i++) {
			XYSeriesRenderer sr = (XYSeriesRenderer) renderer
					.getSeriesRendererAt(i);
			sr.setDisplayChartValues(true);
			sr.setChartValuesTextSize(30.0f);
			sr.setChartValuesTextColor(Color.WHITE);
			sr.setChartValuesWithXValue(true);
		}
		chart.invalidate();
	}

	/**
	 * Builds a renderer with a single series style, a 3-pixel line with the given colour and point
	 * style, matching the single series in m_dataset.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color,
			PointStyle style, boolean fill) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(color);
		r.setPointStyle(style);
		r.setFillPoints(fill);
		r.setLineWidth(3.0f);
		renderer.addSeriesRenderer(r);
		return renderer;
	}

	/**
	 * 设置画布属性
	 * @param renderer
	 * @param xTitle
	 * @param yTitle
	 * @param xMin
	 * @param xMax
	 * @param yMin
	 * @param yMax
	 * @param axesColor
	 * @param labelsColor
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer,
			String xTitle, String yTitle, double xMin, double xMax,
			double yMin, double yMax, int axesColor, int labelsColor) {
		// Applies the axis window and fixed white styling. The legend is hidden and zoom is
		// enabled; setXLabels(1) and setYLabels(1) ask for about one label per axis.
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(Color.parseColor("#FFFFFF"));
		renderer.setLabelsColor(Color.parseColor("#FFFFFF"));
		renderer.setGridColor(Color.parseColor("#FFFFFF"));

		renderer.setXLabels(1);
		renderer.setYLabels(1);
		renderer.setXTitle("");
		renderer.setYTitle("");
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		renderer.setPointSize(1f);
		renderer.setShowLegend(false);
		renderer.setZoomEnabled(true);

		renderer.setDisplayValues(true);
	}
	
	/**
	 * 记录数更新
	 */
	public void updateUI() {
		
		// Outside recording, the counter resets to 0 and is hidden, so each recording counts from
		// zero.
		if(isFuncRecord){
			meterRecordCount.setVisibility(View.VISIBLE);
			meterRecordCount.setText(""+recordNum);
		}else{
			recordNum = 0;
			meterRecordCount.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 指示灯状态刷新
	 * @param val
	 */
	public void updateLedFlag(LCDSegment6252a val) {
		
		// mainDataSet runs first. Besides the mode labels, it sets tvUnitHint, which callers read
		// right after this method returns.
		mainDataSet(val);
		  // Each indicator is visible only when its flag is exactly 1; any other value hides it.
		  if(val.dp_1 == 1) //露点
		   {
			  tv_dp.setVisibility(View.VISIBLE);
		   }
		   else
		   {
			   tv_dp.setVisibility(View.INVISIBLE);
		   }
		   
		   if(val.wb_1== 1) //湿球
		   {
			   tv_wb.setVisibility(View.VISIBLE);
		   }else
		   {
		    tv_wb.setVisibility(View.INVISIBLE);
		   }

		   if(val.c_1 == 1) //摄氏度
		   {
			   tv_c.setVisibility(View.VISIBLE);
		   }else
		   {
			   tv_c.setVisibility(View.INVISIBLE);
		   }
		   
		   if(val.f_1 == 1) //华氏度
		   {
			   tv_f.setVisibility(View.VISIBLE);
		   }else
		   {
			   tv_f.setVisibility(View.INVISIBLE);
		   }
  
	}
	
	/**
	 * 
	 * @param val
	 */
	private void mainDataSet(LCDSegment6252a val) {
		 if(val.max == 1){
			 mTvMax.setVisibility(View.VISIBLE);
		 }else{
			 mTvMax.setVisibility(View.INVISIBLE);
		 }
		 
		 if(val.min == 1){
			 mTvMin.setVisibility(View.VISIBLE);
		 }else{
			 mTvMin.setVisibility(View.INVISIBLE);
		 }
		 
		 // The H label follows the same hold flag that freezes readings in
		 // onCharacteristicChanged.
		 if(val.hold == 1){
			 mTvH.setVisibility(View.VISIBLE);
		 }else{
			 mTvH.setVisibility(View.INVISIBLE);
		 }
		 
		 if(val.vel == 1){
			 mTvVel.setVisibility(View.VISIBLE);
		 }else{
			 mTvVel.setVisibility(View.INVISIBLE);
		 }
		 
		 if(val.flow == 1){
			 mTvFlow.setVisibility(View.VISIBLE);
		 }else{
			 mTvFlow.setVisibility(View.INVISIBLE);
		 }
		 
		 if(val.area == 1){
			 mTvArea.setVisibility(View.VISIBLE);
		 }else{
			 mTvArea.setVisibility(View.INVISIBLE);
		 }
		 
		 
		 // The first set flag in this order wins; for example, a frame with both cfm and ft_m set
		 // shows "CFM". With no flag set, the unit text is empty.
		 if(val.ft2 == 1)//系列 测量模式
		 {
			 tvUnitHint = "ft" + '\u00B2';
		 }else if(val.m2 == 1)
		 {
			 tvUnitHint = "m" + '\u00B2';
		 }else if(val.cmm == 1)
		 {
			 tvUnitHint = "CMM";
		 }else if(val.cfm == 1)
		 {
			 tvUnitHint = "CFM";
		 }else if(val.cms == 1)
		 {
			 tvUnitHint = "CMS";
		 }else if(val.ft_m == 1)
		 {
			 tvUnitHint = "ft/m";
		 }else if(val.ft_s == 1)
		 {
			 tvUnitHint = "ft/s";
		 }else if(val.knots == 1)
		 {
			 tvUnitHint = "knots";
		 }else if(val.mil_h == 1)
		 {
			 tvUnitHint = "mil/h";
		 }else if(val.km_h == 1)
		 {
			 tvUnitHint = "km/h";
		 }else if(val.m_s == 1)
		 {
			 tvUnitHint = "m/s";
		 }else {
			 tvUnitHint = "";
		 }
	}

	/**
	 * 切换开关指针刷新 
	 * @param unitSwitch
	 * @param stringUnit
	 */
	public void updateSwitch(int unitSwitch,String stringUnit) {
		
			// Maps the decoded switch code to an arrow angle; for example, 37 gives -45 and 0
			// gives the rest angle -90. Codes 7 and 15 also depend on the unit text. Code 22
			// leaves the angle unchanged for units other than uA, mA and A, but still posts the
			// update.
			switch (unitSwitch) {
			case 37:
				degree = (-45F);
				break;
			case 38:
				degree = (-67.5F);
				break;
			case 21:
				degree = (-22.5F);
				break;
			case 19:
				degree = 0F;
				break;
			case 7:
				if(stringUnit.equals("W"))
				{
					degree = 67.5F;
				}else
				{
					degree = 22.5f;
				}
				break;
			case 15:
				if(stringUnit.equals("W"))
				{
					degree = (67.5F);
				}else
				{
					degree = 90f;
				}
				break;
			case 35:
				degree = (45F);
				break;
			case 22:
				if(stringUnit.equals("uA"))
				{
					degree = 50F;
				}
				else if(stringUnit.equals("mA"))
				{
					degree = (70F);
				}
				else if(stringUnit.equals("A"))
				{
					degree = 90F;
				}
				break;
			case 0:
				degree = (-90f);
				break;
			// Unknown codes return without posting, so the arrow keeps its last angle.
			default:
				return;
		
			}
			
			Message msg = new Message();
			msg.what = MESSAGE_UPDATE_ARROW;
			handler.sendMessage(msg );
			
	}
	
	/**
	 * 按钮状态刷新
	 */
	public void updateButton(int buttonInfo) {
		// A reset is queued only when none is pending. Pressed images therefore return to normal
		// about 800 ms after the first call since the last reset, even if presses keep arriving.
		if(!handler.hasMessages(MESSAGE_RECOVER_BUTTON)){
			handler.removeMessages(MESSAGE_RECOVER_BUTTON);
			Message msg1 = new Message();
			msg1.what =  MESSAGE_RECOVER_BUTTON;
			handler.sendMessageDelayed(msg1, 800);
		}
		
		
		// Only the matching key image switches to its pressed form; 0x0d and 0x0e both light the
		// lamp key. Other codes change nothing, and the reset above restores them.
		switch (buttonInfo) {
	
		case 0x07:   //  FUNC
			mFunc.setImageResource(R.drawable.ms6252d_fun_ed);
			break;
		case 0x13:   //  UNIT	
			mUnit.setImageResource(R.drawable.ms6252d_unitx_ed);
			break;
		case 0x0d:  //  SUN and 0x0e
			mSun.setImageResource(R.drawable.ms6252d_sun_ed);
			break;
		case 0x0e:  //  SUN and 0x0d
			mSun.setImageResource(R.drawable.ms6252d_sun_ed);
			break;
		case 0x2d:   //  HOLD
			mHold.setImageResource(R.drawable.ms6252d_hold_mode_ed);
			break;
		case 0x26:  //  MAX/MIN	
			mMaxMin.setImageResource(R.drawable.ms6252a_max_ed);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Run by the Handler to restore all five key images.
	 */
	public void updateButtonToStart() {
		mFunc.setImageResource(R.drawable.ms6252d_fun);
		mHold.setImageResource(R.drawable.ms6252d_hold_mode);
		mUnit.setImageResource(R.drawable.ms6252d_unit);
		mMaxMin.setImageResource(R.drawable.ms6252a_max);
		mSun.setImageResource(R.drawable.ms6252d_sun);
	}

	public String getCurrentTime(){
		 long time = System.currentTimeMillis();
		 // 如果不需要毫秒的话
		 SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		 // Gives the current time in yyyy-MM-dd-HH:mm:ss form with the default locale. onClick
		 // uses it as the base of the saved file name.
		 return df.format(new Date(time));
	}
	
	

	/**
	 * 更新画布设置
	 */
	private void updateCharSettings(LCDSegment6252a curData)
	{
		// The y range starts at plus or minus 100 and is widened only for larger readings. A
		// reading of 150.3 gives yMax = (int)(300.6 + 0.5) = 301 and yMin = -301.
		yMin = -100;
		yMax=100;
		if(Math.abs(curData.LargeNumber0.interLcdNumber)>yMax){
			yMax = (int)(Math.abs(curData.LargeNumber0.interLcdNumber)*2.0 + 0.5);
			yMin = -yMax;
		}
		// The x window goes back to the defaults, because the cleared series restarts at x = 0.
		setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
		series.clear();

	}

	
	public void OnReadRemoteRssi(int rssi)
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The help dialog is closed with the view so it does not stay attached to a destroyed
		// screen.
		hideDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The speech engine and the media player are released once the fragment is gone; initSound
		// and initSource create new ones on the next view.
		if(mSpeech!=null){
			mSpeech.shutdown();
			mSpeech = null;
		}
		if(mp!=null){
			mp.release();
			mp = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_fragment_analysis:
			
			
			// Turning analysis off only swaps the visible layouts; the chart and table keep their
			// data.
			if(isFuncAnalysis){
				isFuncAnalysis = false;
				ibAnalysis.setImageResource(R.drawable.ms2225a_analyze);
				mLinearLayoutMain.setVisibility(View.VISIBLE);
				mFrameLayoutChart.setVisibility(View.GONE);
				
			}else{
				// Turning analysis on starts with an empty chart and table.
				recordItemsList.clear();
				table.clear();
				series.clear();
				isFuncAnalysis = true;
				ibAnalysis.setImageResource(R.drawable.ms2225a_analyze_ed);
				mLinearLayoutMain.setVisibility(View.GONE);
				mFrameLayoutChart.setVisibility(View.VISIBLE);
				
			}
			
			break;
		case R.id.main_fragment_record:
				if(isFuncRecord)
				{
					isFuncRecord = false;
					ibRecord.setImageResource(R.drawable.ms2225a_record);
					updateUI();
					// recordList holds only non-"0.L" frames, so a session of only "0.L" readings
					// is discarded even if the trace has items.
					if(recordList.size()==0){
						traceRecordItemsList.clear();
						return;
					}
					// The file name is the stop time plus ".xlsx", and the same time string is
					// shown in the saved-file dialog.
					String currentTime = getCurrentTime();
					String dataFileName = currentTime+".xlsx";
					long saved;
					try {
						saved = saveToDB(dataFileName, DEVICE_ID, tvUnitHint);
						
					} catch (Exception e) {
						e.printStackTrace();
						// On failure the session buffers are still emptied, so the next recording
						// starts from nothing.
						Toast.makeText(getActivity(), getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
						recordNum = 0;
						recordList.clear();
						traceRecordItemsList.clear();
						return;
					}
					recordNum = 0;
					recordList.clear();
					traceRecordItemsList.clear();// 清空
					// Nothing was saved (no trace items), so no saved file is reported.
					if(saved == -1){
						return;
					}
					new AlertDialog.Builder(getActivity()).setTitle("")
							.setMessage(getString(R.string.main_activity_file_save)+currentTime)
							.setPositiveButton(getString(R.string.main_activity_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setNegativeButton(getString(R.string.main_activity_see), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int i) {
									// The second dialog button opens FileManageActivity.
									Intent intent = new Intent(getActivity(), FileManageActivity.class);
									startActivity(intent);
								}
							})
							.show();

				}
				else
				{
					// Starting only sets the flag. Frames accepted from now on fill recordList and
					// the trace.
					isFuncRecord = true;
					ibRecord.setImageResource(R.drawable.ms2225a_record_ed);

					updateUI();

				}
			break;
		case R.id.main_fragment_stop:
			// While stopped, onCharacteristicChanged drops frames after making the humidity label
			// and switch image visible, so the screen keeps its last values.
			if(isFuncStop){
				isFuncStop=false;
				ibStop.setImageResource(R.drawable.ms2225a_stop);
			}else{
				isFuncStop=true;
				ibStop.setImageResource(R.drawable.ms2225a_stop_ed);
			}
			break;
		default:
			break;
		}
	}

	

	/**
	 * Listens for the speech engine to finish starting. On success with a non-English device
	 * language, it shows a toast because readouts stay silent.
	 */
	private class TTSListener implements TextToSpeech.OnInitListener {

		@Override
		public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {
				if(!curLocale.equals("en"))
					Toast.makeText(getActivity(), "sound system is not support language ", Toast.LENGTH_LONG).show();
			}
			
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// The preference is re-read on every resume, so a change made in settings shows when the
		// user returns. This also replaces the visibility initView set before the preference was
		// loaded.
		if(new SettingConfig(getActivity()).isTableDisplayMode()){
			table.setVisibility(View.VISIBLE);
			chart.setVisibility(View.GONE);
		}else{
			table.setVisibility(View.GONE);
			chart.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps a Locale constant name to that locale and returns setLanguage's result. Unknown names
	 * return 0 without calling the engine.
	 */
	private int SetLanguage(String str) {
		if (str.equals("CANADA")) {
			return mSpeech.setLanguage(Locale.CANADA);
		} else if (str.equals("CANADA_FRENCH")) {
			return mSpeech.setLanguage(Locale.CANADA_FRENCH);
		} else if (str.equals("CHINA")) {
			return mSpeech.setLanguage(Locale.CHINA);
		} else if (str.equals("CHINESE")) {
			return mSpeech.setLanguage(Locale.CHINESE);
		} else if (str.equals("ENGLISH")) {
			return mSpeech.setLanguage(Locale.ENGLISH);
		} else if (str.equals("FRANCE")) {
			return mSpeech.setLanguage(Locale.FRANCE);
		} else if (str.equals("FRENCH")) {
			return mSpeech.setLanguage(Locale.FRENCH);
		} else if (str.equals("GERMAN")) {
			return mSpeech.setLanguage(Locale.GERMAN);
		} else if (str.equals("GERMANY")) {
			return mSpeech.setLanguage(Locale.GERMANY);
		} else if (str.equals("ITALIAN")) {
			return mSpeech.setLanguage(Locale.ITALIAN);
		} else if (str.equals("ITALY")) {
			return mSpeech.setLanguage(Locale.ITALY);
		} else if (str.equals("JAPAN")) {
			return mSpeech.setLanguage(Locale.JAPAN);
		} else if (str.equals("JAPANESE")) {
			return mSpeech.setLanguage(Locale.JAPANESE);
		} else if (str.equals("KOREA")) {
			return mSpeech.setLanguage(Locale.KOREA);
		} else if (str.equals("KOREAN")) {
			return mSpeech.setLanguage(Locale.KOREAN);
		} else if (str.equals("PRC")) {
			return mSpeech.setLanguage(Locale.PRC);
		} else if (str.equals("ROOT")) {
			return mSpeech.setLanguage(Locale.ROOT);
		} else if (str.equals("SIMPLIFIED_CHINESE")) {
			return mSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
		} else if (str.equals("TAIWAN")) {
			return mSpeech.setLanguage(Locale.TAIWAN);
		} else if (str.equals("TRADITIONAL_CHINESE")) {
			return mSpeech.setLanguage(Locale.TRADITIONAL_CHINESE);
		} else if (str.equals("UK")) {
			return mSpeech.setLanguage(Locale.UK);
		} else if (str.equals("US")) {
			return mSpeech.setLanguage(Locale.US);
		}
		return 0;
	}

	
	private void initLoaction(){
		
	}


	/**
	 * Adds one table row for the current reading. It skips empty numbers or null frames and stores
	 * "N/A" when the unit text is empty.
	 */
	private void addRecordItem(String stringLcdNumber0, String tvUnitHint, byte[] value) {
		if(TextUtils.isEmpty(stringLcdNumber0) || value == null) {
			return;
		}
		
		
		if(TextUtils.isEmpty(tvUnitHint)) {
			tvUnitHint = "N/A";
		}
		
		long nowTime = System.currentTimeMillis();
		// Row indexes are 1-based and restart after each clear of recordItemsList.
		int index = recordItemsList.size() + 1;
		
		MeterRecordItem item = new MeterRecordItem();
		
		// The first row after startup gets a fixed gap of 200 ms; later rows get the real time
		// since the previous row.
		long timeLapse = 0;
		if(lastReceivedTime !=0 ){
			timeLapse = nowTime - lastReceivedTime;
		}else{
			timeLapse = 200;
		}
		// Only this builder moves lastReceivedTime.
		lastReceivedTime = nowTime;
		
		item.receivedTime = nowTime;
		item.index = index;
		item.number = stringLcdNumber0;
		item.unit = tvUnitHint;
		item.data = value;
		
		item.timeDiff = timeLapse;
		item.deviceId = DEVICE_ID;
		
		recordItemsList.add(item);
		
		table.addRecord(item);
	}
	
	/**
	 * Adds one saved-trace item. Unlike addRecordItem, it skips frames with an empty unit instead
	 * of writing "N/A".
	 */
	private void addTraceRecordItem(String stringLcdNumber0, String tvUnitHint, byte[] value) {
		if(TextUtils.isEmpty(stringLcdNumber0) || TextUtils.isEmpty(tvUnitHint) || value == null) {
			return;
		}
		
		long nowTime = System.currentTimeMillis();
		// The index is 1-based within the current recording.
		int index = traceRecordItemsList.size();
		
		index++;
		
		MeterRecordItem item = new MeterRecordItem();
		
		long timeLapse = 0;
		// In each frame this runs before addRecordItem, so the gap is measured from the previous
		// table row.
		if(lastReceivedTime !=0 ){
			timeLapse = nowTime - lastReceivedTime;
		}else{
			timeLapse = 200;
		}
		
		item.receivedTime = nowTime;
		item.index = index;
		item.number = stringLcdNumber0;
		item.unit = tvUnitHint;
		item.data = value;
		
		item.timeDiff = timeLapse;
		item.deviceId = DEVICE_ID;
		
		traceRecordItemsList.add(item);
	}
	
	
	/**
	 * Saves the current trace as one record named by fileName, tagged with the device id and unit.
	 * It returns -1 when the trace is empty, otherwise the count returned by saveRecord.
	 */
	private long saveToDB(String fileName, String id, String unit) throws Exception {
		if(traceRecordItemsList.isEmpty()) {
			return -1;
		}
		
		long nowTime = System.currentTimeMillis();
		MeterRecord recordTable = new MeterRecord();
		recordTable.fileName = fileName;
		recordTable.saveTime = nowTime;
		recordTable.deviceId = id;
		recordTable.gear = unit;
		
		// 设置parent
		for(MeterRecordItem item : traceRecordItemsList) {
			// Each item is linked to the new record so the save can store them together.
			item.parent = recordTable;
		}
		
		// The database save comes before the Excel file. If either throws, the clear below is
		// skipped and the caller clears the trace.
		long count = MeterRecordCache.newInstance(getActivity()).saveRecord(traceRecordItemsList);
		ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, fileName);
		traceRecordItemsList.clear();
		return count;
	}
}
