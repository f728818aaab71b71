/*
 * Shows live readings from a handheld meter that arrive as 32-byte frames and are decoded by one
 * LCDSegment6612d parser, which the fragment keeps until a disconnect replaces it. Frames are
 * throttled by the configured sampling rate. Each accepted frame then updates, on the UI thread,
 * the digit display, the annunciator flags, the switch angle and the button highlights, and can
 * trigger a spoken readout. Three toggle buttons choose what else happens: freezing the display,
 * recording a session that is saved to a database through MeterRecordCache and to an .xlsx file
 * through ExcelUtil, or feeding a live chart and table. Connection changes arrive through
 * onStateChanged, and the choice between chart and table follows a stored setting that is read
 * again on each resume.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltabex.slidingmenu.bluetooth.le.CHexConver;
import com.jaltabex.slidingmenu.bluetooth.le.LCDSegment6612d;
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
 * The mode flags isFuncStop, isFuncRecord and isFuncAnalysis are independent, so recording and
 * analysis can run together. Stop overrides both because it rejects frames before they are parsed.
 */
public class Main6612DFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "Main6612DFragment";
    private static final boolean D = true;
    private static final int MESSAGE_UPDATE_CHART = 1;
    private static final int MESSAGE_UPDATE_ARROW = 2;
    private static final int MESSAGE_RECOVER_BUTTON = 3;
    /**
     * Extra x units kept visible to the right of the newest point once the chart scrolls. With 25
     * points the window runs from 17 to 27.
     */
    private static final float REVERSE_POINTS_COUNT = 2;
    /**
     * Stamped on every record item and passed as the device id of each saved record.
     */
    private static final String DEVICE_ID = "ms6612D";
    private TextToSpeech mSpeech = null;
    /**
     * Time of the last frame that isGetData let through. Because it starts at construction time,
     * the first frame is accepted only after one full sampling period has passed.
     */
    private long mCurrentMilliSeconds = System.currentTimeMillis();
    /**
     * Time of the last spoken readout, set the same way, so the first announcement comes no sooner
     * than 4 seconds after construction.
     */
    private long mSoundMilliSeconds = System.currentTimeMillis();
    private Dialog alertDialog = null;
    private MediaPlayer mp;
    private int currentSwitch = 0;
    private int rxCount = 0;
    /**
     * While true, onCharacteristicChanged returns before parsing, so the display stays frozen on
     * the last reading and nothing is recorded or charted.
     */
    Boolean isFuncStop = false;
    Boolean isFuncRecord = false;
    /**
     * Turned on by the analysis button, or by landscape orientation when the activity is created.
     * While it is true, each numeric sample is charted.
     */
    Boolean isFuncAnalysis = false;
    /**
     * Only a false value makes updateState reset the display to a blank parser.
     */
    private Boolean mBLEState = false;
    private TextView meterNumber;
    private TextView tv_unit, tv_unit2, tv_lo_number, meterRecordCount;
    private ImageView mRan, mLxFcCd, mRelPeak, mMaxMinLs, mHoldZero;
    private ImageButton ibStop, ibRecord, ibAnalysis;
    private TextView mTvMax, mTvMin, mTvRel, mTvPeak, mTvH;
    private LinearLayout mLinearLayoutMain;
    /**
     * Rows shown in the table. The index of each new row comes from this list's size. It is
     * cleared together with the table and the chart series whenever analysis starts or the light
     * unit changes.
     */
    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();
    /**
     * Items collected while recording. saveToDB persists and clears it, and every path that stops
     * recording in onClick also leaves it empty.
     */
    private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<MeterRecordItem>(); //追踪列表
    /**
     * Time of the previous addRecordItem call. Zero means no row has been added yet, and both add
     * methods then use 200 ms as the gap.
     */
    private long lastReceivedTime = 0;
    /**
     * Recomputed by mainDataSet from the flags of the latest parse. tvUnitHint holds the light
     * unit (LUX, FC, CD or empty) and tvUnitHint2 the length unit (ft, m or empty).
     */
    private String tvUnitHint, tvUnitHint2;
    /**
     * Holds only non-OL frames from the current recording. Its size decides whether stopping the
     * recording saves anything.
     */
    private List<byte[]> recordList = new ArrayList<byte[]>();
    /**
     * Number of non-OL frames in the current recording, shown by updateUI. It grows in step with
     * recordList and drops back to zero when recording stops.
     */
    private int recordNum;
    /**
     * Replaced by a fresh instance whenever updateState runs while disconnected. parseLCDData
     * changes it in place, and the UI runnable reads its fields when the runnable runs, not when
     * it is posted.
     */
    private LCDSegment6612d lCDSegment6612d;
    private TextView tvStateHint;
    private View rootView;
    private FrameLayout mFrameLayoutChart;
    private XYSeries series;
    private XYMultipleSeriesDataset mDataset;
    private GraphicalView chart;
    private MeterTableView table;
    private XYMultipleSeriesRenderer renderer;
    /**
     * Scratch buffers that updateChart copies the series into before rebuilding it. Their size
     * matches the 9999-point copy cap plus the one new point.
     */
    double[] xv = new double[10000];
    double[] yv = new double[10000];
    private String title = "";
    /**
     * X value of the newest chart point. It equals the number of points already in the series, so
     * x values run 0, 1, 2 and so on, and they restart at 0 after the series is cleared.
     */
    private double addX = -1;
    private double addY;
    /**
     * Light unit seen on the previous processed sample. Under analysis, a different tvUnitHint
     * rescales the chart and wipes the chart and table data.
     */
    private String last_stringLcdFunction = "";
    /**
     * Starting axis ranges. updateCharSettings later overwrites yMin and yMax, while the x limits
     * stay as the scroll start.
     */
    private double xMin = 0;
    private double xMax = 10;
    private double yMin = -200;
    private double yMax = 200;
    /**
     * True from the moment a finger goes down on the chart until it lifts or the gesture is
     * cancelled. updateChart adds nothing during that time, so samples arriving then are not
     * plotted.
     */
    private boolean chartBeingTouched = false;
    private String loNumber;
    private boolean showTable = true;
    /**
     * Arrow angle that updateSwitch picks for the rotary switch position. -90 is the off position
     * used on reset.
     */
    private float degree = -90.0f;

    /**
     * Language code of the device locale, taken when initSound runs. Speech only plays, and the
     * unsupported-language warning only stays away, when it is "en".
     */
    private String curLocale;

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * the fragment. updateButton uses its queue both to delay the button reset and, through
     * hasMessages, to tell whether a reset is already pending.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_CHART:
                    updateChart();
                    break;
                case MESSAGE_RECOVER_BUTTON:
                    updateButtonToStart();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();
        SettingConfig settingConfig = new SettingConfig(context);
        showTable = settingConfig.isTableDisplayMode();
        // In landscape, frames are charted from the start without the analysis button being
        // pressed.
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isFuncAnalysis = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the root view gets no layout parameters from a container
        // here.
        rootView = inflater.inflate(R.layout.fragment_ms6612d, null);
        // initView must run first, because initSource calls updateState, which writes to the views
        // that initView looks up. initSound needs the fragment attached for getActivity and
        // getResources.
        initView();
        initLoaction();
        initSource();
        initSound();
        return rootView;
    }

    private void initSource() {
        // Releases any earlier player, so a view re-created during the fragment's life does not
        // hold two MediaPlayer instances.
        if (mp != null) {
            mp.release();
        }
        mp = MediaPlayer.create(getActivity(), R.raw.ding); //声音提示
        updateState();
    }

    /**
     * Acts only when disconnected. It swaps in a new parser, shows its initial number and count,
     * turns the switch angle to the off position and recomputes the unit hints from the new
     * parser's flags. When connected, it leaves the display for the next frame to fill in.
     */
    private void updateState() {
        if (!mBLEState) {

            lCDSegment6612d = new LCDSegment6612d("ms6612d");
            meterNumber.setText(lCDSegment6612d.stringLcdNumber0);
            tv_lo_number.setText("" + lCDSegment6612d.loNumber);
            tvStateHint.setText("OFF");
            updateSwitch(0, "");
            // Must come before the two setText calls below, because mainDataSet is what refills
            // tvUnitHint and tvUnitHint2.
            updateLedFlag(lCDSegment6612d);
            tv_unit.setText(tvUnitHint);
            tv_unit2.setText(tvUnitHint2);
        }
    }

    private void initDisconnectState() {
        meterNumber.setText("");
        tv_lo_number.setText("0");
        tvStateHint.setText("OFF");
        tv_unit.setText("");
        updateSwitch(0, "");
        updateLedFlag(lCDSegment6612d);
    }

    private void initView() {
        mTvH = (TextView) rootView.findViewById(R.id.tv_h);
        mTvMax = (TextView) rootView.findViewById(R.id.tv_max);
        mTvMin = (TextView) rootView.findViewById(R.id.tv_min);
        mTvRel = (TextView) rootView.findViewById(R.id.tv_rel);
        mTvPeak = (TextView) rootView.findViewById(R.id.tv_peak);
        meterNumber = (TextView) rootView.findViewById(R.id.textNumber1);
        Typeface tf = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf");
        meterNumber.setTypeface(tf);
        tv_unit = (TextView) rootView.findViewById(R.id.tv_unit);
        tv_unit2 = (TextView) rootView.findViewById(R.id.tv_unit2);
        tv_lo_number = (TextView) rootView.findViewById(R.id.tv_lo_number);
        mRan = (ImageView) rootView.findViewById(R.id.iv_6612d_ran);
        mLxFcCd = (ImageView) rootView.findViewById(R.id.iv_6612d_lx_fc_cd);
        mRelPeak = (ImageView) rootView.findViewById(R.id.iv_6612d_rel_peak);
        mMaxMinLs = (ImageView) rootView.findViewById(R.id.iv_6612d_max_min_ls);
        mHoldZero = (ImageView) rootView.findViewById(R.id.iv_6612d_hold_zero);
        mLinearLayoutMain = (LinearLayout) rootView.findViewById(R.id.framelayout_main);
        tvStateHint = (TextView) rootView.findViewById(R.id.tv_state_hint);
        mFrameLayoutChart = (FrameLayout) rootView.findViewById(R.id.framelayout_chart);
        ibStop = (ImageButton) rootView.findViewById(R.id.main_fragment_stop);
        ibRecord = (ImageButton) rootView.findViewById(R.id.main_fragment_record);
        meterRecordCount = (TextView) rootView.findViewById(R.id.textRxCount1);
        ibAnalysis = (ImageButton) rootView.findViewById(R.id.main_fragment_analysis);
        ibStop.setOnClickListener(this);
        ibRecord.setOnClickListener(this);
        ibAnalysis.setOnClickListener(this);
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.ll_chart);

        // The single series in mDataset. updateChart takes it out of the dataset, rebuilds it and
        // puts it back on every sample.
        series = new XYSeries(title);
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);
        renderer = buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);


        //设置好图表的样式
        renderer.setBackgroundColor(Color.parseColor("#303030"));
        renderer.setApplyBackgroundColor(true);
        renderer.setMarginsColor(Color.argb(0, 243, 243, 243));
        renderer.setChartTitleTextSize(30);
        renderer.setAxisTitleTextSize(25);
        renderer.setLegendTextSize(60);
        renderer.setMargins(new int[]{50, 50, 50, 30});
        renderer.setXLabelsColor(Color.WHITE);
        renderer.setYLabelsColor(0, Color.WHITE);
        renderer.setLabelsTextSize(20);
        setChartSettings(
                renderer, "X", "Y",
                xMin, xMax,    // x轴范围
                yMin, yMax,      // y轴范围
                Color.WHITE, Color.WHITE);
        renderer.setXAxisOffsetFromBottom(0.5f);
        //绘制
        chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);

        // Returns false, so the chart view still gets the event for its own click and zoom
        // handling. This listener only records whether a touch is in progress.
        chart.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eventaction = event.getAction();
                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN:
                        chartBeingTouched = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        chartBeingTouched = false;
                        break;
                }
                return false;
            }

        });
        // A tap within the selectable buffer of 30 around a point counts as selecting that point.
        renderer.setClickEnabled(true);
        renderer.setSelectableBuffer(30);

        chart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // If no point is under the tap, the tap position is converted to chart units on
                // scale 0 and its x is rounded, since points sit on whole-number x values. A tap
                // at x 12.6, for example, marks x 13 on every series renderer. If a point is hit,
                // only the renderer of the selected series is marked, after checking that its
                // index is in range.
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
                if (seriesSelection == null) {

                    double[] xy = chart.toRealPoint(0);
                    Log.d(TAG, "no selection found! real point: " + xy[0] + ", " + xy[1]);
                    int realPoint = (int) Math.round(xy[0]);
                    int count = renderer.getSeriesRendererCount();
                    for (int i = 0; i < count; i++) {

                        XYSeriesRenderer renderer2 = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
                        renderer2.setCurrentTouchXValue(realPoint);
                    }
                } else {
                    Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
                    Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
                    Log.e(TAG, "XXXX: " + seriesSelection.getXValue());
                    int count = renderer.getSeriesRendererCount();
                    int seriesIndex = seriesSelection.getSeriesIndex();
                    if (seriesIndex >= 0 && seriesIndex < count) {

                        XYSeriesRenderer renderer2 = (XYSeriesRenderer) renderer.getSeriesRendererAt(seriesIndex);
                        renderer2.setCurrentTouchXValue(seriesSelection.getXValue());
                    }
                }
            }
        });
        layout.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The table shares the chart's layout with 14 dp side margins. Only one of the two is
        // visible, depending on the table-display setting.
        table = new MeterTableView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int dp = (int) MeterTableView.convertDpToPixel(14, getActivity());
        params.leftMargin = dp;
        params.rightMargin = dp;
        layout.addView(table, params);
        if (showTable) {
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
        }

    }

    /**
     * Passing false resets the display and replaces the parser. Passing true only stores the
     * state, and the next frame updates the display.
     */
    public void onStateChanged(Boolean mState) {
        this.mBLEState = mState;
        updateState();
    }

    /**
     * Throttles frames to the configured sampling rate, read as samples per minute. A rate of 120
     * gives a 500 ms period, so a frame 300 ms after the last accepted one returns false. Only a
     * true result moves the reference time, so rejected frames do not push back the next
     * acceptance.
     */
    public boolean isGetData() {
        long currentTime = System.currentTimeMillis();
        // 取样周期ms
        long rateMilliSeconds = 60000 / CrashApplication.getSettingConfig().getSmaplingRate();
        if (currentTime - mCurrentMilliSeconds < rateMilliSeconds) {
            return false;
        }
        mCurrentMilliSeconds = currentTime;
        return true;
    }

    /**
     * Allows at most one spoken readout per 4 seconds. It is only called for accepted frames that
     * are not on hold, so the real spacing is also tied to the sampling period.
     */
    public boolean isMakeSound() {
        long currentTime = System.currentTimeMillis();
        // 语音播报周期ms
        long soundMilliSeconds = 4000;
        if (currentTime - mSoundMilliSeconds < soundMilliSeconds) {
            return false;
        }
        mSoundMilliSeconds = currentTime;
        return true;
    }

    private void showDialog() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        stopSound();
        if (currentSwitch == 1) {
            GifImageButton gifImage = new GifImageButton(getActivity());
            gifImage.setImageResource(R.drawable.gif_450_a);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_activity_check)
                    .setView(gifImage)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();

            alertDialog.show();
        } else if (currentSwitch == 2) {
            GifImageButton gifImage = new GifImageButton(getActivity());
            gifImage.setImageResource(R.drawable.gif_450_o);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_activity_check)
                    .setView(gifImage)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();

            alertDialog.show();
        } else if (currentSwitch == 3) {
            hideDialog();
            return;
        }
        mp.start();
    }

    /**
     * Does nothing when no dialog is showing, which is why onDestroyView can call it without
     * checking first.
     */
    private void hideDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Entry point for each notification. A frame is dropped when the fragment is detached, when
     * stop is on, or when it is not exactly 32 bytes long. Otherwise it is parsed at once, so even
     * throttled or held frames refresh the flags, the switch angle and the button highlights. Only
     * accepted frames that are not on hold go on to the UI-thread step, which updates the reading,
     * speech, recording and analysis.
     */
    public void onCharacteristicChanged(final byte[] data) {
        Lg.d("-----onCharacteristicChanged----:" + CHexConver.byte2HexStr(data));
        if (getActivity() == null) {
            return;
        }
        if (isFuncStop) {
            return;
        }
        if (data.length != 32) {
            return;
        }

        // Changes the shared parser in place. Every later read of lCDSegment6612d, including the
        // one inside the posted runnable, sees the most recently parsed frame.
        lCDSegment6612d.parseLCDData(data);
        // A frame rejected by the sampling throttle still refreshes the indicators, but the
        // number, counters, records and chart keep their previous values.
        if (!isGetData()) {
            updateLedFlag(lCDSegment6612d);
            updateSwitch(lCDSegment6612d.switchInfo, lCDSegment6612d.stringLcdUnit);
            updateButton(lCDSegment6612d.buttonInfo);
            return;
        }
        // While the meter is on hold, the reading is frozen, so only the indicators are refreshed.
        // This includes the H flag that mainDataSet shows.
        if (lCDSegment6612d.hold == 1) {
            Log.v("debug", "holding");
            updateLedFlag(lCDSegment6612d);
            updateSwitch(lCDSegment6612d.switchInfo, lCDSegment6612d.stringLcdUnit);
            updateButton(lCDSegment6612d.buttonInfo);
            return;
        }

        // The runnable captures data, the frame that was accepted, but reads the parser fields at
        // the time it runs on the UI thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Counts the samples that reached the UI step. It is incremented but not shown
                    // anywhere in this class.
                    rxCount++;
                    meterNumber.setText(lCDSegment6612d.stringLcdNumber0);
                    tv_lo_number.setText("" + lCDSegment6612d.loNumber);
                    updateLedFlag(lCDSegment6612d);
                    updateSwitch(lCDSegment6612d.switchInfo, lCDSegment6612d.stringLcdUnit);
                    updateButton(lCDSegment6612d.buttonInfo);
                    // Uses the unit hints that updateLedFlag recomputed just above.
                    tv_unit.setText(tvUnitHint);
                    tv_unit2.setText(tvUnitHint2);

                    if (isMakeSound()) {
                        // The spoken text is the displayed number followed by the English unit
                        // name that DataCenterUtil returns for the parser's unit string.
                        String stringLcdUnit = DataCenterUtil.getEnglishUnit(lCDSegment6612d.stringLcdUnit, getActivity());
                        String makeSoundString = lCDSegment6612d.stringLcdNumber0 + stringLcdUnit;
                        makeSound(makeSoundString);
                    }

                    // The trace item is added before the OL filter, so overload readings are
                    // saved to file but are not counted in recordList or recordNum.
                    if (isFuncRecord) {
                        String content = lCDSegment6612d.stringLcdNumber0;
                        // Length unit followed by light unit, for example "ft" plus "FC" gives
                        // "ftFC". If both are empty, addTraceRecordItem skips the item while the
                        // frame still counts in recordList.
                        String unit = tvUnitHint2 + tvUnitHint;
                        addTraceRecordItem(content, unit, data);
                        if (!"OL".equalsIgnoreCase(lCDSegment6612d.stringLcdNumber0)) {
                            recordList.add(data);
                            recordNum++;
                            updateUI();
                        }

                    }
                    // An OL or ADJ reading (not a number) returns from the whole runnable here. It
                    // then skips both the last-unit update and addRecordItem, so such readings
                    // never reach the table while analysis is on.
                    if (isFuncAnalysis) {
                        if ("OL".equalsIgnoreCase(lCDSegment6612d.stringLcdNumber0) || "ADJ".equals(lCDSegment6612d.stringLcdNumber0)) {
                            return;
                        }
                        // A change of light unit, for example from LUX to FC, rescales the y axis
                        // to the new reading and empties the table and chart, so values in
                        // different units are never mixed on one plot.
                        if (!tvUnitHint.equals(last_stringLcdFunction)) {
                            updateCharSettings(lCDSegment6612d);
                            recordItemsList.clear();
                            table.clear();
                            series.clear();
                        }
                        // Safe to parse only because the check above has already filtered out OL
                        // and ADJ.
                        addY = Double.parseDouble(lCDSegment6612d.stringLcdNumber0);
                        updateChart();
                    }

                    // With analysis off, every accepted sample updates the last unit and adds a
                    // table row. With analysis on, only numeric samples do.
                    last_stringLcdFunction = tvUnitHint;
                    addRecordItem(lCDSegment6612d.stringLcdNumber0, tvUnitHint2 + tvUnitHint, data);
                }
            });
        }
    }

    /**
     * Shuts down any previous engine before creating a new one. The device language is captured
     * for makeSound and TTSListener, while the engine itself is always set to English.
     */
    private void initSound() {
        if (mSpeech != null) {
            mSpeech.stop(); //停止TTS
            mSpeech.shutdown(); // 关闭，释放资源
            mSpeech = null;
        }
        mSpeech = new TextToSpeech(getActivity(), new TTSListener()); //创建TTS对象
        Locale locale = getResources().getConfiguration().locale;
        curLocale = locale.getLanguage();
        mSpeech.setLanguage(Locale.ENGLISH);
    }


    /**
     * Speaks only when the sound setting is on and the device language is English. QUEUE_FLUSH
     * drops anything still queued, so each readout replaces the one before it.
     */
    private void makeSound(String content) {
        if (CrashApplication.getSettingConfig().getSoundSwitch() == true) {
            if (curLocale.equals("en")) {
                try {
                    mSpeech.setLanguage(Locale.ENGLISH);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mSpeech.speak(content, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    private void stopSound() {
        if (mSpeech != null) {
            if (mSpeech.isSpeaking()) {
                mSpeech.stop();
            }
        }
    }

    /**
     * When the engine starts successfully on a device whose language is not English, shows a
     * toast, since makeSound will then stay silent.
     */
    private class TTSListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) { //TTS引擎初始化是否成功
                if (!curLocale.equals("en")) {
                    Toast.makeText(getActivity(), "sound system is not support language ", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Rebuilds the series with the new point appended at x equal to the point count. Once there
     * are 10 or more points it scrolls the x window. For example, with 25 points the window
     * becomes 17 to 27 and the new point goes at x 25. Nothing is added while the chart is being
     * touched.
     */
    private void updateChart() {
        if (this.chartBeingTouched) {
            return;
        }
        addX = 0;
        // The series is taken out of the dataset during the rebuild and added back once the new
        // point is in place.
        mDataset.removeSeries(series);
        int length = series.getItemCount();

        if (length >= 10) {
            setChartSettings(
                    renderer, "X", "Y",
                    length - 10 + REVERSE_POINTS_COUNT, length + REVERSE_POINTS_COUNT,    // x轴范围
                    yMin, yMax,      // y轴范围
                    Color.WHITE, Color.WHITE);
        }

        // Caps the copy at 9999 points. Once the series holds 10000, each update keeps the first
        // 9999 points and puts the new one at x 9999, replacing the previous last point.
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
        addX = length;
        series.add(addX, addY);
        mDataset.addSeries(series);

        // Value labels are turned on for every series renderer, showing each point's y value
        // together with its x value.
        int seriesCount = renderer.getSeriesRendererCount();
        for (int i = 0; i < seriesCount; i++) {
            XYSeriesRenderer currentRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            currentRenderer.setDisplayChartValues(true);
            currentRenderer.setChartValuesTextSize(30);
            currentRenderer.setChartValuesTextColor(Color.WHITE);
            currentRenderer.setChartValuesWithXValue(true);
        }

        chart.invalidate();
    }

    /**
     * Builds an XY multiple series renderer.
     */
    protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean isFill) {
        // Adds exactly one series renderer. It pairs with the single series in mDataset by
        // position.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

        // 设置图表中曲线本身的样式，包括颜色、点的样式以及线的粗细等
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(color);
        r.setPointStyle(style);
        r.setFillPoints(isFill);
        r.setLineWidth(3);
        renderer.addSeriesRenderer(r);
        return renderer;
    }

    /**
     * 设置图表的外观属性
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle,
                                    String yTitle, double xMin, double xMax, double yMin, double yMax,
                                    int axesColor, int labelsColor) {
        renderer.setChartTitle(title);

        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        // Every call overwrites both axis ranges, so callers pass the full x and y limits. This
        // happens at start-up, when the chart scrolls, and when the unit changes.
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);

        renderer.setAxesColor(Color.parseColor("#FFFFFF"));
        renderer.setLabelsColor(Color.parseColor("#FFFFFF"));
        renderer.setGridColor(Color.parseColor("#FFFFFF"));
        // One label per axis keeps the scrolling axis from filling up with labels.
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
     * While recording, shows recordNum. Otherwise it hides the counter and sets recordNum to zero,
     * which is how stopping a recording resets the count.
     */
    public void updateUI() {
        if (isFuncRecord) {
            meterRecordCount.setVisibility(View.VISIBLE);
            meterRecordCount.setText("" + recordNum);
        } else {
            recordNum = 0;
            meterRecordCount.setVisibility(View.INVISIBLE);
        }
    }

    public void updateLedFlag(LCDSegment6612d data) {


        mainDataSet(data);
    }

    /**
     * Each indicator is visible only when its flag equals 1. The unit hints follow a precedence
     * order: ft beats m, and LUX beats FC, which beats CD. If both ft2 and m2 are set, the length
     * unit is "ft".
     */
    private void mainDataSet(LCDSegment6612d data) {
        if (data.max == 1) {
            mTvMax.setVisibility(View.VISIBLE);
        } else {
            mTvMax.setVisibility(View.INVISIBLE);
        }
        if (data.min == 1) {
            mTvMin.setVisibility(View.VISIBLE);
        } else {
            mTvMin.setVisibility(View.INVISIBLE);
        }
        if (data.rel == 1) {
            mTvRel.setVisibility(View.VISIBLE);
        } else {
            mTvRel.setVisibility(View.INVISIBLE);
        }
        if (data.peak == 1) {
            mTvPeak.setVisibility(View.VISIBLE);
        } else {
            mTvPeak.setVisibility(View.INVISIBLE);
        }
        if (data.hold == 1) {
            mTvH.setVisibility(View.VISIBLE);
        } else {
            mTvH.setVisibility(View.INVISIBLE);
        }
        if (data.ft2 == 1) {
            tvUnitHint2 = "ft";
        } else if (data.m2 == 1) {
            tvUnitHint2 = "m";
        } else {
            tvUnitHint2 = "";
        }
        if (data.lux == 1) {
            tvUnitHint = "LUX";
        } else if (data.fc == 1) {
            tvUnitHint = "FC";
        } else if (data.cd == 1) {
            tvUnitHint = "CD";
        } else {
            tvUnitHint = "";
        }
    }

    /**
     * Maps the switch code, and for some codes the unit, to an arrow angle. For example, code 22
     * with unit "mA" gives 70 degrees, and code 7 with unit "W" gives 67.5.
     */
    public void updateSwitch(int value, String unit) {
        switch (value) {
            case 0:
                degree = -90.0f;
                break;
            case 7:
                if (unit.equals("W")) {
                    degree = 67.5f;
                } else {
                    degree = 22.5f;
                }
                break;
            case 15:
                if (unit.equals("W")) {
                    degree = 67.5f;
                } else {
                    degree = 90.0f;
                }
                break;
            case 19:
                degree = 0.0f;
                break;
            case 21:
                degree = -22.5f;
                break;
            // With code 22 and any unit other than uA, mA or A, degree keeps its previous value,
            // but the message below is still sent.
            case 22:
                if (unit.equals("uA")) {
                    degree = 50.0f;
                } else if (unit.equals("mA")) {
                    degree = 70.0f;
                } else if (unit.equals("A")) {
                    degree = 90.0f;
                }
                break;
            case 35:
                degree = 45.0f;
                break;
            case 37:
                degree = -45.0f;
                break;
            case 38:
                degree = -67.5f;
                break;
            default:
                // unknown switch position: leave the arrow as it is
                return;
        }
        Message msg = new Message();
        msg.what = MESSAGE_UPDATE_ARROW;
        handler.sendMessage(msg);
    }

    // 按钮局部刷新
    public void updateButton(int buttonInfo) {
        if (!handler.hasMessages(MESSAGE_RECOVER_BUTTON)) {
            handler.removeMessages(MESSAGE_RECOVER_BUTTON);
            Message msg = new Message();
            msg.what = MESSAGE_RECOVER_BUTTON;
            handler.sendMessageDelayed(msg, 800);
        }
        switch (buttonInfo) {
            case 2:
                mRan.setImageResource(R.drawable.ms6612d_raned);
                break;

            // These codes are known but change no highlight.
            case 11:
            case 16:
                break;

            case 41:
                mLxFcCd.setImageResource(R.drawable.ms6612d_lx_fc_cded);
                break;

            case 42:
                mRelPeak.setImageResource(R.drawable.ms6612d_rel_peaked);
                break;

            case 43:
                mHoldZero.setImageResource(R.drawable.ms6612d_hold_zeroed);
                break;

            case 44:
                mMaxMinLs.setImageResource(R.drawable.ms6612d_max_min_lsed);
                break;

            default:
                break;
        }
    }

    public void updateButtonToStart() {
        mRan.setImageResource(R.drawable.ms6612d_ran);
        mLxFcCd.setImageResource(R.drawable.ms6612d_lx_fc_cd);
        mRelPeak.setImageResource(R.drawable.ms6612d_rel_peak);
        mMaxMinLs.setImageResource(R.drawable.ms6612d_max_min_ls);
        mHoldZero.setImageResource(R.drawable.ms6612d_hold_zero);
    }

    /**
     * Timestamp used as the saved file's name and shown in the save message, with ".xlsx" added by
     * the caller.
     */
    public String getCurrentTime() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        return bartDateFormat.format(date);
    }

    /**
     * Resets the y range to ±100 and widens it to twice the reading when the reading exceeds 100.
     * A reading of 250 gives (int)(500 + 0.5) = 500, so the range is ±500. A reading of -80 keeps
     * ±100.
     */
    private void updateCharSettings(LCDSegment6612d lcd) {

        yMin = -100;
        yMax = 100;
        if (Math.abs(Double.parseDouble(lcd.stringLcdNumber0)) > yMax) {
            yMax = (int) (Math.abs(Double.parseDouble(lcd.stringLcdNumber0)) * 2 + 0.5);
            yMin = -yMax;
        }

        setChartSettings(
                renderer, "X", "Y",
                xMin, xMax,    // x轴范围
                yMin, yMax,      // y轴范围
                Color.WHITE, Color.WHITE);
        series.clear();
    }

    public void OnReadRemoteRssi(final int rssi) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    /**
     * Dismisses the dialog with the view, so it does not stay on screen after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideDialog();
    }

    /**
     * Releases the speech engine and the sound player and clears both references.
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_fragment_analysis:
                if (isFuncAnalysis) {
                    isFuncAnalysis = false;
                    ibAnalysis.setImageResource(R.drawable.ms2225a_analyze);
                    mLinearLayoutMain.setVisibility(View.VISIBLE);
                    mFrameLayoutChart.setVisibility(View.GONE);
                } else {
                    // Starting analysis wipes any earlier table rows and chart points, so each
                    // analysis session begins at x 0. Stopping analysis keeps them until the next
                    // start.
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
                // Stopping a recording turns the counter off first, then saves what was collected,
                // if anything.
                if (isFuncRecord) {
                    isFuncRecord = false;
                    ibRecord.setImageResource(R.drawable.ms2225a_record);

                    updateUI(); //更新UI，记录屏显示隐藏

                    // The save is gated on recordList, which skips OL readings. If a session held
                    // only overload readings, nothing is saved and the trace list is dropped.
                    if (recordList.size() == 0) {
                        traceRecordItemsList.clear();
                        return;
                    }
                    String date = getCurrentTime();
                    String titleName = date + ".xlsx";
                    // On failure the user is told, and the counters and lists are cleared so the
                    // session's data does not carry over into the next recording.
                    long saved;
                    try {
                        // The light unit at the moment recording stops is stored as the record's
                        // gear.
                        saved = saveToDB(titleName, DEVICE_ID, tvUnitHint);
                    } catch (Exception e1) {

                        e1.printStackTrace();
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

                    new AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage(getString(R.string.main_activity_file_save) + date)
                            .setPositiveButton(getString(R.string.main_activity_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setNegativeButton(getString(R.string.main_activity_see), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The "see" button opens the file manager screen so the user
                                    // can view the saved file.
                                    Intent intent = new Intent(getActivity(), FileManageActivity.class);
                                    startActivity(intent);
                                }
                            }).show();
                } else {
                    // Both record lists are already empty here, because every stop path clears
                    // them and frames add nothing while recording is off.
                    isFuncRecord = true;
                    ibRecord.setImageResource(R.drawable.ms2225a_record_ed);

                    updateUI(); //更新UI，记录屏显示
                }
                break;
            case R.id.main_fragment_stop:
                // Toggles the stop flag and its button image. Resuming lets the next frame through
                // its normal checks again.
                if (isFuncStop) {
                    isFuncStop = false;
                    ibStop.setImageResource(R.drawable.ms2225a_stop);
                } else {
                    isFuncStop = true;
                    ibStop.setImageResource(R.drawable.ms2225a_stop_ed);
                }
                break;
        }
    }

    /**
     * Reads the table-display setting on every resume, so the choice made in settings applies when
     * the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        SettingConfig settingConfig = new SettingConfig(getActivity());
        if (settingConfig.isTableDisplayMode()) {
            table.setVisibility(View.VISIBLE);
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);
        }
    }

    private void initLoaction() {
    }

    private int SetLanguage(String language) {
        if (language.equals("CANADA")) {
            return mSpeech.setLanguage(Locale.CANADA);
        } else if (language.equals("CANADA_FRENCH")) {
            return mSpeech.setLanguage(Locale.CANADA_FRENCH);
        } else if (language.equals("CHINA")) {
            return mSpeech.setLanguage(Locale.CHINA);
        } else if (language.equals("CHINESE")) {
            return mSpeech.setLanguage(Locale.CHINESE);
        } else if (language.equals("ENGLISH")) {
            return mSpeech.setLanguage(Locale.ENGLISH);
        } else if (language.equals("FRANCE")) {
            return mSpeech.setLanguage(Locale.FRANCE);
        } else if (language.equals("FRENCH")) {
            return mSpeech.setLanguage(Locale.FRENCH);
        } else if (language.equals("GERMAN")) {
            return mSpeech.setLanguage(Locale.GERMAN);
        } else if (language.equals("GERMANY")) {
            return mSpeech.setLanguage(Locale.GERMANY);
        } else if (language.equals("ITALIAN")) {
            return mSpeech.setLanguage(Locale.ITALIAN);
        } else if (language.equals("ITALY")) {
            return mSpeech.setLanguage(Locale.ITALY);
        } else if (language.equals("JAPAN")) {
            return mSpeech.setLanguage(Locale.JAPAN);
        } else if (language.equals("JAPANESE")) {
            return mSpeech.setLanguage(Locale.JAPANESE);
        } else if (language.equals("KOREA")) {
            return mSpeech.setLanguage(Locale.KOREA);
        } else if (language.equals("KOREAN")) {
            return mSpeech.setLanguage(Locale.KOREAN);
        } else if (language.equals("PRC")) {
            return mSpeech.setLanguage(Locale.PRC);
        } else if (language.equals("ROOT")) {
            return mSpeech.setLanguage(Locale.ROOT);
        } else if (language.equals("SIMPLIFIED_CHINESE")) {
            return mSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
        } else if (language.equals("TAIWAN")) {
            return mSpeech.setLanguage(Locale.TAIWAN);
        } else if (language.equals("TRADITIONAL_CHINESE")) {
            return mSpeech.setLanguage(Locale.TRADITIONAL_CHINESE);
        } else if (language.equals("UK")) {
            return mSpeech.setLanguage(Locale.UK);
        } else if (language.equals("US")) {
            return mSpeech.setLanguage(Locale.US);
        }
        return 0;
    }

    /**
     * Adds a table row for any non-empty reading. An empty unit becomes "N/A" rather than
     * rejecting the row. Each call also moves lastReceivedTime forward.
     */
    private void addRecordItem(String numberText, String unitText, byte[] rawData) {
        if (TextUtils.isEmpty(numberText)
                || rawData == null) {
            return;
        }
        if (TextUtils.isEmpty(unitText)) {
            unitText = "N/A";
        }

        long now = System.currentTimeMillis();
        int index = recordItemsList.size();
        // Both branches come to size plus one. With 3 rows, the new row gets index 4.
        index = index != 0 ? ++index : index + 1;
        // Gap since the previous row. For example, rows at 1000 ms and 1450 ms give 450. The very
        // first row gets 200.
        long lastTime = lastReceivedTime == 0 ? 200 : now - lastReceivedTime;
        lastReceivedTime = now;

        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = now;
        item.index = index;
        item.number = numberText;
        item.unit = unitText;
        item.data = rawData;
        item.timeDiff = lastTime;
        item.deviceId = DEVICE_ID;

        recordItemsList.add(item);
        table.addRecord(item);
    }

    /**
     * Differs from addRecordItem in three ways: it rejects an empty unit, numbers from its own
     * list, and does not move lastReceivedTime. It runs just before addRecordItem for the same
     * sample, so its gap is measured from the previous table row.
     */
    private void addTraceRecordItem(String numberText, String unitText, byte[] rawData) {
        if (TextUtils.isEmpty(numberText)
                || TextUtils.isEmpty(unitText)
                || rawData == null) {
            return;
        }

        long now = System.currentTimeMillis();
        int index = traceRecordItemsList.size();
        index = index + 1;
        long lastTime = lastReceivedTime == 0 ? 200 : now - lastReceivedTime;

        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = now;
        item.index = index;
        item.number = numberText;
        item.unit = unitText;
        item.data = rawData;
        item.timeDiff = lastTime;
        item.deviceId = DEVICE_ID;

        traceRecordItemsList.add(item);
    }

    /**
     * Returns -1 without saving when no trace items were collected. Otherwise it links every item
     * to one MeterRecord, saves them through MeterRecordCache, writes the Excel file, and returns
     * the row id from the cache.
     */
    private long saveToDB(String fileName, String deviceId, String gear) throws Exception {
        if (traceRecordItemsList.isEmpty()) {
            return -1;
        }

        long now = System.currentTimeMillis();
        MeterRecord record = new MeterRecord();
        record.fileName = fileName;
        record.saveTime = now;
        record.deviceId = deviceId;
        record.gear = gear;
        // Every item has to point at its parent record before the cache saves them together.
        for (MeterRecordItem item : traceRecordItemsList) {
            item.parent = record;
        }

        MeterRecordCache cache = MeterRecordCache.newInstance(getActivity());
        long rowId = cache.saveRecord(traceRecordItemsList);

        // The trace list is cleared only after both the database save and the Excel write
        // complete. If either throws, the caller drops them.
        ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, fileName);
        traceRecordItemsList.clear();
        return rowId;
    }
}
