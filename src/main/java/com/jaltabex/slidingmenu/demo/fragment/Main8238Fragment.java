/*
 * Shows live readings from a Bluetooth-connected meter. Each 18-byte packet passed to
 * onCharacteristicChanged is parsed into an LCDSegment and throttled by the sampling rate. The
 * reading then updates the digit display, the flag labels, the button images and a rotating switch
 * needle. A reading can also be spoken aloud, added to a recording that is saved to a database and
 * an Excel file when recording stops, and fed to an analysis area that shows either a table or a
 * line chart. A Handler runs chart redraws, needle animations and button resets on its looper, and
 * the stop, record and analysis buttons toggle the flags that decide which of these paths a
 * reading takes.
 */
package com.jaltabex.slidingmenu.demo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint.Align;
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
import android.widget.LinearLayout.LayoutParams;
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

public class Main8238Fragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "MainFragment";
    /**
     * Only the debug logging in the chart click handler depends on this switch.
     */
    private static final boolean D = true;
    /**
     * This is the right-hand padding of the chart window, in x units.
     */
    private static final float REVERSE_POINTS_COUNT = 2;
    /**
     * Stamped on every record item and on the saved record, so stored data carries the meter model
     * it came from.
     */
    private static final String DEVICE_ID = "8238";
    View view;
    TextView MeterNumber, MeterFunction, MeterRxCount;
    private int rxCount = 0;
    private TextToSpeech mSpeech = null;
    /**
     * Time of the last reading accepted by isGetData. It starts at creation time, so the first
     * packet is refused until one full sampling interval has passed.
     */
    long mCurrentMilliSeconds = System.currentTimeMillis();
    /**
     * Time of the last spoken reading; isMakeSound compares against it to allow speech at most
     * once every 4 seconds.
     */
    long mSoundMilliSeconds = System.currentTimeMillis();
    private Dialog alertDialog = null;
    /**
     * Wiring mode last seen by isShowDialog: 0 before any reading, 1 when the unit is "A", 2 for
     * other units, 3 for NCV. showDialog picks its animation from this value.
     */
    private int currentSwitch = 0;
    private ImageButton ibStop, ibAnalysis, ibRecord;
    private ImageView mHold, mFunc, mRan, needleView;
    private TextView mTvMax, mTvMin, tv_unit;
    private TextView mTvH, mIvLowPower;
    private ImageView mIvBluetooth;
    private FrameLayout mFramelayout_main, mFramelayout_chart;
    private TextView tv_function;

    /**
     * Parsed state of the latest packet. updateState replaces it with a fresh instance while
     * disconnected, and the display methods read its fields after each parse.
     */
    private LCDSegment lcddata;
    private String curLocale;
    /**
     * While true, incoming packets are dropped before they are parsed.
     */
    Boolean isFuncStop = false;
    /**
     * While true, accepted readings go to the trace list and to recordList.
     */
    Boolean isFuncRecord = false;
    /**
     * While true, accepted readings are plotted and added to the table through the analysis path.
     */
    Boolean isFuncAnalysis = false;
    /**
     * Link state from onStateChanged; only false resets the display.
     */
    private Boolean mBLEState = false;
    private MediaPlayer mp;
    /**
     * Raw packets kept during a recording. Its size decides whether stopping the recording tries
     * to save, and recordNum counts the same additions for the on-screen counter.
     */
    private List<byte[]> recordList = new ArrayList<byte[]>();
    private int recordNum;

    // analysis view
    private MeterTableView table;
    private XYMultipleSeriesDataset mDataset;
    private XYSeries series;
    private XYMultipleSeriesRenderer renderer;
    private GraphicalView chart;

    /**
     * Scratch buffers that updateChart copies the series into and back out of. Their 10000 slots
     * cap how many points the series keeps.
     */
    double xv[] = new double[10000];
    double yv[] = new double[10000];
    private String title = "";
    /**
     * addX is the x of the newest point. addY is written by onCharacteristicChanged and read later
     * by updateChart when the handler message arrives.
     */
    private double addX = -1, addY;
    /**
     * Function name of the previous reading; a change clears the chart, the table and the table's
     * list.
     */
    private String last_stringLcdFunction = "";
    /**
     * The x window 0 to 10 is applied whenever updateCharSettings resets the chart. yMin and yMax
     * are rewritten for each function.
     */
    private double xMin = 0;
    private double xMax = 10;
    private double yMin = -200;
    private double yMax = 200;
    /**
     * Set while a finger is down on the chart; updateChart skips its work until the finger lifts.
     */
    private boolean chartBeingTouched = false;
    /**
     * recordItemsList feeds the analysis table and restarts when the function changes or analysis
     * is switched on. traceRecordItemsList only fills while recording, and saveToDB writes it out.
     */
    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();
    private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<MeterRecordItem>();
    /**
     * Receive time of the last item added by addRecordItem, used to compute each item's gap. A
     * value of 0 means no item has been added yet.
     */
    private long lastReceivedTime = 0;
    /**
     * Decides in initView whether the table or the chart starts hidden. onResume later applies the
     * stored setting directly.
     */
    private boolean showTable = true;
    private Timer timer;
    /**
     * Needle angle in degrees; -90 matches switch position 0.
     */
    private float degree = -90;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        SettingConfig settingConfig = new SettingConfig(activity);
        showTable = settingConfig.isTableDisplayMode();

        int or = activity.getResources().getConfiguration().orientation;
        if (or == Configuration.ORIENTATION_LANDSCAPE) {
            isFuncAnalysis = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.main8238_activity, null);
        initView();
        initLoaction();
        initSource();
        initSound();
        return view;
    }

    /**
     * Releases any earlier player before creating the one that plays the ding after a wiring
     * dialog, then resets the display to its disconnected state.
     */
    private void initSource() {
        if (mp != null) {
            mp.release();
        }
        mp = MediaPlayer.create(getActivity(), R.raw.ding);
        updateState();
    }

    /**
     * Acts only when disconnected: a new empty segment is shown, the needle returns to position 0,
     * and the flag labels follow the blank segment. While connected, the display only changes as
     * packets arrive.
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

    /**
     * Shows the meter as switched off: blank digits and unit, "OFF" as the function, and the
     * needle at rest. The flags are taken from the current segment, so lcddata must already exist.
     */
    private void initDisconnectState () {
        MeterNumber.setText("");
        tv_function.setText("OFF");
        tv_unit.setText("");
        updateSwitch(0, "");
        updateLedFlag(lcddata);   
    }

    /**
     * Looks up all views, then builds the single-series line chart and the table. Both are added
     * to the same layout, so only their visibility decides which one shows.
     */
    private void initView() {
        mTvMax = (TextView) view.findViewById(R.id.tv_max);
        mTvMin = (TextView) view.findViewById(R.id.tv_min);
        mTvH = (TextView) view.findViewById(R.id.tv_h);
        mIvLowPower = (TextView) view.findViewById(R.id.tv_rel); 
        mIvBluetooth = (ImageView) view.findViewById(R.id.iv_bluetooth);
        MeterNumber = (TextView) view.findViewById(R.id.textNumber1);
        Typeface font = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf");

        MeterNumber.setTypeface(font);
        MeterRxCount = (TextView) view.findViewById(R.id.textRxCount1);
        ibStop = (ImageButton) view.findViewById(R.id.main_fragment_stop);
        ibStop.setOnClickListener(this);
        ibRecord = (ImageButton) view.findViewById(R.id.main_fragment_record);
        ibRecord.setOnClickListener(this);
        ibAnalysis = (ImageButton) view.findViewById(R.id.main_fragment_analysis);
        ibAnalysis.setOnClickListener(this);

        needleView = (ImageView) view.findViewById(R.id.iv_arrows);
        mFunc = (ImageView) view.findViewById(R.id.iv_mainactivity_func);
        mHold = (ImageView) view.findViewById(R.id.iv_mainactivity_hold);
        mRan = (ImageView) view.findViewById(R.id.iv_mainactivity_ran);
        tv_unit = (TextView) view.findViewById(R.id.tv_unit);
        tv_function = (TextView) view.findViewById(R.id.tv_state_hint);
        mFramelayout_main = (FrameLayout) view.findViewById(R.id.framelayout_main);
        mFramelayout_chart = (FrameLayout) view.findViewById(R.id.framelayout_chart);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_chart);
        // One series in one dataset matches the single series renderer built next, so renderer
        // index 0 belongs to this series.
        series = new XYSeries(title);
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);
        int color = Color.GREEN;
        PointStyle style = PointStyle.CIRCLE;
        renderer = buildRenderer(color, style, true);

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
        // The starting window is x 0 to 10 and y -200 to 200 until updateCharSettings sees a
        // function.
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
        renderer.setXAxisOffsetFromBottom((float) 0.5);

        chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false leaves the event to the chart, so its own pan and zoom still
                // work. The flag only pauses updateChart between a down event and the following up
                // or cancel.
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    chartBeingTouched = true;
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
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
                // When a point lies within the 30-pixel selectable buffer, its x value is marked
                // on that series' renderer. The index check skips series that have no renderer.
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
                if (seriesSelection != null) {
                    if (D) {
                        Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
                        Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
                    }
                    Log.e(TAG, "XXXX: "+seriesSelection.getXValue());
                    int seriesCount = renderer.getSeriesRendererCount();
                    int selectedSeriesIndex = seriesSelection.getSeriesIndex();
                    if (selectedSeriesIndex >= 0 && selectedSeriesIndex < seriesCount) {
                        XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer
                                .getSeriesRendererAt(selectedSeriesIndex);
                        seriesRenderer.setCurrentTouchXValue(seriesSelection.getXValue());
                    }
                } else {
                     // When no point was hit, the last touch is converted to data coordinates on
                     // scale 0 and rounded (3.6 becomes 4), then marked on every series renderer.
                     double[] realPoint = chart.toRealPoint(0);
                     if (D) {
                         Log.d(TAG, "no selection found! real point: " + realPoint[0] + ", "
                             + realPoint[1]);
                     }
                     int xValue = (int)Math.round(realPoint[0]);
                     int seriesCount = renderer.getSeriesRendererCount();
                     for(int i = 0; i < seriesCount; i++) {
                         XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer
                                 .getSeriesRendererAt(i);
                         seriesRenderer.setCurrentTouchXValue(xValue);
                     }
                }
            }
        });

        layout.addView(chart, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        table = new MeterTableView(getActivity());
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // 14 dp on each side, converted to pixels for the layout params.
        params.leftMargin = (int)MeterTableView.convertDpToPixel(14, getActivity());
        params.rightMargin = params.leftMargin;
        layout.addView(table, params);
        // Only one of the chart and the table is visible at a time.
        if (showTable) {
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
        }
    }

    /**
     * A false value makes updateState blank the display; a true value only records the state.
     */
    public void onStateChanged(Boolean b) {
        mBLEState = b;
        updateState();
    }

    /**
     * Accepts at most one reading per interval of 60000 / rate milliseconds, with the rate read
     * from settings on each call. A rate of 120 gives 500 ms, so a packet arriving 300 ms after
     * the last accepted one is refused. The rate must be positive, since zero makes the integer
     * division throw. Accepting a reading moves the window start to the current time.
     */
    public boolean isGetData() {
        long mmMilliSeconds = System.currentTimeMillis();
        int smapeRate = CrashApplication.getApplication().getSettingConfig().getSmaplingRate();
        final long interval = 60 * 1000 / smapeRate;
        if (mmMilliSeconds - mCurrentMilliSeconds < interval)
            return false;
        mCurrentMilliSeconds = mmMilliSeconds;
        return true;
    }

    /**
     * Same pattern as isGetData with a fixed 4-second window; a true result also restarts the
     * window.
     */
    public boolean isMakeSound() {
        long mCurrentTime = System.currentTimeMillis();
        if (mCurrentTime - mSoundMilliSeconds < 4 * 1000)
            return false;
        mSoundMilliSeconds = mCurrentTime;
        return true;
    }

    /**
     * Returns true only when the main frame is visible in portrait and the wiring mode differs
     * from the stored one, including the very first reading. For example, a unit of "V" followed
     * by "A" moves currentSwitch from 2 to 1 and returns true once; later "A" readings return
     * false. NCV overrides the unit check because it is tested last.
     */
    private boolean isShowDialog(int switchInfo, String stringLcdUnit) {
        if (mFramelayout_main != null && mFramelayout_main.getVisibility() == View.VISIBLE) {
            Activity activity = getActivity();
            if (activity != null && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return false;
            }
            // mode_check
            int mode = 2;
            if (stringLcdUnit.equals("A")) {
                mode = 1;
            }
            if ("NCV".equalsIgnoreCase(lcddata.stringLcdFunction)) {
                mode = 3;
            }
            // The first reading and any mode change both store the new mode, so each change
            // triggers the dialog exactly once.
            if (currentSwitch == 0) {
                currentSwitch = mode;
                return true;
            }
            if (currentSwitch != mode) {
                currentSwitch = mode;
                return true;
            }
        }
        return false;
    }

    /**
     * Stops any speech, replaces an open dialog with one that animates the probe setup for the
     * current mode, then plays the ding. In NCV mode it only dismisses the dialog and plays
     * nothing. A detached fragment or landscape orientation shows nothing at all.
     */
    private void showDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        stopSound();
        if (currentSwitch == 1) {
            GifImageButton imageView = new GifImageButton(getActivity());
            imageView.setImageResource(R.drawable.gif_453_a);
            // Closing the previous dialog first keeps at most one dialog tracked in alertDialog.
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check)
                    .setView(imageView)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            alertDialog.show();
        } else if (currentSwitch == 2) {
            GifImageButton imageView = new GifImageButton(getActivity());
            imageView.setImageResource(R.drawable.gif_453_o);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check)
                    .setView(imageView)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            alertDialog.show();
        } else if (currentSwitch == 3) {
            // NCV mode
            hideDialog(); 
            return ;
        }
        mp.start();
    }

    /**
     * Only a dialog that is still showing is dismissed and dropped. One closed with its OK button
     * stays referenced until alertDialog is overwritten.
     */
    private void hideDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Ignores packets that arrive while stopped or are not exactly 18 bytes long. A parsed reading
     * that isGetData refuses, or that arrives while HOLD is set, still updates the flags, needle
     * and button images. It does not change the digits, sound, recording, chart or table. Accepted
     * readings are applied inside a Runnable on the UI thread.
     */
    public void onCharacteristicChanged(final byte[] data) {
        if (getActivity() == null)
            return;

        if (isFuncStop) {
            return;
        }

        if (data.length != 18) {
            return;
        }

        // Parsing happens before the throttle check, so flags and the needle follow every packet
        // even when the reading itself is skipped.
        lcddata.parseLCDData(data);
        if (!isGetData()) {
            updateLedFlag(lcddata);
            updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
            updateButton(lcddata.buttonInfo);
            return;
        }

        if (lcddata.hold == 1) {
            Log.v("debug", "holding");
            updateLedFlag(lcddata);
            updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
            updateButton(lcddata.buttonInfo);
            return;
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rxCount++;
                    MeterNumber.setText(lcddata.stringLcdNumber);
                    tv_function.setText(lcddata.stringLcdFunction);
                    tv_unit.setText(lcddata.stringLcdUnit);
                    updateLedFlag(lcddata);
                    updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
                    updateButton(lcddata.buttonInfo);

                    // The spoken text is the digits plus the English unit name, at most once every
                    // 4 seconds.
                    if (isMakeSound()) {
                        String unitEng = DataCenterUtil.getEnglishUnit(lcddata.stringLcdUnit,
                                getActivity());
                        makeSound(lcddata.stringLcdNumber + unitEng);
                    }

                    // Every accepted reading goes to the trace list, which is what gets saved.
                    // "0.L" readings are not added to recordList or counted, so the on-screen
                    // counter shows only the other readings.
                    if (isFuncRecord) {
                        addTraceRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);
                        if (!"0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
                            recordList.add(data);
                            recordNum++;
                            updateUI();
                        }
                    }
                    
                    if (isFuncAnalysis) {
                        // Returning ends the Runnable. A "0.L" reading in analysis mode therefore
                        // also skips the function bookkeeping, the table row and the dialog check
                        // below.
                        if ("0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
                            return;
                        }
                        // A new function rescales the y axis and clears the chart, the table and
                        // its list, so readings of different kinds never share a plot.
                        if (!lcddata.stringLcdFunction.equals(last_stringLcdFunction)) {
                            updateCharSettings(lcddata);
                            recordItemsList.clear();
                            table.clear();
                            series.clear();
                        }
                        // addY is stored before the message is sent, so updateChart, run later by
                        // the handler, plots this value.
                        addY = lcddata.interLcdNumber;
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                    // Updated after the comparison above, so the next reading is compared against
                    // this one.
                    last_stringLcdFunction = lcddata.stringLcdFunction;
                    // Table rows are added whether or not the analysis area is shown.
                    addRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);

                    if (isShowDialog(lcddata.switchInfo, lcddata.stringLcdUnit)) {
                        showDialog();
                    }
                }
            });
        }

    }

    // -----------------voice-----------------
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
     * Speaks only when the sound switch is on and the device language is English. QUEUE_FLUSH
     * drops anything still being spoken. The language is set again before each utterance, and an
     * exception there is only printed.
     */
    private void makeSound(String input) {
        if (CrashApplication.getApplication().getSettingConfig().getSoundSwitch()) {
            if (curLocale.equals("en")) {
                try {
                    mSpeech.setLanguage(Locale.ENGLISH);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mSpeech.speak(input, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
        return;
    }

    private void stopSound() {
        if (mSpeech != null && mSpeech.isSpeaking())
            mSpeech.stop();
    }

    /**
     * Posts the same needle message that updateSwitch sends.
     */
    private class NeedleTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
        }
    }

    /**
     * Created during field initialisation, so it uses the looper of the thread that builds the
     * fragment and handles messages in posting order. Message 1 redraws the chart, 2 rotates the
     * needle to degree, and 3 restores the button images.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateChart();
                    super.handleMessage(msg);
                    break;
                case 2:
                    // Start and end angles are both degree, so the needle jumps to the angle and
                    // stays there. The pivot is 50% across and 90% down the image, and
                    // setFillAfter keeps the rotation after the one-second animation ends.
                    RotateAnimation rotateAnimation = new RotateAnimation(degree, degree,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.9f);
                    rotateAnimation.setDuration(1000);
                    rotateAnimation.setFillAfter(true);
                    needleView.startAnimation(rotateAnimation);
                    break;
                case 3:
                    updateButtonToStart();
                    break;
            }
        }

    };

    /**
     * Rebuilds the series on every sample. X becomes the point's position (0, 1, 2, ...), Y is
     * copied as it is, and the new reading is appended at x = length. The series is detached
     * from the dataset while it is being rewritten. While a finger is on the chart the whole
     * update is skipped, so that sample is never plotted.
     */
    private void updateChart() {
        if (chartBeingTouched)
            return;
        addX = 0;
        addY = addY;
        mDataset.removeSeries(series);
        int length = series.getItemCount();

        // With 10 or more points the window shows the latest 10 x units plus the padding. For a
        // length of 15 the window runs from 7 to 17, putting the new point at x = 15, two units
        // from the right edge. Shorter series keep the window set elsewhere.
        if (length >= 10) {
            setChartSettings(renderer, "X", "Y", length - 10 + REVERSE_POINTS_COUNT, length + REVERSE_POINTS_COUNT,
                    yMin, yMax, Color.WHITE, Color.WHITE);
        }
        // At most 9999 old points are copied back, so together with the new one the series never
        // exceeds the 10000-slot buffers.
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

        // Value labels show both x and y in white at size 30 on each series.
        int seriesCount = renderer.getSeriesRendererCount();
        for (int i = 0; i < seriesCount; i++) {
            XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            r.setDisplayChartValues(true);
            r.setChartValuesTextSize(30);
            r.setChartValuesTextColor(Color.WHITE);
            r.setChartValuesWithXValue(true);
        }
        chart.invalidate();
    }

    /**
     * Builds a multi-series renderer holding one series renderer with the given colour, point
     * style and fill, drawn with 3-pixel lines.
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

    /**
     * Sets the visible axis ranges plus fixed styling: white axes, labels and grid, 10 labels per
     * axis, right-aligned y labels, no legend, and zoom enabled. The axis titles end up empty
     * because they are overwritten further down.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle,
            String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor,
            int labelsColor) {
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
        renderer.setXLabels(10);
        renderer.setYLabels(10);
        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setYLabelsAlign(Align.RIGHT);
        renderer.setPointSize((float) 1);
        renderer.setShowLegend(false);
        renderer.setZoomEnabled(true);
        renderer.setDisplayValues(true);
    }

    /**
     * The counter is visible only while recording. Leaving recording resets recordNum to 0 and
     * hides the counter.
     */
    public void updateUI() {
        if (isFuncRecord) {
            MeterRxCount.setVisibility(view.VISIBLE);
            MeterRxCount.setText("" + recordNum);
        } else {
            recordNum = 0;
            MeterRxCount.setVisibility(view.INVISIBLE);
        }
    }

    /**
     * Each indicator label is visible when its segment flag equals 1, and any other value hides
     * it. INVISIBLE keeps the label's space, so the layout does not shift.
     */
    public void updateLedFlag(LCDSegment data) {
        if (data.max == 1) {
            mTvMax.setVisibility(view.VISIBLE);
        } else {
            mTvMax.setVisibility(view.INVISIBLE);
        }

        if (data.min == 1) {
            mTvMin.setVisibility(view.VISIBLE);
        } else {
            mTvMin.setVisibility(view.INVISIBLE);
        }

        if (data.hold == 1) {
            mTvH.setVisibility(view.VISIBLE);
        } else {
            mTvH.setVisibility(view.INVISIBLE);
        }

        if (data.low_battery == 1) {
            mIvLowPower.setVisibility(view.VISIBLE);
        } else {
            mIvLowPower.setVisibility(view.INVISIBLE);
        }

    }

    /**
     * Maps known switch codes to needle angles between -90 and 90 degrees; code 15, for example,
     * gives 90. Any other code returns early, so the needle stays where it was and no message is
     * posted.
     */
    public void updateSwitch(int p, String unit) {
        if (p == 0)
            degree = -90;
        else if (p == 10)
            degree = -30;
        else if (p == 13)
            degree = -50;
        else if (p == 15)
            degree = 90;
        else if (p == 16)
            degree = 70;
        else if (p == 17)
            degree = 50;
        else if (p == 21)
            degree = -70;
        else if (p == 24)
            degree = -10;
        else if (p == 25)
            degree = 10;
        else if (p == 26)
            degree = 30;
        else
            return;

        Message msg = new Message();
        msg.what = 2;
        handler.sendMessage(msg);
    }

    /**
     * Codes 3, 2, and 8 or 32 show the highlighted function, range and hold images. Every call
     * then posts message 3, whatever the code, and the handler restores all three normal images. A
     * highlight therefore lasts only until that message is handled.
     */
    public void updateButton(int buttonState) {

        switch (buttonState) {

            case 3:
                mFunc.setImageResource(R.drawable.main_activity_func8238_toggle);
                break;

            case 2:
                mRan.setImageResource(R.drawable.main_activity_ran8238_toggle);
                break;

            case 8:
            case 32:
                mHold.setImageResource(R.drawable.main_activity_hold8238_toggle);
                break;
        }
        Message msg = new Message();
        msg.what = 3;
        handler.sendMessage(msg);
        
    }

    public void updateButtonToStart() {
        mFunc.setImageResource(R.drawable.main_activity_func8238);
        mHold.setImageResource(R.drawable.main_activity_hold8238);
        mRan.setImageResource(R.drawable.main_activity_ran8238);
    }

    /**
     * The timestamp includes colons and serves as the base of the saved file name; the Excel name
     * appends ".xlsx". java.sql.Date extends java.util.Date, so the full time of day is formatted.
     */
    public String getCurrentTime() {
        SimpleDateFormat formatter;
        formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        long timecurrentTimeMillis = System.currentTimeMillis();
        return formatter.format(new java.sql.Date(timecurrentTimeMillis));
    }

    /**
     * Chooses the y range from the function name, such as ±600 for voltages and currents; an
     * unlisted name keeps the previous range. If the reading falls outside the range, the range
     * grows to twice its magnitude. A Resistance reading of 75.3 exceeds 60, so yMax becomes
     * (int)(150.6 + 0.5) = 151 and yMin becomes -151. The x window returns to 0 to 10 and the
     * series is cleared.
     */
    private void updateCharSettings(LCDSegment mlcdData) {
        if (mlcdData.stringLcdFunction.equals("AC Voltage")) {
            yMin = -600;
            yMax = 600;
        } else if (mlcdData.stringLcdFunction.equals("DC Voltage")) {
            yMin = -600;
            yMax = 600;
        } else if (mlcdData.stringLcdFunction.equals("DC Current")) {
            yMin = -600;
            yMax = 600;
        } else if (mlcdData.stringLcdFunction.equals("AC Current")) {
            yMin = -600;
            yMax = 600;
        } else if (mlcdData.stringLcdFunction.equals("Resistance")) {
            yMin = -60;
            yMax = 60;
        } else if (mlcdData.stringLcdFunction.equals("Capacitance")) {
            yMin = -100;
            yMax = 100;
        } else if (mlcdData.stringLcdFunction.equals("Frequency")) {
            yMin = -100;
            yMax = 100;
        } else if (mlcdData.stringLcdFunction.equals("Duty Cycle")) {
            yMin = -100;
            yMax = 100;
        } else if (mlcdData.stringLcdFunction.equals("Temperature")) {
            yMin = -200;
            yMax = 200;
        }

        if (Math.abs(mlcdData.interLcdNumber) > yMax) {
            yMax = (int) (Math.abs(mlcdData.interLcdNumber) * 2 + 0.5);
            yMin = -yMax;
        }
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
        series.clear();
    }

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
        // analysis
            case R.id.main_fragment_analysis:
                // Leaving analysis only swaps the frames back. Entering it first clears the list,
                // the table and the series, so the chart starts empty.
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
            // stop
            case R.id.main_fragment_stop:
                if (isFuncStop) {
                    isFuncStop = false;
                    ibStop.setImageResource(R.drawable.main_activity_stop);
                } else {
                    isFuncStop = true;
                    ibStop.setImageResource(R.drawable.main_activity_stop_toggle);
                }
                break;
            // record
            case R.id.main_fragment_record:
                // Stopping a recording saves it, then resets the counters and offers to open the
                // file list. If the save throws, the user is told, the recorded data is dropped and
                // no dialog appears.
                if (isFuncRecord) {
                    isFuncRecord = false;
                    ibRecord.setImageResource(R.drawable.main_activity_record);
                    updateUI();
                    // When nothing was counted, the trace list is discarded and no file is
                    // written.
                    if (recordList.size() == 0) {
                        traceRecordItemsList.clear();
                        return;
                    }
                    // The database record and the Excel file share this name.
                    final String fileName = getCurrentTime();
                    String excelFileName = fileName + ".xlsx";
                    long saved;
                    try {
                        saved = saveToDB(excelFileName, DEVICE_ID, lcddata.stringLcdFunction);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
                        recordNum = 0;
                        recordList.clear();
                        traceRecordItemsList.clear();
                        return;
                    }
                    // Reached only after saveToDB returns, so counters and lists are reset for the
                    // next recording.
                    recordNum = 0;
                    recordList.clear();
                    traceRecordItemsList.clear();
                    // -1 from saveToDB means the trace list was empty, so no file exists to point
                    // to.
                    if (saved == -1) {
                        return;
                    }
                    // The positive button, labelled cancel, only closes the dialog; the negative
                    // button opens the file list.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage(getString(R.string.main_activity_file_save) + fileName)
                            .setPositiveButton(getString(R.string.main_activity_cancel),
                                    new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    })
                            .setNegativeButton(getString(R.string.main_activity_see),
                                    new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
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
        }
    }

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

    /**
     * After the engine initialises successfully, shows a notice when the device language is not
     * English, since makeSound speaks only in English.
     */
    private class TTSListener implements TextToSpeech.OnInitListener {
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                if (!curLocale.equals("en")) {
                    Toast.makeText(getActivity(), "sound system is not support language ",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Maps a constant's name to the matching Locale and returns the engine's setLanguage result.
     * An unrecognised name leaves the engine untouched and returns 0.
     */
    private int SetLanguage(String Language) {
        int result = 0;
        if (Language.equals("CANADA")) {
            result = mSpeech.setLanguage(Locale.CANADA);
        } else if (Language.equals("CANADA_FRENCH")) {
            result = mSpeech.setLanguage(Locale.CANADA_FRENCH);
        } else if (Language.equals("CHINA")) {
            result = mSpeech.setLanguage(Locale.CHINA);
        } else if (Language.equals("CHINESE")) {
            result = mSpeech.setLanguage(Locale.CHINESE);
        } else if (Language.equals("ENGLISH")) {
            result = mSpeech.setLanguage(Locale.ENGLISH);
        } else if (Language.equals("FRANCE")) {
            result = mSpeech.setLanguage(Locale.FRANCE);
        } else if (Language.equals("FRENCH")) {
            result = mSpeech.setLanguage(Locale.FRENCH);
        } else if (Language.equals("GERMAN")) {
            result = mSpeech.setLanguage(Locale.GERMAN);
        } else if (Language.equals("GERMANY")) {
            result = mSpeech.setLanguage(Locale.GERMANY);
        } else if (Language.equals("ITALIAN")) {
            result = mSpeech.setLanguage(Locale.ITALIAN);
        } else if (Language.equals("ITALY")) {
            result = mSpeech.setLanguage(Locale.ITALY);
        } else if (Language.equals("JAPAN")) {
            result = mSpeech.setLanguage(Locale.JAPAN);
        } else if (Language.equals("JAPANESE")) {
            result = mSpeech.setLanguage(Locale.JAPANESE);
        } else if (Language.equals("KOREA")) {
            result = mSpeech.setLanguage(Locale.KOREA);
        } else if (Language.equals("KOREAN")) {
            result = mSpeech.setLanguage(Locale.KOREAN);
        } else if (Language.equals("PRC")) {
            result = mSpeech.setLanguage(Locale.PRC);
        } else if (Language.equals("ROOT")) {
            result = mSpeech.setLanguage(Locale.ROOT);
        } else if (Language.equals("SIMPLIFIED_CHINESE")) {
            result = mSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
        } else if (Language.equals("TAIWAN")) {
            result = mSpeech.setLanguage(Locale.TAIWAN);
        } else if (Language.equals("TRADITIONAL_CHINESE")) {
            result = mSpeech.setLanguage(Locale.TRADITIONAL_CHINESE);
        } else if (Language.equals("UK")) {
            result = mSpeech.setLanguage(Locale.UK);
        } else if (Language.equals("US")) {
            result = mSpeech.setLanguage(Locale.US);
        }
        return result;
    }

    /**
     * Rejects an empty number or null data. An empty unit is accepted only with the number "EF",
     * and is then stored as "N/A". The index counts from 1, and the first item gets a 200 ms gap.
     * For example, readings at times 1000 and 1350 give the second item a timeDiff of 350. Each
     * item goes to both the list and the table.
     */
    private void addRecordItem(String number, String unit, byte[] data) {
        if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !("EF".equalsIgnoreCase(number))) || data == null) {
            return;
        }
        if (TextUtils.isEmpty(unit)) {
            unit = "N/A";
        }
        long currentTime = System.currentTimeMillis();
        int index = 1;
        if (recordItemsList.size() != 0) {
            index += recordItemsList.size();
        }
        long timeDiff = 200;
        if (lastReceivedTime != 0) {
            timeDiff = currentTime - lastReceivedTime;
        }
        lastReceivedTime = currentTime;
        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = currentTime;
        item.index = index;
        item.number = number;
        item.unit = unit;
        item.data = data;
        item.timeDiff = timeDiff;
        item.deviceId = DEVICE_ID;
        recordItemsList.add(item);
        table.addRecord(item);
    }
    
    /**
     * Filters input the same way as addRecordItem, with the index counted from the trace list. It
     * does not update lastReceivedTime. Because onCharacteristicChanged calls it just before
     * addRecordItem, both items for one reading get the same gap.
     */
    private void addTraceRecordItem(String number, String unit, byte[] data) {
        if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !("EF".equalsIgnoreCase(number))) || data == null) {
            return;
        }
        if (TextUtils.isEmpty(unit)) {
            unit = "N/A";
        }
        long currentTime = System.currentTimeMillis();
        int index = traceRecordItemsList.size() + 1;
        long timeDiff = 200;
        if (lastReceivedTime != 0) {
            timeDiff = currentTime - lastReceivedTime;
        }
        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = currentTime;
        item.index = index;
        item.number = number;
        item.unit = unit;
        item.data = data;
        item.timeDiff = timeDiff;
        item.deviceId = DEVICE_ID;
        traceRecordItemsList.add(item);
    }

    /**
     * Returns -1 without writing when the trace list is empty. Otherwise each item is linked to a
     * new record carrying the file name, save time, device id and function, then saved to the
     * cache and written to Excel in that order. The list is cleared here only when both succeed;
     * after an exception the caller clears it. The return value is the id from the cache.
     */
    private long saveToDB(String fileName, String deviceId, String gear) throws Exception {
        if (traceRecordItemsList.isEmpty()) {
            return -1;
        }
        long currentTime = System.currentTimeMillis();
        MeterRecord record = new MeterRecord();
        record.fileName = fileName;
        record.saveTime = currentTime;
        record.deviceId = deviceId;
        record.gear = gear;

        for (MeterRecordItem item : traceRecordItemsList) {
            item.parent = record;
        }
        MeterRecordCache cache = MeterRecordCache.newInstance(getActivity());
        long id = cache.saveRecord(traceRecordItemsList);
        ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, fileName);
        traceRecordItemsList.clear();
        return id;
    }

    private void initLoaction() {
    }
}
