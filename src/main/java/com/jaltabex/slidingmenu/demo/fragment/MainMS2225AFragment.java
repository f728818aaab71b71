/*
 * Drives a live meter screen from 18-byte packets passed to onCharacteristicChanged, which parses
 * each one into the shared LCDSegment lcddata. Every packet refreshes the indicator flags, needle
 * angle and button highlights; only packets that pass the sampling-rate throttle and are not on
 * hold also update the number, speech, recording and analysis. The handler serialises three UI
 * jobs: appending a chart point, rotating the needle and resetting button images. Recording
 * collects trace items that the record button's stop path saves to the database and an .xlsx file.
 * The analysis mode feeds a line chart and a MeterTableView that share one container, with only
 * one of them visible.
 */
package com.jaltabex.slidingmenu.demo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import com.jaltabex.slidingmenu.bluetooth.le.LCDSegment;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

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
 * Fragment whose state is shared between the packet callback, the UI-thread runnable it posts, the
 * handler and the click handler. The stop, record and analysis flags decide which of these paths
 * run for each packet.
 */
public class MainMS2225AFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "MainFragment";
    private static final boolean D = true;


    /**
     * Written as the device id into every record item and into each saved MeterRecord.
     */
    private static final String DEVICE_ID = "c052";


    private ImageView needleView;
    private ImageView mRange;
    private ImageView mSun;
    private ImageView mFunc;
    private ImageView mBluetooth;
    private ImageView mHzduty;
    private ImageView mRelc;
    private ImageButton ibStop;
    private ImageButton ibRecord;
    private ImageButton ibAnalysis;
    TextView MeterNumber;//测量值

    TextView MeterRxCount;
    private TextView mIvLowPower;
    private ImageView mIvBluetooth;
    private TextView mTvMax;
    private TextView mTvMin;
    private TextView mTvH;

    TextView MeterFunction;
    /**
     * Counts the buffers appended to recordList during the current recording and is shown in
     * MeterRxCount. It is reset to 0 when recording stops.
     */
    private int recordNum;//记录添加个数

    private TextView tv_unit;
    private TextView tv_function;


    private Timer timer;
    private MediaPlayer mp;
    View view;


    /**
     * Latest parsed reading, read by every update path. It must be non-null before packets arrive;
     * onCreateView ensures this through initSource and updateState while mBLEState is still false.
     */
    private LCDSegment lcddata;
    private int rxCount = 0;

    private TextToSpeech mSpeech = null;
    /**
     * Time of the last packet accepted by isGetData; the sampling interval is measured from here.
     */
    long mCurrentMilliSeconds = System.currentTimeMillis();

    /**
     * Time of the last spoken reading; isMakeSound measures its 4000 ms gap from here.
     */
    long mSoundMilliSeconds = System.currentTimeMillis();
    private Dialog alertDialog = null;
    /**
     * Dialog category chosen by isShowDialog: 1 to 4, or 0 before the first classification. A
     * dialog is shown only when this value changes.
     */
    private int currentSwitch = 0;
    /**
     * When true, onCharacteristicChanged drops every packet, so even the flags and needle stop
     * updating.
     */
    Boolean isFuncStop = false;
    /**
     * While true, each sampled reading is added to the trace list, and readings other than "0.L"
     * are also added to recordList.
     */
    Boolean isFuncRecord = false;
    /**
     * While true, sampled readings are plotted and the chart range follows the function text;
     * onActivityCreated also turns it on in landscape.
     */
    Boolean isFuncAnalysis = false;
    private FrameLayout mFramelayout_main;
    private FrameLayout mFramelayout_chart;

    /**
     * Connection state pushed in through onStateChanged. While it is false, updateState resets the
     * display to a blank reading.
     */
    private Boolean mBLEState = false;
    /**
     * Holds the raw buffers of recorded readings other than "0.L". On stop only its size is
     * checked, and saving is skipped when it is empty.
     */
    private List<byte[]> recordList = new ArrayList<byte[]>();

    private GraphicalView chart;
    private XYSeries series;
    /**
     * Scratch arrays that updateChart uses to copy the series out and back in. Their size is the
     * reason the copy is capped at 9999 points.
     */
    double[] xv = new double[10000];
    double[] yv = new double[10000];

    private XYMultipleSeriesDataset mDataset;

    private XYMultipleSeriesRenderer renderer;
    private MeterTableView table;

    private String title = "";
    /**
     * addY carries the newest value from the packet runnable to updateChart through handler
     * message 1. updateChart overwrites addX with the point count before using it.
     */
    private double addX = -1;
    private double addY;
    /**
     * Function text of the previous fully processed reading. A different text makes the analysis
     * path reset the chart range and clear the chart and table.
     */
    private String last_stringLcdFunction = "";
    /**
     * Initial axis window; updateCharSettings replaces yMin and yMax and restores the X window to
     * xMin..xMax.
     */
    private double xMin = 0;
    private double xMax = 10;
    private double yMin = -200;
    private double yMax = 200;
    /**
     * Set while a finger is down on the chart so that updateChart skips refreshing during point
     * inspection.
     */
    private boolean chartBeingTouched = false;
    /**
     * recordItemsList backs the table view; traceRecordItemsList collects the items of the current
     * recording and is what saveToDB persists.
     */
    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();
    private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<MeterRecordItem>();
    /**
     * Time of the previous item added by addRecordItem, used for timeDiff. Only addRecordItem
     * updates it, and clearing the lists does not reset it.
     */
    private long lastReceivedTime = 0;
    private boolean showTable = true;


    /**
     * Right-hand padding of the scrolling X window. With 25 points the window runs from 17 to 27,
     * so the newest point sits two units from the edge.
     */
    private static final float REVERSE_POINTS_COUNT = 2;


    /**
     * Device language code captured in initSound; speech is produced only when it is "en".
     */
    private String curLocale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // Decides whether the table or the chart starts visible in initView; onResume applies the
        // setting again each time.
        showTable = new SettingConfig(activity).isTableDisplayMode();
        Configuration cfg = activity.getResources().getConfiguration();
        // In landscape, analysis starts enabled without the frame layouts being swapped, so
        // readings feed the chart and table from the start.
        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isFuncAnalysis = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view fields are filled from this layout in initView. Both initSource and updateState
        // write to them, so initView must run first.
        view = inflater.inflate(R.layout.mainc052_activity, null);
        initView();
        initLoaction();

        initSource();
        initSound();

        return view;
    }

    /**
     * Releases any previous player before creating a new one, then resets the display through
     * updateState.
     */
    private void initSource() {
        if (mp != null) {
            mp.release();
        }
        mp = MediaPlayer.create(getActivity(), R.raw.ding);
        updateState();
    }

    /**
     * When disconnected, replaces lcddata with a fresh segment, shows its default texts, moves the
     * needle to the switch-0 angle and refreshes the flags. When connected it changes nothing, and
     * the next packet fills the display.
     */
    private void updateState() {

        if (!mBLEState) {
            lcddata = new LCDSegment();
            MeterNumber.setText(lcddata.stringLcdNumber);
            tv_function.setText(lcddata.stringLcdFunction);
            tv_unit.setText(lcddata.stringLcdUnit);
            updateSwitch(0, "");
            updateLedFlag(lcddata);

        }
    }

    private void initDisconnectState() {
        MeterNumber.setText("");
        tv_function.setText("OFF");
        tv_unit.setText("");
        updateSwitch(0, "");
        updateLedFlag(lcddata);

    }

    /**
     * Looks up every widget and builds the chart renderer. The chart and the table are both added
     * to ll_chart, and one of them is hidden according to showTable.
     */
    private void initView() {
        mTvMax = (TextView) view.findViewById(R.id.tv_max);
        mTvMin = (TextView) view.findViewById(R.id.tv_min);
        mTvH = (TextView) view.findViewById(R.id.tv_h);
        mIvLowPower = (TextView) view.findViewById(R.id.tv_rel);
        mIvBluetooth = (ImageView) view.findViewById(R.id.iv_bluetooth);
        MeterNumber = (TextView) view.findViewById(R.id.textNumber1);
        Typeface mTypeFace = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf");
        MeterNumber.setTypeface(mTypeFace);
        MeterRxCount = (TextView) view.findViewById(R.id.textRxCount1);

        ibStop = (ImageButton) view.findViewById(R.id.main_fragment_stop);
        ibStop.setOnClickListener(this);
        ibRecord = (ImageButton) view.findViewById(R.id.main_fragment_record);
        ibRecord.setOnClickListener(this);
        ibAnalysis = (ImageButton) view.findViewById(R.id.main_fragment_analysis);
        ibAnalysis.setOnClickListener(this);

        needleView = (ImageView) view.findViewById(R.id.iv_arrows);
        mFunc = (ImageView) view.findViewById(R.id.iv_mainactivity_func);
        mBluetooth = (ImageView) view.findViewById(R.id.iv_mainactivity_bluetooth);
        mRange = (ImageView) view.findViewById(R.id.iv_mainactivity_range);
        mRelc = (ImageView) view.findViewById(R.id.iv_mainactivity_relc);
        mSun = (ImageView) view.findViewById(R.id.iv_mainactivity_sun);
        mHzduty = (ImageView) view.findViewById(R.id.iv_mainactivity_hzduty);
        tv_unit = (TextView) view.findViewById(R.id.tv_unit);
        tv_function = (TextView) view.findViewById(R.id.tv_state_hint);

        mFramelayout_main = (FrameLayout) view.findViewById(R.id.framelayout_main);
        mFramelayout_chart = (FrameLayout) view.findViewById(R.id.framelayout_chart);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_chart);
        series = new XYSeries(title);

        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);

        int color = Color.GREEN;

        // One green renderer with filled circle points, matching the single series in mDataset.
        renderer = buildRenderer(color, PointStyle.CIRCLE, true);
        renderer.setBackgroundColor(Color.parseColor("#303030"));
        renderer.setApplyBackgroundColor(true);
        renderer.setMarginsColor(Color.argb(0, 0xF3, 0xF3, 0xF3));

        renderer.setChartTitleTextSize(30);
        renderer.setAxisTitleTextSize(25);
        renderer.setLegendTextSize(60);
        int[] margins = {50, 50, 50, 30};//top,left,bottom,right
        renderer.setMargins(margins);

        renderer.setXLabelsColor(Color.WHITE);
        renderer.setYLabelsColor(0, Color.WHITE);
        renderer.setLabelsTextSize(20);//上下标签字体大小
        // Applies the initial window: X 0 to 10 and Y -200 to 200.
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);

        renderer.setXAxisOffsetFromBottom(0.5f);//x轴下沿坐标设置

        chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);



        /*
         *   set touch listener
         */
        chart.setOnTouchListener(new View.OnTouchListener() {

            // Tracks touch state for updateChart. Returning false lets the chart still receive the
            // event for its own pan, zoom and click handling.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        chartBeingTouched = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        chartBeingTouched = false;
                }
                return false;
            }
        });
        renderer.setClickEnabled(true);
        renderer.setSelectableBuffer(30);
        // On a tap, marks an X position on the renderers. A point within the 30-pixel selectable
        // buffer marks its own series at its X value; otherwise the touch X is rounded and marked
        // on every series. For example, a touch at 3.6 marks X 4.
        chart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
                if (seriesSelection == null) {
                    // Maps the touch position to chart coordinates for scale 0, giving x in xy[0]
                    // and y in xy[1].
                    double[] xy = chart.toRealPoint(0);
                    Log.d(TAG, "no selection found! real point: " + xy[0] + ", " + xy[1]);
                    int x = (int) Math.round(xy[0]);
                    int count = renderer.getSeriesRendererCount();
                    for (int i = 0; i < count; i++) {
                        XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
                        seriesRenderer.setCurrentTouchXValue(x);
                    }
                } else {
                    Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
                    Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
                    Log.e(TAG, "XXXX: " + seriesSelection.getXValue());
                    int count = renderer.getSeriesRendererCount();
                    int whichSeries = seriesSelection.getSeriesIndex();
                    // Guards against a selection index outside the configured renderers before
                    // casting.
                    if (whichSeries >= 0 && whichSeries < count) {
                        XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(whichSeries);
                        seriesRenderer.setCurrentTouchXValue(seriesSelection.getXValue());
                    }
                }
            }

        });
        layout.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        table = new MeterTableView(getActivity());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The table is inset by 14 dp on each side, converted to pixels for this device.
        params.leftMargin = (int) MeterTableView.convertDpToPixel(14, getActivity());
        params.rightMargin = params.leftMargin;

        layout.addView(table, params);

        // Only one of the chart and the table is visible at a time; both stay attached, and the
        // table receives rows in either mode.
        if (showTable) {
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
        }


    }


    /**
     * Stores the connection state from the owner; on false the display resets through updateState.
     */
    public void onStateChanged(Boolean state) {
        this.mBLEState = state;
        updateState();

    }

    /**
     * Throttles processing to the sampling rate, read as samples per minute: the interval is 60000
     * / rate ms, so a rate of 120 gives 500 ms. A true result also moves the reference time, so
     * each call counts as taking a sample. The rate must be positive, because integer division by
     * 0 throws ArithmeticException.
     */
    public boolean isGetData() {
        long lCurrentMilliSeconds = System.currentTimeMillis();
        int rate = CrashApplication.getApplication().getSettingConfig().getSmaplingRate();
        int intevalMS = 60 * 1000 / rate;
        if (lCurrentMilliSeconds - mCurrentMilliSeconds < intevalMS) {
            return false;
        }
        mCurrentMilliSeconds = lCurrentMilliSeconds;
        return true;

    }

    /**
     * Allows speech at most once every 4000 ms and resets the timer only when it returns true.
     */
    public boolean isMakeSound() {
        long lCurrentMilliSeconds = System.currentTimeMillis();
        if (lCurrentMilliSeconds - mSoundMilliSeconds < 4000) {
            return false;
        }
        mSoundMilliSeconds = lCurrentMilliSeconds;
        return true;

    }

    /**
     * Classifies the current switch position into dialog categories 1 to 4 and reports true only
     * on the first classification or a change. For example, switch 24 followed by 25 is type 2
     * both times, so only one dialog appears. The type argument is replaced, and unit is not read.
     */
    private boolean isShowDialog(int type, String unit) {

        // Returns before classifying while the main frame is hidden or the phone is landscape.
        // Because currentSwitch is not updated then, a change made during analysis triggers its
        // dialog once the main frame is back.
        if (mFramelayout_main == null || mFramelayout_main.getVisibility() != View.VISIBLE) {
            return false;
        }
        Activity activity = getActivity();
        if (activity != null) {
            Configuration cfg = getActivity().getResources().getConfiguration();
            //如果手机横屏则不显示dialog
            if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return false;
            }
        }

        if (lcddata.switchInfo == 26) {
            type = 1;
        } else if ((lcddata.switchInfo == 24) || (lcddata.switchInfo == 25) || ("hEF".equalsIgnoreCase(lcddata.stringLcdFunction))) {
            type = 2;
        } else {
            type = 3;
        }
        // The NCV function text overrides any switch-based category.
        if ("NCV".equalsIgnoreCase(lcddata.stringLcdFunction)) {
            type = 4;
        }
        if (currentSwitch == 0) {
            currentSwitch = type;
            return true;
        }
        if (currentSwitch != type) {
            currentSwitch = type;
            return true;
        }

        return false;
    }

    /**
     * Stops speech, replaces any open dialog with a GIF dialog for categories 1 to 3 and plays the
     * chime. Category 4 only closes an existing dialog and plays no sound.
     */
    private void showDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Configuration cfg = activity.getResources().getConfiguration();
        //如果手机横屏则不显示dialog
        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        stopSound();

        if (currentSwitch == 1) {
            GifImageButton iv = new GifImageButton(getActivity());
            iv.setImageResource(R.drawable.gif_c052_a);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check).setView(iv)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            alertDialog.show();
        } else if (currentSwitch == 2) {
            GifImageButton iv = new GifImageButton(getActivity());
            iv.setImageResource(R.drawable.gif_c052_ua);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check).setView(iv)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            alertDialog.show();
        } else if (currentSwitch == 3) {
            GifImageButton iv = new GifImageButton(getActivity());
            iv.setImageResource(R.drawable.gif_c052_o);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check).setView(iv)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            alertDialog.show();
        } else if (currentSwitch == 4) {
            hideDialog();
            return;
        }
        // The chime plays only after one of the GIF dialogs has been created; category 4 returns
        // before this line.
        mp.start();


    }

    /**
     * The reference is cleared only when the dialog is still showing. A dialog closed by its
     * button keeps its reference until it is replaced.
     */
    private void hideDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Ignores packets while detached or stopped, and any buffer that is not exactly 18 bytes.
     * Parsing happens before the throttle check so that throttled and held packets still refresh
     * the flags, needle and buttons. Only sampled packets that are not on hold reach the UI-thread
     * block that updates the number, speech, recording and analysis.
     */
    public void onCharacteristicChanged(final byte[] buffer) {

        if (getActivity() == null) {
            return;
        }
        if (isFuncStop) {
            return;
        }


        if (buffer.length != 18) {
            return;
        }

        lcddata.parseLCDData(buffer);

        if (!isGetData()) {
            updateLedFlag(lcddata);
            updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
            updateButton(lcddata.buttonInfo);
            return;
        }
        // While the meter holds, the frozen reading is not recorded, spoken or plotted again.
        if (lcddata.hold == 1) {
            Log.v("debug", "holding");
            updateLedFlag(lcddata);
            updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);//判断开关档位,更新开关
            updateButton(lcddata.buttonInfo);
            return;
        }

        if (getActivity() != null)

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rxCount++;
                    MeterNumber.setText(lcddata.stringLcdNumber);
                    tv_function.setText(lcddata.stringLcdFunction);

                    tv_unit.setText(lcddata.stringLcdUnit);

                    updateLedFlag(lcddata);


                    updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);//判断开关档位,更新开关
                    updateButton(lcddata.buttonInfo);
                    // Speaks the number followed by the unit converted to English, for example the
                    // number then its unit word.
                    if (isMakeSound()) {

                        String stringLcdUnit = DataCenterUtil.getEnglishUnit(lcddata.stringLcdUnit, getActivity());

                        makeSound(lcddata.stringLcdNumber + stringLcdUnit);
                    }
                    // A trace item is added for every reading that passes addTraceRecordItem's
                    // checks, "0.L" included, but recordList only grows for other readings. A
                    // recording made only of "0.L" readings is therefore discarded on stop.
                    if (isFuncRecord) {
                        addTraceRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, buffer);

                        if (!"0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
                            recordList.add(buffer);
                            recordNum++;
                            updateUI();

                        }
                    }
                    if (isFuncAnalysis) {
                        // Returning here ends the runnable, so a "0.L" reading in analysis mode
                        // also skips the function update, the table row and the dialog check.
                        if ("0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
                            return;
                        }
                        // A change of function text resets the Y range and clears the table rows,
                        // item list and series, so readings from different functions never share a
                        // chart.
                        if (!lcddata.stringLcdFunction.equals(last_stringLcdFunction)) {
                            updateCharSettings(lcddata);
                            recordItemsList.clear();
                            table.clear();
                            series.clear();

                        }

                        // Handler message 1 later appends addY through updateChart; addY must be
                        // set before the message is sent.
                        addY = lcddata.interLcdNumber;
                        Message message = new Message();
                        message.what = 1;

                        handler.sendMessage(message);
                    }
                    last_stringLcdFunction = lcddata.stringLcdFunction;

                    // Every sampled reading, even outside analysis, adds a row to the table
                    // through addRecordItem.
                    addRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, buffer);
                    if (isShowDialog(lcddata.switchInfo, lcddata.stringLcdUnit)) {
                        showDialog();
                    }
                }
            });

    }

    /**
     * Shuts down any previous engine before creating one. The device language is stored for
     * makeSound and TTSListener, while the engine is always set to English.
     */
    private void initSound() {
        if (mSpeech != null) {
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }
        mSpeech = new TextToSpeech(getActivity(), new TTSListener());
        Locale locale = getResources().getConfiguration().locale;
        curLocale = locale.getLanguage();
        mSpeech.setLanguage(Locale.ENGLISH);

    }

    /**
     * Speaks only when sound is enabled in settings and the device language is English.
     * QUEUE_FLUSH drops any utterance still queued.
     */
    private void makeSound(String str) {
        SettingConfig config = CrashApplication.getApplication().getSettingConfig();
        if (config.getSoundSwitch() && curLocale.equals("en")) {
            try {
                mSpeech.setLanguage(Locale.ENGLISH);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSpeech.speak(str, TextToSpeech.QUEUE_FLUSH, null);
        }

    }

    private void stopSound() {
        if (mSpeech != null)
            if (mSpeech.isSpeaking())
                mSpeech.stop();
    }


    /**
     * Runs UI work posted by the packet path: message 1 plots the newest value, 2 sets the needle
     * to degree, and 3 restores the default button images.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateChart();
                    super.handleMessage(msg);
                    break;
                case 2:
                    //旋转指针
                    RotateAnimation animation = new RotateAnimation(degree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.9f);
                    animation.setDuration(1000);
                    animation.setFillAfter(true);
                    needleView.startAnimation(animation);
                    break;

                case 3:
                    // Because updateButton always posts this message, a toggled button image lasts
                    // only until the handler runs.
                    updateButtonToStart();
                    break;
            }
        }
    };

    /**
     * Re-adds the series with the new point at x equal to the old point count. Once 10 points
     * exist, the X window scrolls: with 12 points it spans 4 to 14 and the new point lands at 12.
     * The Y range stays at the current yMin and yMax.
     */
    private void updateChart() {
        /*
         *   if user is touching chart, don't refresh to avoid
         *   update the series while user searching specific point
         */
        if (chartBeingTouched) {
            return;
        }
        addX = 0;
        addY = addY;

        mDataset.removeSeries(series);

        int length = series.getItemCount();

        if (length >= 10) {

            setChartSettings(renderer, "X", "Y", length - 10 + REVERSE_POINTS_COUNT, length + REVERSE_POINTS_COUNT, yMin, yMax, Color.WHITE,
                    Color.WHITE);
        }

        // The copy is capped by the 10000-slot scratch arrays. When the series already holds 10000
        // points, only the first 9999 are copied back, so each new reading replaces the last point
        // at x 9999.
        if (length > 9999) {
            length = 9999;
        }
        for (int i = 0; i < length; i++) {
            xv[i] = series.getX(i);
            yv[i] = series.getY(i);
        }

        series.clear();

        for (int i = 0; i < length; i++) {
            series.add(xv[i], yv[i]);
        }

        addX = length;

        series.add(addX, addY);
        mDataset.addSeries(series);

        // Turns on value labels, including the X value, for each series renderer on every refresh.
        int length1 = renderer.getSeriesRendererCount();
        for (int i = 0; i < length1; i++) {
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);

            seriesRenderer.setDisplayChartValues(true);
            seriesRenderer.setChartValuesTextSize(30);
            seriesRenderer.setChartValuesTextColor(Color.WHITE);
            seriesRenderer.setChartValuesWithXValue(true);
        }

        chart.invalidate();
    }


    /**
     * Builds a multi-series renderer with one series renderer of the given colour and point style
     * and a 3-pixel line.
     */
    protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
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
     * Applies the axis window and the shared chart styling. Axes, labels and grid are set to white
     * whatever colours are passed in, and both axis titles end up empty because they are reset
     * below.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle, double xMin, double xMax, double yMin, double yMax,
                                    int axesColor, int labelsColor) {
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
        //设置x轴、y轴标签数量
        renderer.setXLabels(10);
        renderer.setYLabels(10);

        renderer.setXTitle("");//x轴坐标轴标题
        renderer.setYTitle("");//y轴坐标轴标题

        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setPointSize((float) 1.0);
        renderer.setShowLegend(false);

        renderer.setZoomEnabled(true);//放大缩小按钮
        renderer.setDisplayValues(true);//显示数值
    }

    /**
     * Shows the running record count while recording. Otherwise it hides the count and resets
     * recordNum to 0.
     */
    public void updateUI() {
        if (isFuncRecord) {
            MeterRxCount.setVisibility(view.VISIBLE);
            MeterRxCount.setText(recordNum + "");
        } else {
            recordNum = 0;
            MeterRxCount.setVisibility(view.INVISIBLE);

        }
    }


    /**
     * Each flag shows its indicator only when it equals 1; any other value hides it.
     */
    public void updateLedFlag(LCDSegment lcdseg) {

        if (lcdseg.max == 1) {
            mTvMax.setVisibility(view.VISIBLE);
        } else {
            mTvMax.setVisibility(view.INVISIBLE);
        }
        if (lcdseg.min == 1) {
            mTvMin.setVisibility(view.VISIBLE);
        } else {
            mTvMin.setVisibility(view.INVISIBLE);
        }
        if (lcdseg.hold == 1) {
            mTvH.setVisibility(view.VISIBLE);
        } else {
            mTvH.setVisibility(view.INVISIBLE);
        }
        if (lcdseg.low_battery == 1) {
            mIvLowPower.setVisibility(view.VISIBLE);
        } else {
            mIvLowPower.setVisibility(view.INVISIBLE);
        }
    }

    private class NeedleTask extends TimerTask {

        @Override
        public void run() {
            Message message = new Message();
            message.what = 2;

            handler.sendMessage(message);
        }
    }

    /**
     * Target needle angle, written by updateSwitch and read by handler message 2 when that message
     * runs. A newer updateSwitch before then wins.
     */
    private float degree = -90;

    /**
     * Maps switch codes to needle angles from -90 to 90 in steps of 20 and then posts a needle
     * update. Unknown codes return without posting, so the needle keeps its last angle.
     */
    public void updateSwitch(int switchInfo, String unit) {
        switch (switchInfo) {
            case 0:                        //OFF
            {
                degree = -90;
                break;
            }
            case 3:
            {
                degree = -70;
                break;
            }
            case 1:
            {
                degree = -50;
                break;
            }
            case 15:
            {
                degree = -30;
                break;
            }
            case 19:
            {
                degree = -10;
                break;
            }
            case 7:
            {
                degree = 10;
                break;
            }
            case 26:
            {
                degree = 90;
                break;
            }
            case 18:
            {
                degree = 30;
                break;
            }
            case 24:
            {
                degree = 50;
                break;
            }
            case 25:
            {
                degree = 70;
                break;
            }
            default:
                return;

        }
        Message message = new Message();
        message.what = 2;
        handler.sendMessage(message);


    }

    /**
     * Swaps in the toggled image of the one button matching the code, then always posts message 3.
     * Any highlight therefore reverts once the handler runs, and unlisted codes only trigger the
     * reset.
     */
    public void updateButton(int buttonInfo) {
        switch (buttonInfo) {
            case 7:
            {
                mFunc.setImageResource(R.drawable.main_activity_funcc052_toggle);
                break;
            }
            case 4:
            {
                mRelc.setImageResource(R.drawable.main_activity_relc052_toggle);

                break;
            }
            case 8:
            {
                mSun.setImageResource(R.drawable.main_activity_sunc052_toggle);

                break;
            }


            case 2:
            {
                mRange.setImageResource(R.drawable.main_activity_rangec052_toggle);

                break;
            }
            case 16:
            {
                mHzduty.setImageResource(R.drawable.main_activity_hzdutyc052_toggle);

                break;
            }


        }
        Message message = new Message();
        message.what = 3;
        handler.sendMessage(message);
    }

    /**
     * Restores the default image of all six indicator buttons, including Bluetooth, which
     * updateButton never toggles.
     */
    public void updateButtonToStart() {
        mFunc.setImageResource(R.drawable.main_activity_funcc052);
        mBluetooth.setImageResource(R.drawable.main_activity_bluetoothc052);
        mRange.setImageResource(R.drawable.main_activity_rangec052);
        mRelc.setImageResource(R.drawable.main_activity_relc052);
        mSun.setImageResource(R.drawable.main_activity_sunc052);
        mHzduty.setImageResource(R.drawable.main_activity_hzdutyc052);
    }


    /**
     * Timestamp used as the export file name and in the save message, formatted with the default
     * locale. Two recordings saved in the same second get the same name.
     */
    public String getCurrentTime() {
        long lCurrentMilliSeconds = System.currentTimeMillis();
        //SimpleDateFormat时间格式转换类
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        //lCurrentMilliSeconds是Long型时间
        java.sql.Date currentDate = new java.sql.Date(lCurrentMilliSeconds);
        return formatter.format(currentDate);
    }

    private void initLoaction() {
    }


    /**
     * Sets a fixed Y range for known function texts and keeps the previous range for others. A
     * reading larger in magnitude than yMax widens the range to twice its size: Resistance reading
     * 75 gives yMax (int)(150.5) = 150 and yMin -150. It also restores the X window and clears the
     * series.
     */
    private void updateCharSettings(LCDSegment lcddata) {

        if (lcddata.stringLcdFunction.equals("AC Voltage")) {
            yMin = -600;
            yMax = 600;
        } else if (lcddata.stringLcdFunction.equals("DC Voltage")) {
            yMin = -600;
            yMax = 600;
        } else if (lcddata.stringLcdFunction.equals("DC Current")) {
            yMin = -600;
            yMax = 600;
        } else if (lcddata.stringLcdFunction.equals("AC Current")) {
            yMin = -600;
            yMax = 600;
        } else if (lcddata.stringLcdFunction.equals("Resistance")) {
            yMin = -60;
            yMax = 60;
        } else if (lcddata.stringLcdFunction.equals("Capacitance")) {
            yMin = -100;
            yMax = 100;

        } else if (lcddata.stringLcdFunction.equals("Frequency")) {
            yMin = -100;
            yMax = 100;

        } else if (lcddata.stringLcdFunction.equals("Duty Cycle")) {
            yMin = -100;
            yMax = 100;

        } else if (lcddata.stringLcdFunction.equals("Temperature")) {
            yMin = -200;
            yMax = 200;

        }

        if (Math.abs(lcddata.interLcdNumber) > yMax) {
            yMax = (int) (Math.abs(lcddata.interLcdNumber) * 2 + 0.5);
            yMin = -yMax;
        }
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
        series.clear();

    }


    /**
     * Once the engine reports SUCCESS, warns with a toast when the device language is not English,
     * since makeSound stays silent in that case.
     */
    private class TTSListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                if (!curLocale.equals("en")) {
                    Toast.makeText(getActivity(), "sound system is not support language ", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    public void OnReadRemoteRssi(int rssi) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    /**
     * Closes a dialog that is still showing so it does not outlive the fragment's view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideDialog();
    }

    /**
     * Releases the speech engine and the media player; each is nulled so it is not used after
     * release.
     */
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
            // Enabling analysis clears the previous table rows, items and series, then swaps the
            // main frame for the chart frame. Disabling it swaps back and keeps the collected
            // data.
            case R.id.main_fragment_analysis:
                if (isFuncAnalysis) {
                    isFuncAnalysis = false;
                    ibAnalysis.setImageResource(R.drawable.main_activity_fenxi_normal);
                    mFramelayout_main.setVisibility(View.VISIBLE);
                    mFramelayout_chart.setVisibility(View.GONE);

                } else {
                    recordItemsList.clear();
                    table.clear();
                    series.clear();
                    isFuncAnalysis = true;
                    ibAnalysis.setImageResource(R.drawable.main_activity_fenxi_toggle);
                    mFramelayout_main.setVisibility(View.GONE);
                    mFramelayout_chart.setVisibility(View.VISIBLE);
                }

                break;
            // Stopping a recording resets the counter display and saves the trace items when at
            // least one reading other than "0.L" was recorded. It then offers to open
            // FileManageActivity. Starting a recording only sets the flag; the lists were already
            // emptied by the previous stop.
            case R.id.main_fragment_record:
                if (isFuncRecord) {
                    isFuncRecord = false;
                    ibRecord.setImageResource(R.drawable.main_activity_record);
                    updateUI();

                    // Saving is skipped when no non-"0.L" reading was recorded; the trace list is
                    // then dropped.
                    if (recordList.size() == 0) {
                        traceRecordItemsList.clear();
                        return;
                    }
                    // The timestamp becomes the workbook name and is also appended to the
                    // saved-file message.
                    String currentTime = getCurrentTime();
                    String path = currentTime + ".xlsx";

                    // The saved gear is the function text of the last parsed reading at the moment
                    // recording stops.
                    String gear = lcddata.stringLcdFunction;
                    long saved;
                    try {
                        // On failure the user is told and the lists are cleared all the same, so
                        // the readings do not merge into the next recording.
                        saved = saveToDB(path, DEVICE_ID, gear);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
                        recordNum = 0;
                        recordList.clear();
                        traceRecordItemsList.clear();
                        return;
                    }
                    recordNum = 0;
                    recordList.clear();
                    traceRecordItemsList.clear();
                    // Nothing was saved (no trace items), so no saved file is reported.
                    if (saved == -1) {
                        return;
                    }

                    // The positive button only closes the dialog; the negative button opens the
                    // file manager screen.
                    new AlertDialog.Builder(getActivity()).setTitle("").setMessage(getString(R.string.main_activity_file_save) + currentTime)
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
                } else {
                    isFuncRecord = true;
                    ibRecord.setImageResource(R.drawable.main_activity_record_toggle);
                    updateUI();
                }
                break;
            // Toggles packet processing. While stopped, onCharacteristicChanged returns before
            // parsing, so the display freezes completely.
            case R.id.main_fragment_stop:
                if (isFuncStop) {
                    isFuncStop = false;
                    ibStop.setImageResource(R.drawable.main_activity_stop);
                } else {
                    isFuncStop = true;
                    ibStop.setImageResource(R.drawable.main_activity_stop_toggle);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Re-reads the display mode on each resume so that a settings change decides between table and
     * chart without recreating the view.
     */
    @Override
    public void onResume() {
        super.onResume();
        SettingConfig config = new SettingConfig(getActivity());
        if (config.isTableDisplayMode()) {
            table.setVisibility(View.VISIBLE);
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);
        }
    }


    private int SetLanguage(String lang) {
        int result = 0;

        if (lang.equals("CANADA"))
            result = mSpeech.setLanguage(Locale.CANADA);
        else if (lang.equals("CANADA_FRENCH"))
            result = mSpeech.setLanguage(Locale.CANADA_FRENCH);
        else if (lang.equals("CHINA"))
            result = mSpeech.setLanguage(Locale.CHINA);
        else if (lang.equals("CHINESE"))
            result = mSpeech.setLanguage(Locale.CHINESE);
        else if (lang.equals("ENGLISH"))
            result = mSpeech.setLanguage(Locale.ENGLISH);
        else if (lang.equals("FRANCE"))
            result = mSpeech.setLanguage(Locale.FRANCE);
        else if (lang.equals("FRENCH"))
            result = mSpeech.setLanguage(Locale.FRENCH);
        else if (lang.equals("GERMAN"))
            result = mSpeech.setLanguage(Locale.GERMAN);
        else if (lang.equals("GERMANY"))
            result = mSpeech.setLanguage(Locale.GERMANY);
        else if (lang.equals("ITALIAN"))
            result = mSpeech.setLanguage(Locale.ITALIAN);
        else if (lang.equals("ITALY"))
            result = mSpeech.setLanguage(Locale.ITALY);
        else if (lang.equals("JAPAN"))
            result = mSpeech.setLanguage(Locale.JAPAN);
        else if (lang.equals("JAPANESE"))
            result = mSpeech.setLanguage(Locale.JAPANESE);
        else if (lang.equals("KOREA"))
            result = mSpeech.setLanguage(Locale.KOREA);
        else if (lang.equals("KOREAN"))
            result = mSpeech.setLanguage(Locale.KOREAN);
        else if (lang.equals("PRC"))
            result = mSpeech.setLanguage(Locale.PRC);
        else if (lang.equals("ROOT"))
            result = mSpeech.setLanguage(Locale.ROOT);
        else if (lang.equals("SIMPLIFIED_CHINESE"))
            result = mSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
        else if (lang.equals("TAIWAN"))
            result = mSpeech.setLanguage(Locale.TAIWAN);
        else if (lang.equals("TRADITIONAL_CHINESE"))
            result = mSpeech.setLanguage(Locale.TRADITIONAL_CHINESE);
        else if (lang.equals("UK"))
            result = mSpeech.setLanguage(Locale.UK);
        else if (lang.equals("US"))
            result = mSpeech.setLanguage(Locale.US);

        return result;
    }


    /**
     * Adds a table row for a reading. Empty numbers are skipped, and an empty unit is accepted
     * only for the number "EF", which then gets the unit "N/A". The index is the list size plus
     * one, so with 3 items the new one is 4. timeDiff is 200 ms for the first item ever; after
     * that it is the time since the previous row, even across a clear.
     */
    private void addRecordItem(String number, String unit, byte[] data) {
        if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) || data == null) {
            return;
        }
        if (TextUtils.isEmpty(unit)) {
            unit = "N/A";
        }
        long currentTime = System.currentTimeMillis();
        int itemNum = recordItemsList.size();
        if (itemNum != 0) {
            itemNum++;
        } else {
            itemNum = 1;
        }
        long diff;
        if (lastReceivedTime == 0) {
            diff = 200;
        } else {
            diff = currentTime - lastReceivedTime;
        }
        lastReceivedTime = currentTime;
        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = currentTime;
        item.index = itemNum;
        item.number = number;
        item.unit = unit;
        item.data = data;
        item.timeDiff = diff;
        item.deviceId = DEVICE_ID;
        recordItemsList.add(item);
        table.addRecord(item);
    }

    /**
     * Builds a trace item with the same checks and numbering as addRecordItem but leaves
     * lastReceivedTime untouched. Because it runs before addRecordItem for the same packet, its
     * timeDiff is the time since the previous packet's table row.
     */
    private void addTraceRecordItem(String number, String unit, byte[] data) {
        if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) || data == null) {
            return;
        }
        if (TextUtils.isEmpty(unit)) {
            unit = "N/A";
        }
        long currentTime = System.currentTimeMillis();
        int itemNum = traceRecordItemsList.size();
        if (itemNum != 0) {
            itemNum++;
        } else {
            itemNum = 1;
        }
        long diff;
        if (lastReceivedTime == 0) {
            diff = 200;
        } else {
            diff = currentTime - lastReceivedTime;
        }

        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = currentTime;
        item.index = itemNum;
        item.number = number;
        item.unit = unit;
        item.data = data;
        item.timeDiff = diff;
        item.deviceId = DEVICE_ID;
        traceRecordItemsList.add(item);
    }

    /**
     * Returns -1 without saving when there are no trace items. Otherwise it links every item to a
     * new MeterRecord, saves them through MeterRecordCache and returns the id that call gives
     * back.
     */
    private long saveToDB(String path, String deviceId, String gear) throws Exception {
        if (traceRecordItemsList.isEmpty()) {
            return -1;
        }
        long saveMilliSeconds = System.currentTimeMillis();
        MeterRecord record = new MeterRecord();
        record.fileName = path;
        record.saveTime = saveMilliSeconds;
        record.deviceId = deviceId;
        record.gear = gear;

        for (MeterRecordItem item : traceRecordItemsList) {
            item.parent = record;
        }
        // The database save comes first, so if writing the workbook throws, the records are
        // already stored and the exception propagates to onClick's failure branch.
        long id = MeterRecordCache.newInstance(getActivity()).saveRecord(traceRecordItemsList);
        ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, path);
        traceRecordItemsList.clear();
        return id;
    }
}
