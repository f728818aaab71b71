/*
 * Turns 32-byte notifications from a clamp meter into a live copy of its display, and adds
 * recording, charting and spoken readings on top. Each frame passes through
 * onCharacteristicChanged, which parses it into the shared LCDSegment2225d. On every frame it then
 * refreshes the indicator flags, the rotary-switch arrow and the button highlights. Only on frames
 * that pass the sampling-rate throttle does it also update the number, speak it, record it, feed
 * the chart and table, and maybe show the switch warning. The boolean toggles behind the Stop,
 * Record and Analysis buttons decide which of these later steps run. onCreateView must run before
 * any frame or state change arrives, because it finds every view and creates the first segment
 * through updateState.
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
import com.jaltabex.slidingmenu.bluetooth.le.LCDSegment2225d;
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
 * Screen for the meter with DEVICE_ID, driven from outside through onStateChanged and
 * onCharacteristicChanged and from the user through the three bottom buttons, which it handles as
 * their click listener.
 */
public class Main2225AFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "Main2225AFragment";
    
    // Debugging
    private static final boolean D = true;

    /**
     * What codes for the handler field: redraw the chart, re-apply the arrow angle, and restore
     * the button images after a highlight.
     */
    private static final int MESSAGE_UPDATE_CHART = 1;
    private static final int MESSAGE_UPDATE_ARROW = 2;
    private static final int MESSAGE_RECOVER_BUTTON = 3;

    /**
     * Secondary readout row. updateSwitch shows or hides it for each switch position, and
     * updateState hides it while disconnected.
     */
    private LinearLayout lcd2Info;
    /**
     * Meter-face frame, swapped with the chart frame by the Analysis button; isShowDialog only
     * acts while this frame is visible.
     */
    private FrameLayout mFrameLayoutMain;
    private FrameLayout mFrameLayoutChart;
    private TextView tvStateHint;
    private View rootView;
    
    /** Message Ingredients for lcd info and arrows  */
    private TextView meterNumber;
    private TextView tv_unit;
    private TextView tv_meter1;
    private TextView tv_des1;
    private TextView tv_meter2;
    private TextView tv_des2;

    private ImageView mFunc;
    private ImageView mHold;
    private ImageView mInrush;
    private ImageView mRel;
    private ImageView mMaxMin;
    private ImageView mRange;
    
    /**
     * Switch pointer image, rotated to the degree field by the MESSAGE_UPDATE_ARROW handler case.
     */
    private ImageView mIvArrows;

    private TextView tv_peak;
    private TextView tv_thd;
    private ImageView mIvRing;
    private TextView mTvPhase;
    private TextView mTvCos;
    private TextView mTvMax;
    private TextView mTvMin;
    private TextView mTvH;
    private TextView mTvRel;
    private TextView mTvInr;
    private ImageView mIvLowBattery;

    /** bottom buttons  */
    private ImageButton ibStop;
    private ImageButton ibRecord;
    private ImageButton ibAnalysis;

    /** Text To Speech Ingredients  */
    private TextToSpeech mSpeech = null;
    /**
     * Language code of the device locale, read in initSound; speech is only produced when it is
     * "en".
     */
    private String curLocale;
    /**
     * Time of the last frame accepted by isGetData; each frame is measured against it and it moves
     * only when a frame is accepted.
     */
    private long mCurrentMilliSeconds = System.currentTimeMillis();
    /**
     * Time of the last spoken reading, used by isMakeSound to space speech at least 4000 ms apart.
     */
    private long mSoundMilliSeconds = System.currentTimeMillis();
    private Dialog alertDialog = null;
    /**
     * Warning class of the last frame that passed isShowDialog: 0 before any, 1 for switch 22 with
     * unit "A", 3 for the NCV function, 2 otherwise.
     */
    private int currentSwitch = 0;
    /**
     * Counts the frames that reached the full UI update inside onCharacteristicChanged.
     */
    private int rxCount = 0;
    /**
     * Set in onCreateView so that the first sampled frame after creation fully updates the display
     * even when the meter reports hold.
     */
    private boolean isCreated;
    /**
     * While true, onCharacteristicChanged returns before parsing, so the whole screen freezes.
     */
    Boolean isFuncStop = false;
    /**
     * While true, sampled frames are appended to recordList and traceRecordItemsList.
     */
    Boolean isFuncRecord = false;
    /**
     * While true, sampled frames feed the chart series; onActivityCreated also sets it in
     * landscape.
     */
    Boolean isFuncAnalysis = false;
    /**
     * Last connection state given to onStateChanged; only false makes updateState reset the
     * display.
     */
    private Boolean mBLEState = false;
    /**
     * Extra x-axis room ahead of the newest point once the chart scrolls; with 15 points the
     * window is 7 to 17, leaving space after the point at x 15.
     */
    private static final float REVERSE_POINTS_COUNT = 2;
    
    /**
     * Raw frames taken while recording, except those reading "0.L"; its size alone decides whether
     * stopping a recording saves anything.
     */
    private List<byte[]> recordList = new ArrayList<byte[]>();

    private LCDSegment2225d lcdSegment2225d; // the whole storage of various lcd data
    /**
     * Scratch buffers that updateChart uses to copy the series before rebuilding it; copies are
     * capped at 9999 points so they fit.
     */
    double[] xv = new double[10000];
    double[] yv = new double[10000];
    /** CHATs */
    private GraphicalView chart;
    private XYMultipleSeriesDataset mDataset;
    private XYMultipleSeriesRenderer renderer;
    private XYSeries series;
    /**
     * Empty title shared by the series and the chart.
     */
    private String title = "";
    private static final String DEVICE_ID = "ms2225d";
    private TextView meterRecordCount;// Record number,
    private int recordNum;// Record number, text to be set to the recordCount
    /**
     * X position of the newest chart point; updateChart sets it to the series length before
     * appending.
     */
    private double addX = -1;
    /**
     * Latest numeric reading to plot, written in onCharacteristicChanged and read by the next
     * updateChart; a value written while the chart is touched is overwritten by the next one.
     */
    private double addY;
    /**
     * Function text of the previous processed frame; when the function changes, the y range is
     * rescaled and the chart and table are cleared.
     */
    private String last_stringLcdFunction = "";
    /**
     * Axis range for the chart; x stays 0 to 10 until the chart scrolls, and updateCharSettings
     * replaces the y range for each function.
     */
    private double xMin = 0;
    private double xMax = 10;
    private double yMin = -200;
    private double yMax = 200;
    /**
     * True between finger down and up or cancel on the chart; updateChart does nothing meanwhile,
     * so readings from that time are not plotted.
     */
    private boolean chartBeingTouched = false;
    /**
     * Analysis table history; it is cleared on a function change or when analysis starts, and its
     * size gives the next 1-based index.
     */
    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();
    /**
     * Items collected while recording; saveToDB persists them and both stop paths in onClick clear
     * them.
     */
    private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<MeterRecordItem>();
    /**
     * Receive time of the last item that addRecordItem accepted, 0 before the first;
     * addTraceRecordItem reads it but never updates it.
     */
    private long lastReceivedTime = 0;
    private MeterTableView table;
    
    /** sound play  */
    private MediaPlayer mp;

    /**
     * Chooses table or chart in initView; onResume re-applies the setting to the views every time
     * the screen resumes.
     */
    private boolean showTable = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context activity = getActivity();
        showTable = new SettingConfig(activity).isTableDisplayMode();
        // In landscape the analysis flag starts true, so sampled frames feed the chart and table
        // without pressing the button.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            isFuncAnalysis = true;
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_ms2225a, null);

        isCreated = true;
        // initView must come first, because initSource calls updateState, which writes to the
        // views it looks up.
        initView();
        initLoaction();
        initSource();
        initSound();

        return rootView;
    }

    private void initLoaction() {

    }

    /**
     * Releases any previous player before creating a new one, because onCreateView can run again
     * for the same fragment instance.
     */
    private void initSource() {
        if (mp != null) {
            mp.release();
        }
        mp = MediaPlayer.create(getActivity(), R.raw.ding);

        // mBLEState is still false on first creation, so this also creates the first segment that
        // onCharacteristicChanged parses into.
        updateState();
    }

    /**
     * Acts only when disconnected: it replaces the segment with a blank one and redraws the
     * display as off. When connected it does nothing, and the existing segment and screen are
     * kept.
     */
    private void updateState() {
        if (!mBLEState) { // ble未连接
            lcdSegment2225d = new LCDSegment2225d(DEVICE_ID);
            setLcdInfo();
            lcd2Info.setVisibility(View.INVISIBLE);
            tvStateHint.setText("OFF");
            // Switch code 0 puts the arrow at -90 degrees and hides the secondary row.
            updateSwitch(0, "");
            updateLedFlag(lcdSegment2225d);
        }
    }

    private void setLcdInfo() {
        // The value "SplashEF" shows "EF" and starts a blink. The hasMessages check keeps repeated
        // frames from restarting the first step while it is still pending.
        if (lcdSegment2225d.stringLcdNumber != null && lcdSegment2225d.stringLcdNumber.equals("SplashEF")){
            if (!splashHandler.hasMessages(111)){//"SplashEF"只闪一次
                meterNumber.setText("EF");
                Message msg = new Message();
                msg.what = 111;
                splashHandler.sendMessageDelayed(msg, 260);
            }
        } else {
            meterNumber.setText(lcdSegment2225d.stringLcdNumber);
        }
        tvStateHint.setText(lcdSegment2225d.stringLcdFunction);
        tv_unit.setText(lcdSegment2225d.stringLcdUnit);
        tv_meter1.setText(lcdSegment2225d.stringLcdNumber1);
        tv_des1.setText(lcdSegment2225d.stringLcdUnit1);
        tv_meter2.setText(lcdSegment2225d.stringLcdNumber2);
        tv_des2.setText(lcdSegment2225d.stringLcdUnit2);
    }

    /**
     * Blanks the main number and unit, shows "OFF", parks the arrow and redraws the flags from the
     * current segment, without replacing that segment.
     */
    private void initDisconnectState(){
        meterNumber.setText("");
        tvStateHint.setText("OFF");
        tv_unit.setText("");
        updateSwitch(0, "");
        updateLedFlag(lcdSegment2225d);
    }

    /**
     * Two-step blink for the "SplashEF" value: 111 hides the number and schedules 112, which shows
     * "EF" again 260 ms later, for about 520 ms counting the first delay.
     */
    Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (111 == msg.what){//"SplashEF": off 0.26s, then on
                meterNumber.setVisibility(View.INVISIBLE);
                Message message = new Message();
                message.what = 112;
                splashHandler.sendMessageDelayed(message, 260);
            } else if (112 == msg.what){
                meterNumber.setVisibility(View.VISIBLE);
                meterNumber.setText("EF");
            }
        }
    };
    /**
     * Looks up all views, wires the buttons, and builds a line chart with one green series. The
     * chart and the record table are both added to the same layout, and showTable hides one of
     * them.
     */
    private void initView() {
        /** Lcd layout  */
        lcd2Info = (LinearLayout) rootView.findViewById(R.id.lcd_2_info);
        tv_meter1 = (TextView) rootView.findViewById(R.id.tv_meter1);
        tv_des1 = (TextView) rootView.findViewById(R.id.tv_des1);
        tv_meter2 = (TextView) rootView.findViewById(R.id.tv_meter2);
        tv_des2 = (TextView) rootView.findViewById(R.id.tv_des2);
        
        mTvInr = (TextView) rootView.findViewById(R.id.tv_inr);
        mTvPhase = (TextView) rootView.findViewById(R.id.tv_phase);
        mTvCos = (TextView) rootView.findViewById(R.id.tv_cos);
        mTvMax = (TextView) rootView.findViewById(R.id.tv_max);
        mTvMin = (TextView) rootView.findViewById(R.id.tv_min);
        mTvH = (TextView) rootView.findViewById(R.id.tv_h);
        mTvRel = (TextView) rootView.findViewById(R.id.tv_rel);
        mIvLowBattery = (ImageView) rootView.findViewById(R.id.iv_low_battery);
        mIvRing = (ImageView) rootView.findViewById(R.id.iv_ring);

        tv_peak = (TextView)rootView.findViewById(R.id.tv_peak);
        tv_thd = (TextView)rootView.findViewById(R.id.tv_thd);

        meterNumber = (TextView) rootView.findViewById(R.id.textNumber1);
        Typeface face = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf");
        meterNumber.setTypeface(face);

        tv_unit = (TextView) rootView.findViewById(R.id.tv_unit);
        mFunc = (ImageView) rootView.findViewById(R.id.iv_2225a_func);
        mHold = (ImageView) rootView.findViewById(R.id.iv_2225a_hold);
        mInrush = (ImageView) rootView.findViewById(R.id.iv_2225a_inrush);
        mRel = (ImageView) rootView.findViewById(R.id.iv_2225a_rel);
        mMaxMin = (ImageView) rootView.findViewById(R.id.iv_2225a_max_min);
        mRange = (ImageView) rootView.findViewById(R.id.iv_2225a_range);
        
        //arrows location 
        mFrameLayoutMain = (FrameLayout) rootView.findViewById(R.id.framelayout_main);
        mIvArrows = (ImageView) rootView.findViewById(R.id.iv_arrows);
        tvStateHint = (TextView) rootView.findViewById(R.id.tv_state_hint);

        //chart and table layout
        mFrameLayoutChart = (FrameLayout) rootView.findViewById(R.id.framelayout_chart);
        
        /** various button be set on click listener*/
        ibStop = (ImageButton) rootView.findViewById(R.id.main_fragment_stop);
        ibRecord = (ImageButton) rootView.findViewById(R.id.main_fragment_record);

        meterRecordCount = (TextView) rootView.findViewById(R.id.textRxCount1);
        ibAnalysis = (ImageButton) rootView.findViewById(R.id.main_fragment_analysis);

        ibStop.setOnClickListener(this);
        ibRecord.setOnClickListener(this);
        ibAnalysis.setOnClickListener(this);

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.ll_chart);

        // The chart holds a single series, so series index 0 is the only one the click handler can
        // receive.
        series = new XYSeries(title);
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);

        // Customização do Gráfico
        renderer = buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);
        renderer.setBackgroundColor(Color.parseColor("#303030"));
        renderer.setApplyBackgroundColor(true);
        // Zero alpha makes the margins around the plot transparent.
        renderer.setMarginsColor(Color.argb(0x00, 0xF3, 0xF3, 0xF3));
        renderer.setChartTitleTextSize(30);		// Tamanho da fonte do titulo
        renderer.setAxisTitleTextSize(25);		// Tamanho da fonte dos eixos
        renderer.setLegendTextSize(60);
        renderer.setMargins(new int[]{50, 50, 50, 30});		// Margens do gráfico
        renderer.setXLabelsColor(Color.WHITE);	// Cor das letras do eixo X
        renderer.setYLabelsColor(0, Color.WHITE);	// Cor das letras do eixo Y
        renderer.setLabelsTextSize(20);			// Tamanho das letras dos eixos

        // Customização do eixo
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax,
                Color.WHITE, Color.WHITE);

        // Moves the x axis into the chart area.
        renderer.setXAxisOffsetFromBottom(0.5f);

        // Inicialização do Gráfico
        chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);

        // Returns false, so the chart still gets the event for panning, zooming and clicks; the
        // flag only pauses updateChart.
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        chartBeingTouched = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        chartBeingTouched = false;
                        break;
                }
                return false;
            }
        });

        // Clicks are enabled, and a tap within a 30-pixel buffer of a point counts as selecting
        // it.
        renderer.setClickEnabled(true);
        renderer.setSelectableBuffer(30);

        chart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The selection is null when the tap is not near any point.
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();

                if (seriesSelection == null) {
                    // Converts the tap to data coordinates on scale 0 and rounds x, because
                    // updateChart places points at whole x values; a tap at 4.6 becomes 5.
                    double[] mData = chart.toRealPoint(0);
                    Log.d(TAG, "no selection found! real point: " + mData[0] + ", " + mData[1]);
                    int x = (int) Math.round(mData[0]);

                    int max = renderer.getSeriesRendererCount();
                    for (int i = 0; i < max; i++) {
                        XYSeriesRenderer mRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
                        mRenderer.setCurrentTouchXValue(x);
                    }
                } else {
                    Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
                    Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());

                    Log.e(TAG, "XXXX: " + seriesSelection.getXValue());

                    int max = renderer.getSeriesRendererCount();
                    int index = seriesSelection.getSeriesIndex();
                    // Guards against a series index with no matching renderer before casting and
                    // using it.
                    if (index >= 0 && index < max) {
                        XYSeriesRenderer mRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(index);
                        mRenderer.setCurrentTouchXValue(seriesSelection.getXValue());
                    }

                }
            }
        });

        layout.addView(chart, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // Customização do Gráfico
        table = new MeterTableView(getActivity());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // 14 dp margins on both sides of the table, converted to pixels for the current screen.
        params.leftMargin = (int)MeterTableView.convertDpToPixel(14, getActivity());
        params.rightMargin = params.leftMargin;

        layout.addView(table, params);

        if (showTable) {
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
        }

    }

    /**
     * Called on connection changes; only a disconnect resets the display, and a connect waits for
     * frames.
     */
    public void onStateChanged(Boolean b) {
        mBLEState = b;
        updateState();
    }

    /**
     * Accepts at most one frame per interval of 60000 divided by the sampling rate in the
     * settings. At 120 the interval is 500 ms, so a frame 300 ms after the last accepted one
     * returns false and leaves the timestamp unchanged.
     */
    public boolean isGetData(){
        long currentMilli = System.currentTimeMillis();
        long times = 60000 / CrashApplication.getSettingConfig().getSmaplingRate();
        if (currentMilli - mCurrentMilliSeconds < times) {//同步数据更快，要丢帧
            return false;
        }else {
            mCurrentMilliSeconds = currentMilli;
        }
        return true;
    }

    /**
     * Same throttle with a fixed 4000 ms, so readings are spoken at most every four seconds.
     */
    public boolean isMakeSound() {
        long currentMilli = System.currentTimeMillis();
        long times = 4000;
        if (currentMilli - mSoundMilliSeconds < times) {
            return false;
        }else {
            mSoundMilliSeconds = currentMilli;
        }
        return true;
    }

    /**
     * Computes a warning class from the switch, unit and function. It returns true for the first
     * frame and whenever the class changes. It returns false in landscape or when the meter face
     * is hidden, and in those cases currentSwitch is left unchanged.
     */
    private boolean isShowDialog(int switchInfo, String flag){
        if (mFrameLayoutMain != null && mFrameLayoutMain.getVisibility() == View.VISIBLE){
            if (getActivity() != null && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){//横屏
                return false;
            }
            // Example: switch 22 with unit "mA" gives class 2, and a later frame with "A" gives
            // class 1, so the warning appears again.
            int newSwitch = 2;
            if (22 == switchInfo) {//A档
                if (flag.equals("A")) {
                    newSwitch = 1;
                }
            }
            // NCV overrides the switch check, so any NCV frame is class 3.
            if ("NCV".equalsIgnoreCase(lcdSegment2225d.stringLcdFunction)){
                newSwitch = 3;
            }
            if (currentSwitch == 0){
                currentSwitch = newSwitch;
                return true;
            } else {
                if (currentSwitch != newSwitch){
                    currentSwitch = newSwitch;
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Callers only reach this after isShowDialog, so currentSwitch is 1, 2 or 3. Classes 1 and 2
     * replace any open warning with a new dialog holding the animated image and then play the
     * ding, while class 3 closes the dialog silently.
     */
    private void showDialog(){
        Context activityContext = getActivity();
        if (activityContext == null) return;
        int currentOrientation = activityContext.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) return;//横屏
        // Cuts off speech so it does not overlap the warning.
        stopSound();//停掉当前的声音
        if (currentSwitch == 1){
            GifImageButton gifPic = new GifImageButton(getActivity());
            gifPic.setImageResource(R.drawable.wran_ms2225a);
            // Closes the previous warning first, so alertDialog only ever refers to the one on
            // screen.
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_activity_check)
                    .setView(gifPic)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            alertDialog.show();
        }else if (currentSwitch == 2){
            GifImageButton gifPic = new GifImageButton(getActivity());
            gifPic.setImageResource(R.drawable.wran_ms2225a);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_activity_check)
                    .setView(gifPic)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            alertDialog.show();
        } else if (currentSwitch == 3){
            // Returns before the ding, so class 3 makes no sound.
            hideDialog();//NCV档， 没声音，不显示
            return;
        }
        mp.start();
    }

    /**
     * Dismisses only a dialog that is still showing; a dialog the user already closed stays
     * referenced until the next replacement.
     */
    private void hideDialog() {
        if (alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
            alertDialog = null;
        }
    }


    /**
     * Entry point for each notification, which may arrive off the UI thread. Only 32-byte frames
     * are used. Every frame is parsed and refreshes the flags, arrow and buttons. The number,
     * speech, recording, chart and warning are updated only on frames accepted by isGetData.
     */
    public void onCharacteristicChanged(final byte[] data) {
        Lg.d("-----onCharacteristicChanged----:" + CHexConver.byte2HexStr(data));

        // A detached fragment has no activity to post to or show toasts in.
        if (getActivity() == null) return;
        if (isFuncStop) {
            return; // Stop receiving
        }
        int validByte = data.length;
        if (validByte != 32) return;

        // Parsing comes before the throttle, so the segment always holds the newest frame even
        // when the display skips it.
        lcdSegment2225d.parseLCDData(data);

        if (!isGetData()) {//不需刷新
            updateLedFlag(lcdSegment2225d);
            updateSwitch(lcdSegment2225d.switchInfo, lcdSegment2225d.stringLcdUnit);
            updateButton(lcdSegment2225d.buttonInfo);
            return;
        }
        // While the meter reports hold, sampled frames also take the short path; only the first
        // frame after creation gets past it, through isCreated.
        if (lcdSegment2225d.hold == 1 && !isCreated) {
            Log.v("debug", "holding");
            updateLedFlag(lcdSegment2225d);
            updateSwitch(lcdSegment2225d.switchInfo, lcdSegment2225d.stringLcdUnit);
            updateButton(lcdSegment2225d.buttonInfo);
            return;
        }
        isCreated = false;

        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Everything below touches views and the chart, so it runs on the UI thread.
                    rxCount ++ ;
                    // lcd info setting
                    setLcdInfo();
                    updateLedFlag(lcdSegment2225d);
                    updateSwitch(lcdSegment2225d.switchInfo, lcdSegment2225d.stringLcdUnit);
                    updateButton(lcdSegment2225d.buttonInfo);
                    // Speaks the displayed number followed by the English name of its unit.
                    if (isMakeSound()){
                        String english = DataCenterUtil.getEnglishUnit(lcdSegment2225d.stringLcdUnit, getActivity());
                        makeSound(lcdSegment2225d.stringLcdNumber + english);//发声
                    }
                    //record
                    if (isFuncRecord) {
                        addTraceRecordItem(lcdSegment2225d.stringLcdNumber, lcdSegment2225d.stringLcdUnit, data);
                        if(!"0.L".equalsIgnoreCase(lcdSegment2225d.stringLcdNumber)){
                            recordList.add(data);
                            recordNum++;
                            updateUI();//录制记录UI
                        }
                    }
                    if (isFuncAnalysis) {//waveform or table
                        // Returning here skips the remaining steps for this frame: the function
                        // memory, the table item and the warning check.
                        if("0.L".equalsIgnoreCase(lcdSegment2225d.stringLcdNumber)){
                            return;
                        }
                        // A function change rescales the y axis and empties the history, the
                        // visible table and the plotted series, so readings in different units are
                        // never mixed.
                        if (!lcdSegment2225d.stringLcdFunction.equals(last_stringLcdFunction)) {
                            updateCharSettings(lcdSegment2225d);
                            recordItemsList.clear();//当前的
                            table.clear();//用户看到的
                            series.clear();
                        }
                        // The chart point is posted to the handler, so updateChart runs after this
                        // runnable finishes and reads addY then.
                        addY = lcdSegment2225d.interLcdNumber;
                        Message msgGraph = new Message();
                        msgGraph.what = MESSAGE_UPDATE_CHART;
                        handler.sendMessage(msgGraph);

                    }
                    last_stringLcdFunction = lcdSegment2225d.stringLcdFunction;
                    // Runs whether or not analysis is on, so the table keeps filling while hidden.
                    addRecordItem(lcdSegment2225d.stringLcdNumber, lcdSegment2225d.stringLcdUnit, data);
                    if (isShowDialog(lcdSegment2225d.switchInfo, lcdSegment2225d.stringLcdUnit)){
                        showDialog();
                    }
                }

            });
    }

    //Text To Speak
    private void initSound() {
        // Shuts down any previous engine before creating another, then records the device language
        // and selects English as the default.
        if (mSpeech != null) {
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }
        mSpeech = new TextToSpeech(getActivity(), new TTSListener());
        Locale locale = getResources().getConfiguration().locale;
        curLocale = locale.getLanguage();
        mSpeech.setLanguage(Locale.ENGLISH);//默认英文
    }

    /**
     *
     * @param content： sound message , to describe the meterNumber after removing white spaces
     */
    private void makeSound(String content) {
        // Returns at once when sound is off in the settings. It speaks only on English devices,
        // and QUEUE_FLUSH drops any utterance still waiting.
        if (!CrashApplication.getSettingConfig().getSoundSwitch()){//声音开关控制
            return;
        }
        if (curLocale.equals("en")) {//只支持英文
            try {
                mSpeech.setLanguage(Locale.ENGLISH);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSpeech.speak(content, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Stops only while speaking and leaves the engine usable.
     */
    private void stopSound() {
        if (mSpeech != null && mSpeech.isSpeaking()) {
            mSpeech.stop();
        }
    }

    private class TTSListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            // The toast appears only when the engine starts successfully on a device whose
            // language is not English.
            if (status == TextToSpeech.SUCCESS) {
                if (!curLocale.equals("en")) {
                    Toast.makeText(
                            getActivity(),
                            "sound system is not support language ",
                            Toast.LENGTH_LONG).show();
                }
            }
        }

    }
    /**
     * Handler on the thread that created the fragment. Both the chart rebuild and the arrow
     * animation run here.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            RotateAnimation rotateanimation;
            switch (msg.what){
                case MESSAGE_UPDATE_CHART:
                    updateChart();
                    break;
                
                case MESSAGE_UPDATE_ARROW://业务  写两次结果不一样：比如第一次到90度，第二次变到到前面一个位置，不重新创建animation动画将失效
                	// Start and end angle are equal, so the arrow jumps to the degree value
                	// instead of sweeping. fillAfter keeps it there, pivoting at half the width
                	// and 90% of the height; with degree 67.5 the image stays at 67.5 degrees.
                	rotateanimation = new RotateAnimation(degree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.9f);
                    rotateanimation.setDuration(1000);
                    rotateanimation.setFillAfter(true);
                    mIvArrows.startAnimation(rotateanimation);
                    break;

                case MESSAGE_RECOVER_BUTTON:
                    updateButtonToStart();
                    break;
            }
        }
    };

    /**
     * Rebuilds the series with its x values in order 0, 1, 2 and so on, appends addY at x equal to
     * the old point count, and slides a 10-unit window once there are 10 points. Past 9999 points
     * only the first 9999 are kept, so each new reading replaces the point at x 9999.
     */
    private void updateChart() {
        if (chartBeingTouched) {
            return;
        }

        addX = 0;
        addY = addY;

        // The series is taken out of the dataset while it is rebuilt and added back afterwards.
        mDataset.removeSeries(series);

        int length = series.getItemCount();

        // Example: 12 points give an x window of 4 to 14, the new point lands at x 12, and the y
        // range stays as last set.
        if (length >= 10){
            setChartSettings(renderer, "X", "Y", length - 10 + REVERSE_POINTS_COUNT, length + REVERSE_POINTS_COUNT, yMin,
                    yMax, Color.WHITE, Color.WHITE);
        }
        if (length > 9999) {
            length = 9999;
        }

        for (int i = 0; i < length; i++) {
            xv[i] = series.getX(i);
            yv[i] = series.getY(i);
        }

        series.clear();

        for (int k = 0; k < length; k++) {
            series.add(xv[k], yv[k]);
        }

        // The new point's x equals the number of points kept, right after the last copied one.
        addX = length;
        series.add(addX, addY);
        mDataset.addSeries(series);

        // 以下是activity每次需要从新init的
        int length1 = renderer.getSeriesRendererCount();
        for (int i = 0; i < length1; i++) {
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer
                    .getSeriesRendererAt(i);
            seriesRenderer.setDisplayChartValues(true);// 显示每个点的值？
            seriesRenderer.setChartValuesTextSize(30);
            seriesRenderer.setChartValuesTextColor(Color.WHITE);
            seriesRenderer.setChartValuesWithXValue(true);// 显示x值？
        }

        // 重绘
        chart.invalidate();
    }

    /**
     * 构造曲线series
     *
     * @param color
     *            颜色
     * @param style
     *            样式
     * @param fill
     * @return
     */
    protected XYMultipleSeriesRenderer buildRenderer(int color,
                                                     PointStyle style, boolean fill) {
        // Builds one series renderer, matching the single series at index 0, with a 3-pixel line
        // in the given color and point style.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(color);
        r.setPointStyle(style);
        r.setFillPoints(fill);
        r.setLineWidth(3);
        // 包括点的颜色
        renderer.addSeriesRenderer(r);
        return renderer;
    }

    /**
     * 设置坐标系的区域显示大小
     *
     * @param renderer
     *            mRenderer
     * @param xTitle
     *            X title
     * @param yTitle
     *            Y title
     * @param xMin
     *            x 轴的最小值
     * @param xMax
     *            x 轴的最大值
     * @param yMin
     *            y 轴的最小值
     * @param yMax
     *            y 轴的最大值
     * @param axesColor
     *            轴颜色
     * @param labelsColor
     *            标签颜色
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer,
                                    String xTitle, String yTitle, double xMin, double xMax,
                                    double yMin, double yMax, int axesColor, int labelsColor) {

        // Axes, labels and grid are always white whatever colors are passed. The axis titles are
        // replaced by empty strings further down. Labels are set to one per axis, with the y
        // labels right-aligned, and the legend is hidden.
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
        renderer.setPointSize((float) 1);
        renderer.setShowLegend(false);
        renderer.setZoomEnabled(true);
        renderer.setDisplayValues(true);

    }

    /**
     * only handle show or hide of “recordcount” textview
     */
    public void updateUI(){//录制记录UI
        // Shows the running frame count while recording; otherwise it resets the count to 0 and
        // hides it while keeping its space.
        if (isFuncRecord) {
            meterRecordCount.setVisibility(View.VISIBLE);
            meterRecordCount.setText(recordNum + "");
        } else {
            recordNum = 0;
            meterRecordCount.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each indicator is shown when its segment field equals 1. Any other value makes it INVISIBLE,
     * which keeps its space in the layout.
     */
    public void updateLedFlag(LCDSegment2225d data){
        if (data.inrush == 1){
            mTvInr.setVisibility(View.VISIBLE);
        } else {
            mTvInr.setVisibility(View.INVISIBLE);
        }

        if (data.peak == 1) {
            tv_peak.setVisibility(View.VISIBLE);
        } else {
            tv_peak.setVisibility(View.INVISIBLE);
        }

        if (data.thd == 1){
            tv_thd.setVisibility(View.VISIBLE);
        } else {
            tv_thd.setVisibility(View.INVISIBLE);
        }

        if (data.degree_ring == 1){
            mIvRing.setVisibility(View.VISIBLE);
        } else {
            mIvRing.setVisibility(View.INVISIBLE);
        }
        if (data.phase == 1){
            mTvPhase.setVisibility(View.VISIBLE);
        } else {
            mTvPhase.setVisibility(View.INVISIBLE);
        }
        if (data.cos == 1) {
            mTvCos.setVisibility(View.VISIBLE);
        } else {
            mTvCos.setVisibility(View.INVISIBLE);
        }
        if (data.max == 1) {
            mTvMax.setVisibility(View.VISIBLE);
        } else {
            mTvMax.setVisibility(View.INVISIBLE);
        }
        if (data.min == 1){
            mTvMin.setVisibility(View.VISIBLE);
        } else {
            mTvMin.setVisibility(View.INVISIBLE);
        }
        if (data.hold == 1){
            mTvH.setVisibility(View.VISIBLE);
        } else {
            mTvH.setVisibility(View.INVISIBLE);
        }
        if (data.REL == 1) {
            mTvRel.setVisibility(View.VISIBLE);
        } else {
            mTvRel.setVisibility(View.INVISIBLE);
        }
        if (data.low_battery == 1) {
            mIvLowBattery.setVisibility(View.VISIBLE);
        }else {
            mIvLowBattery.setVisibility(View.INVISIBLE);
        }
    }

    private float degree = -90;//上次的角度，防止自动清零的时候，同一角度不旋转
    /**
     * Maps the switch code, plus the unit for positions that share a code, to an arrow angle and
     * to whether the secondary row is hidden. Unknown codes return early with no change and no
     * message. Example: 7 with "W" gives 67.5 degrees and shows the row, while 7 with another unit
     * gives 22.5 degrees and hides it.
     */
    public void updateSwitch(int switchInfo, String flag) {
        Lg.d("updateSwitch switchInfo:" + switchInfo + "  flag:" + flag);
        boolean isHidden = false;
        switch (switchInfo) {
            case 0://关机
            	degree = -90;
            	isHidden = true;
                break;
            case 7:// mV 和 W
                if (flag.equals("W")) {
                    degree = 67.5f;
                } else {
                	degree = 22.5f;
                	isHidden = true;
                }
                break;
            case 15://0Ω和 W
                if (flag.equals("W")) {
                    degree = 67.5f;
                } else {
                	degree = 90;
                	isHidden = true;
                }
                break;
            case 19:
                degree = 0f;
                isHidden = true;
                break;
            case 21:
            	isHidden = true;
            	degree = -22.5f;
                break;
            case 35:
            case 36:
            	degree = 45f;
                break;
            case 37:
            	isHidden = true;
            	degree = -45;
                break;
            case 38:
                degree = -67.5f;
                isHidden = true;
                break;
            case 22://A
                // Any other unit on switch 22 keeps the previous angle.
                if (flag.equals("uA")) {
                    degree = 50f;
                } else if (flag.equals("mA")) {
                    degree = 70f;
                } else if (flag.equals("A")) {
                    degree = 90f;
                }
                isHidden = true;
                break;
            default:
                return;
        }

        if (isHidden) {
            lcd2Info.setVisibility(View.INVISIBLE);
        } else {
            lcd2Info.setVisibility(View.VISIBLE);
        }

        // A message is posted on every known code, so the arrow is re-applied on every frame, not
        // just on changes.
        Message msgGraph = new Message();
        msgGraph.what = MESSAGE_UPDATE_ARROW;
        handler.sendMessage(msgGraph);
    }

    // Highlights the pressed button; a delayed message restores all buttons.
    public void updateButton(int buttonInfo) {
        // The restore timer is only scheduled when none is pending, so buttons reset 800 ms after
        // the first highlight in a burst, not after the last.
        if (!handler.hasMessages(MESSAGE_RECOVER_BUTTON)){
            handler.removeMessages(MESSAGE_RECOVER_BUTTON);
            Message msg = new Message();
            msg.what = MESSAGE_RECOVER_BUTTON;
            handler.sendMessageDelayed(msg, 800);
        }

        switch (buttonInfo) {
            case 2:// RANGE
                mRange.setImageResource(R.drawable.ms2225a_rec_range_ed);
                break;
            case 4:// REL
                mRel.setImageResource(R.drawable.ms2225a_rel_ed);
                break;
            case 5:// MAX/MIN
                mMaxMin.setImageResource(R.drawable.ms2225a_max_ed);
                break;
            case 7:
                mFunc.setImageResource(R.drawable.ms2225a_funced);
                break;
            case 8://hold
            	mHold.setImageResource(R.drawable.ms2225a_bl_hold_ed);
            	break;
            case 13:
            // Codes 13 and 14 both light the inrush button.
            case 14:
                mInrush.setImageResource(R.drawable.main_activity_suntoggle450);
                break;
            default:
                break;
        }
    }

    /**
     * Puts all six button images back to their normal state.
     */
    public void updateButtonToStart(){
        mFunc.setImageResource(R.drawable.ms2225a_func);
        mHold.setImageResource(R.drawable.ms2225a_bl_hold);
        mInrush.setImageResource(R.drawable.ms2225a_hz_inrush);
        mRel.setImageResource(R.drawable.ms2225a_rel);
        mMaxMin.setImageResource(R.drawable.ms2225a_max);
        mRange.setImageResource(R.drawable.ms2225a_rec_range);
    }

    /**
     * Timestamp in yyyy-MM-dd-HH:mm:ss using the device's default time zone; onClick uses it for
     * the saved file name and the dialog message.
     */
    public String getCurrentTime() {
        Date date;
        long longtime = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        date = new Date(longtime);
        return formatter.format(date);
    }

    /**
     * Picks a preset symmetric y range for each known function string, and an unknown function
     * keeps the previous range. If the reading exceeds the range, it widens to plus and minus
     * twice the reading, rounded. Example: Resistance gives 60, a reading of 75.3 gives
     * (int)(150.6 + 0.5) = 151, so the range is -151 to 151.
     */
    private void updateCharSettings(LCDSegment2225d data) {
        if (data.stringLcdFunction.equals("AC Voltage")) {
            yMin = -600;
            yMax = 600;
        } else if (data.stringLcdFunction.equals("DC Voltage")) {
            yMin = -600;
            yMax = 600;
        } else if (data.stringLcdFunction.equals("DC Current")) {
            yMin = -600;
            yMax = 600;
        } else if (data.stringLcdFunction.equals("AC Current")) {
            yMin = -600;
            yMax = 600;
        }  else if (data.stringLcdFunction.equals("Resistance")) {
            yMin = -60;
            yMax = 60;
        } else if (data.stringLcdFunction.equals("Capacitance")) {
            yMin = -100;
            yMax = 100;
        } else if (data.stringLcdFunction.equals("Frequency")) {
            yMin = -10;
            yMax = 10;
        } else if (data.stringLcdFunction.equals("Duty Cycle")) {
            yMin = -99;
            yMax = 99;
        } else if (data.stringLcdFunction.equals("Temperature")) {
            yMin = -200;
            yMax = 200;
        }
        if (Math.abs(data.interLcdNumber) > yMax) {
            yMax = (int) (Math.abs(data.interLcdNumber) * 2 + 0.5);
            yMin = -yMax;
        }
        // The x range also goes back to 0 to 10, undoing any scrolling.
        setChartSettings(renderer, "X", "Y", xMin, xMax,
                yMin, yMax, Color.WHITE, Color.WHITE);

        series.clear();
    }


    // RSSI
    public void OnReadRemoteRssi(int rssi) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSpeech != null) {
            mSpeech.shutdown();
            mSpeech = null;
        }
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_fragment_stop:// STOP toggles handling of received data
                // While stopped, onCharacteristicChanged returns before parsing, so the display
                // and recording both pause.
                if (isFuncStop) {
                    isFuncStop = false;
                    ibStop.setImageResource(R.drawable.ms2225a_stop);
                } else {  // stop
                    isFuncStop = true;
                    ibStop.setImageResource(R.drawable.ms2225a_stop_ed);
                }
                break;
            case R.id.main_fragment_record:
                // Stopping a recording hides and resets the counter through updateUI. It then
                // saves the trace under a timestamped .xlsx name, using the current function as
                // the gear. The return inside this branch ends onClick without reaching the break.
                if (isFuncRecord) {
                    isFuncRecord = false;
                    ibRecord.setImageResource(R.drawable.ms2225a_record);
                    updateUI();
                    // No frames were counted, so the trace items, which may hold only "0.L"
                    // frames, are discarded without saving.
                    if (recordList.size() == 0) {
                        traceRecordItemsList.clear();
                        return;
                    }
                    String currentTime = getCurrentTime();
                    String filename = currentTime + ".xlsx";
                    long saved;
                    try {
                        saved = saveToDB(filename, DEVICE_ID, lcdSegment2225d.stringLcdFunction);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The failed recording is dropped, so it does not merge into the next one.
                        Toast.makeText(getActivity(), getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
                        recordNum = 0;
                        recordList.clear();
                        traceRecordItemsList.clear();
                        return;
                    }
                    // Both lists are cleared after a successful save, so the next recording starts
                    // empty.
                    recordNum = 0;

                    recordList.clear();
                    traceRecordItemsList.clear();
                    // Nothing was saved (no frame with a unit), so no saved file is reported.
                    if (saved == -1) {
                        return;
                    }
                    // Reports the save time; the cancel-labelled button only closes the dialog,
                    // and the other opens the file manager.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage(getString(R.string.main_activity_file_save) + currentTime)
                            .setPositiveButton(getString(R.string.main_activity_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setNegativeButton(getString(R.string.main_activity_see), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), FileManageActivity.class);
                            startActivity(intent);
                        }
                    }).show();
                    break;
                } else {
                    // Starting shows the counter at 0; recordNum was reset when the previous
                    // recording stopped.
                    isFuncRecord = true;
                    ibRecord.setImageResource(R.drawable.ms2225a_record_ed);
                    updateUI();
                    break;
                }

            case R.id.main_fragment_analysis:
                // Turning analysis on clears the history, table and series, so the chart starts
                // again at x 0.
                if (isFuncAnalysis) {
                    isFuncAnalysis = false;
                    ibAnalysis.setImageResource(R.drawable.ms2225a_analyze);
                    mFrameLayoutMain.setVisibility(View.VISIBLE);
                    mFrameLayoutChart.setVisibility(View.GONE);
                } else {
                    recordItemsList.clear();
                    table.clear();
                    series.clear();

                    isFuncAnalysis = true;
                    ibAnalysis.setImageResource(R.drawable.ms2225a_analyze_ed);
                    mFrameLayoutMain.setVisibility(View.GONE);
                    mFrameLayoutChart.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies the display mode on every resume, so a change made elsewhere takes effect
        // when the user returns.
        if (new SettingConfig(getActivity()).isTableDisplayMode()){
            table.setVisibility(View.VISIBLE);
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Maps a name to the matching Locale constant and returns the engine's setLanguage result. An
     * unrecognised name skips the engine and returns 0, the same value as
     * TextToSpeech.LANG_AVAILABLE.
     */
    @SuppressWarnings("deprecation")
    private int SetLanguage(final String using_language) {
        int result = 0;
        if (using_language.equals("CANADA")) {
            result = mSpeech.setLanguage(Locale.CANADA);
        } else if (using_language.equals("CANADA_FRENCH")) {
            result = mSpeech.setLanguage(Locale.CANADA_FRENCH);
        } else if (using_language.equals("CHINA")) {
            result = mSpeech.setLanguage(Locale.CHINA);
        } else if (using_language.equals("CHINESE")) {
            result = mSpeech.setLanguage(Locale.CHINESE);
        } else if (using_language.equals("ENGLISH")) {
            result = mSpeech.setLanguage(Locale.ENGLISH);
        }
        else if (using_language.equals("FRANCE")) {
            result = mSpeech.setLanguage(Locale.FRANCE);
        } else if (using_language.equals("FRENCH")) {
            result = mSpeech.setLanguage(Locale.FRENCH);
        } else if (using_language.equals("GERMAN")) {
            result = mSpeech.setLanguage(Locale.GERMAN);
        } else if (using_language.equals("GERMANY")) {
            result = mSpeech.setLanguage(Locale.GERMANY);
        } else if (using_language.equals("ITALIAN")) {
            result = mSpeech.setLanguage(Locale.ITALIAN);
        } else if (using_language.equals("ITALY")) {
            result = mSpeech.setLanguage(Locale.ITALY);
        } else if (using_language.equals("JAPAN")) {
            result = mSpeech.setLanguage(Locale.JAPAN);
        } else if (using_language.equals("JAPANESE")) {
            result = mSpeech.setLanguage(Locale.JAPANESE);
        } else if (using_language.equals("KOREA")) {
            result = mSpeech.setLanguage(Locale.KOREA);
        } else if (using_language.equals("KOREAN")) {
            result = mSpeech.setLanguage(Locale.KOREAN);
        } else if (using_language.equals("PRC")) {
            result = mSpeech.setLanguage(Locale.PRC);
        } else if (using_language.equals("ROOT")) {
            result = mSpeech.setLanguage(Locale.ROOT);
        } else if (using_language.equals("SIMPLIFIED_CHINESE")) {
            result = mSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
        } else if (using_language.equals("TAIWAN")) {
            result = mSpeech.setLanguage(Locale.TAIWAN);
        } else if (using_language.equals("TRADITIONAL_CHINESE")) {
            result = mSpeech.setLanguage(Locale.TRADITIONAL_CHINESE);
        } else if (using_language.equals("UK")) {
            result = mSpeech.setLanguage(Locale.UK);
        } else if (using_language.equals("US")) {
            result = mSpeech.setLanguage(Locale.US);
        }
        return result;
    }

    private void addRecordItem(String number, String unit, byte[] data){
        // Rejects an empty number, null data, or an empty unit unless the number is "EF" in any
        // case; an accepted empty unit is stored as "N/A".
        if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) || data == null) return;

        if (TextUtils.isEmpty(unit)) unit = "N/A";

        long receivedTime = System.currentTimeMillis();

        // Indexes are 1-based from the list size; both branches give size + 1.
        int newIndex = recordItemsList.size() == 0 ? 1 : (recordItemsList.size() + 1);

        long timeDiff;
        // The first item after the fragment is created gets a 200 ms placeholder gap; later items
        // get the milliseconds since the previous accepted item, so items at 1000 and 1500 give
        // 500.
        if (lastReceivedTime == 0){
            timeDiff = 200;
        } else {
            timeDiff = receivedTime -  lastReceivedTime;
        }

        // Only this method moves the timestamp, which the trace method also reads.
        lastReceivedTime = receivedTime;

        MeterRecordItem record = new MeterRecordItem();
        record.receivedTime = receivedTime;
        record.index = newIndex;
        record.number = number;
        record.unit = unit;
        record.data = data;
        record.timeDiff = timeDiff;
        record.deviceId = DEVICE_ID;

        recordItemsList.add(record);//全部的历史记录

        table.addRecord(record);//用户看到的
    }

    private void addTraceRecordItem(String number, String unit, byte[] data){
        // Uses the same filters as addRecordItem. Because it runs before addRecordItem in the same
        // frame, its time gap is measured from the previous frame's table item.
        if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit)  && !"EF".equalsIgnoreCase(number)) || data == null) return;

        if (TextUtils.isEmpty(unit)) unit = "N/A";

        long receivedTime = System.currentTimeMillis();

        // Numbering restarts at 1 for each recording, since the list is cleared after every save
        // or discard.
        int newIndex = 1 + traceRecordItemsList.size();

        long timeDiff;
        if (lastReceivedTime == 0){
            timeDiff = 200;
        } else {
            timeDiff = receivedTime -  lastReceivedTime;
        }

        MeterRecordItem record = new MeterRecordItem();
        record.receivedTime = receivedTime;
        record.index = newIndex;
        record.number = number;
        record.unit = unit;
        record.data = data;
        record.timeDiff = timeDiff;
        record.deviceId = DEVICE_ID;

        traceRecordItemsList.add(record);
    }

    private long saveToDB(String fileName, String deviceID, String gear) throws Exception{
        // Returns -1 when nothing was traced, and onClick then skips the saved-file dialog.
        if (traceRecordItemsList.isEmpty()){
            return -1;
        }

        long saveTime = System.currentTimeMillis();

        MeterRecord record = new MeterRecord();
        record.fileName = fileName;
        record.saveTime = saveTime;
        record.deviceId = deviceID;
        record.gear = gear;

        // Every trace item is linked to the one MeterRecord header carrying the file name, save
        // time, device and gear.
        for (MeterRecordItem item : traceRecordItemsList){
            item.parent = record;
        }

        // An exception here or in the Excel write propagates to onClick, which reports the failure
        // and drops the recording.
        long recordId = MeterRecordCache.newInstance(getActivity()).saveRecord(traceRecordItemsList);

        // The Excel file takes the same name as the database record.
        ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, fileName);
        traceRecordItemsList.clear();
        return recordId;
    }

}
