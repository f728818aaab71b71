/*
 * Shows live meter readings that arrive as 18-byte packets, decoding each into an LCDSegment that
 * drives the number display, indicator flags, a rotating selector needle, optional speech, a live
 * chart and a table, and a recording saved to the database and an Excel file.
 * onCharacteristicChanged is the entry point: it drops packets while stopped, throttled or held,
 * then on the UI thread updates the views and appends the reading to the item lists. Chart
 * redraws, needle turns and button resets are posted as messages to the handler (1, 2 and 3).
 * Shared state includes lcddata, the mode flags toggled by onClick, and the timestamps that
 * rate-limit sampling and speech. onCreateView must run initView before initSource and initSound,
 * since those touch the views and lcddata.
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
import android.support.v4.app.FragmentActivity;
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

import java.sql.Date;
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
 * The fragment is also the click listener for the stop, record and analysis buttons, dispatching
 * on the view id in onClick.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "MainFragment";
    private static final boolean D = true;

    /**
     * Stored as the device id on every record item and on the saved parent record.
     */
    private static final String DEVICE_ID = "453b";
    /**
     * Current decoded display. updateState replaces it with a fresh LCDSegment while disconnected,
     * and parseLCDData refills it for each accepted packet. onCharacteristicChanged needs it
     * non-null, which initSource ensures through updateState because mBLEState starts false.
     */
    private LCDSegment lcddata;

    TextView MeterNumber;
    TextView MeterFunction;
    TextView MeterRxCount;
    private FrameLayout mFramelayout_main;
    private FrameLayout mFramelayout_chart;
    private TextView mTvMax;
    private TextView mTvMin;
    private TextView mTvH;
    private TextView mIvLowPower;
    private ImageView mIvBluetooth;

    private int rxCount = 0;

    /**
     * Releases any previous player before creating a new one, then resets the display through
     * updateState. It must run after initView because updateState writes to the views.
     */
    private void initSource() {
        if (mp != null) {
            mp.release();
        }
        mp = MediaPlayer.create(getActivity(), R.raw.ding);
        updateState();
    }

    /**
     * Acts only when mBLEState is false. A new LCDSegment supplies the default number, function
     * and unit strings, the needle goes to its mode-0 angle of -90, and the flag labels follow the
     * new segment. When connected, nothing changes.
     */
    private void updateState() {
        // 未连接时，初始化显示状态
        if (mBLEState == false) {
            lcddata = new LCDSegment();
            MeterNumber.setText(lcddata.stringLcdNumber);
            tv_function.setText(lcddata.stringLcdFunction);
            tv_unit.setText(lcddata.stringLcdUnit);
            updateSwitch(0, "");
            updateLedFlag(lcddata);
        }
    }

    /**
     * Blanks the number and unit, shows OFF and returns the needle to -90. The flag labels keep
     * whatever lcddata currently holds.
     */
    private void initDisconnectState() {
        MeterNumber.setText("");
        tv_function.setText("OFF");
        tv_unit.setText("");
        updateSwitch(0, "");
        updateLedFlag(lcddata);
    }

    private void initView() {
        // Every lookup goes through the inflated root held in view, so onCreateView must assign it
        // before calling this.
        mTvMax = (TextView) view.findViewById(R.id.tv_max);
        mTvMin = (TextView) view.findViewById(R.id.tv_min);
        mTvH = (TextView) view.findViewById(R.id.tv_h);
        mIvLowPower = (TextView) view.findViewById(R.id.tv_rel);
        mIvBluetooth = (ImageView) view.findViewById(R.id.iv_bluetooth);
        MeterNumber = (TextView) view.findViewById(R.id.textNumber1);

        // Digital display font, applied to the main reading only.
        Typeface mFace = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf");
        MeterNumber.setTypeface(mFace);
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
        mHZ = (ImageView) view.findViewById(R.id.iv_mainactivity_sun);
        tv_unit = (TextView) view.findViewById(R.id.tv_unit);
        tv_function = (TextView) view.findViewById(R.id.tv_state_hint);

        mFramelayout_main = (FrameLayout) view.findViewById(R.id.framelayout_main);
        mFramelayout_chart = (FrameLayout) view.findViewById(R.id.framelayout_chart);

        // 初始化图表
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_chart);
        // One series, named by title, inside one dataset. updateChart later removes and re-adds
        // this same series object.
        series = new XYSeries(title);
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);
        int color = Color.GREEN;
        PointStyle style = PointStyle.CIRCLE;
        // buildRenderer returns a renderer with a single green filled-circle series renderer, so
        // the renderer-count loops below see one entry.
        renderer = buildRenderer(color, style, true);
        renderer.setBackgroundColor(Color.parseColor("#303030")); // 设置背景颜色
        renderer.setApplyBackgroundColor(true);
        renderer.setMarginsColor(Color.argb(0, 243, 243, 243));// 设置边距颜色
        renderer.setChartTitleTextSize(30);
        renderer.setAxisTitleTextSize(25); // X轴Y轴注释字体大小
        renderer.setLegendTextSize(60); // 底部注释字体大小
        int[] margins = {50, 50, 50, 30};// 顺序：上左下右 图表边框上左下右
        renderer.setMargins(margins);
        renderer.setXLabelsColor(Color.WHITE);
        renderer.setYLabelsColor(0, Color.WHITE);
        renderer.setLabelsTextSize(20);// 坐标轴数字字体大小
        // Initial axes span x 0 to 10 and y -200 to 200 from the field defaults.
        // updateCharSettings and updateChart change them later.
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
        renderer.setXAxisOffsetFromBottom((float) 0.5);// 设置X轴距底部的偏移量

        chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);
        // The touch flag lets updateChart skip redraws while a finger is on the chart, so the next
        // sample does not undo a pan or zoom. Returning false leaves the event to the chart's own
        // handling.
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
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

        renderer.setClickEnabled(true);
        // With clicks enabled, a tap within 30 pixels of a point is reported as a selection by
        // getCurrentSeriesAndPoint.
        renderer.setSelectableBuffer(30);
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();

                // When no point is hit, the tap is converted to chart coordinates and x is rounded
                // to the nearest index (e.g. 3.6 becomes 4). That value is then given to every
                // series renderer as the touched x.
                if (seriesSelection == null) {
                    double[] xy = chart.toRealPoint(0);
                    Log.d(TAG, "no selection found! real point: " + xy[0] + ", " + xy[1]);
                    int xx = (int) Math.round(xy[0]);
                    int length = renderer.getSeriesRendererCount();
                    for (int i = 0; i < length; i++) {
                        XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
                        seriesRenderer.setCurrentTouchXValue(xx);
                    }

                } else {
                    Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
                    Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
                    Log.e(TAG, "XXXX: " + seriesSelection.getXValue());

                    int length = renderer.getSeriesRendererCount();
                    int seriesIndex = seriesSelection.getSeriesIndex();
                    // The index is checked against the renderer count before the lookup, so a
                    // selection without a matching renderer is ignored.
                    if (seriesIndex >= 0 && seriesIndex < length) {
                        XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(seriesIndex);
                        seriesRenderer.setCurrentTouchXValue(seriesSelection.getXValue());
                    }
                }
            }
        });

        // Chart and table share this LinearLayout and each fills it; visibility decides which one
        // is seen.
        layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // 初始化表格
        table = new MeterTableView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // 14 dp converted to pixels for the screen density, applied on both sides of the table.
        params.leftMargin = (int) table.convertDpToPixel(14, getActivity());
        params.rightMargin = params.leftMargin;
        layout.addView(table, params);

        // Only one of chart and table is visible. On first creation this sees showTable's default
        // of true, because onActivityCreated reads the setting after onCreateView. onResume
        // reapplies the setting each time.
        if (showTable) {
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the connection state and refreshes the display, which resets the views only when the
     * new state is disconnected.
     */
    public void onStateChanged(Boolean Status) {
        mBLEState = Status;

        updateState();
    }

    // 计算两次写时间间隔
    long mCurrentMilliSeconds = System.currentTimeMillis();
    /**
     * Time of the last spoken reading; isMakeSound moves it forward only when it returns true.
     */
    long mSoundMilliSeconds = System.currentTimeMillis();

    /**
     * Rate-limits displayed samples, using the configured rate as samples per minute. The minimum
     * gap is 60000 / rate milliseconds by integer division, e.g. 120 gives 500 ms, and the rate
     * has to be non-zero. The stored time moves only when a sample passes, so rejected packets do
     * not delay the next accepted one.
     */
    public boolean isGetData() {
        long mNewMilliSeconds = System.currentTimeMillis();
        // 转换成长度
        CrashApplication application = CrashApplication.getApplication();
        SettingConfig config = application.getSettingConfig();

        long length = 60000L / config.getSmaplingRate();

        if(mNewMilliSeconds - mCurrentMilliSeconds < length){
            return false;
        }

        mCurrentMilliSeconds = mNewMilliSeconds;
        return true;
    }

    /**
     * Allows speech at most once every 4000 ms, with the same accept-then-advance pattern as
     * isGetData.
     */
    public boolean isMakeSound() {
        long mNewMilliSeconds = System.currentTimeMillis();
        long length = 4000L;
        if(mNewMilliSeconds - mSoundMilliSeconds < length){
            return false;
        }
        mSoundMilliSeconds = mNewMilliSeconds;
        return true;
    }

    /**
     * At most one instruction dialog is kept; a new one is built only after hideDialog.
     */
    private Dialog alertDialog = null;
    /**
     * Last dialog category: 0 before any dialog, then 1, 2 or 3 as computed in isShowDialog.
     */
    private int currentSwitch = 0;

    /**
     * Refuses unless the main panel is visible and the screen is in portrait. The category is 1
     * when currentData is 22 with unit "A", 3 when the function text is NCV (overriding 1), and 2
     * otherwise. Returns true on the first call and whenever the category differs from the stored
     * one, storing the new value; categories 2, 2, 1 give true, false, true.
     */
    private boolean isShowDialog(int currentData, String currentUnit) {
        if (mFramelayout_main != null && mFramelayout_main.getVisibility() == View.VISIBLE) {
        } else {
            return false;
        }

        // 横屏
        FragmentActivity activity = getActivity();
        if (activity != null && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }

        int switchSign = 2;
        if (22 == currentData && currentUnit.equals("A"))
            switchSign = 1;

        if ("NCV".equalsIgnoreCase(lcddata.stringLcdFunction)) {
            switchSign = 3;
        }

        // 首次直接显示
        if (currentSwitch == 0) {
            currentSwitch = switchSign;
            return true;
        }
        // 比较旧
        else {
            if (currentSwitch != switchSign) {
                currentSwitch = switchSign;
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the stored category's dialog with its animated image, replacing any open one, then
     * plays the ding. Speech is stopped first. Category 3 only closes an open dialog and returns
     * before the sound. With no activity, or in landscape, nothing happens.
     */
    private void showDialog() {
        Context activity = getActivity();
        if (activity == null) {
            return;
        } else {
            // 横屏
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return;
            }
        }

        stopSound();
        // make dialog
        if (currentSwitch == 1) {
            GifImageButton gif = new GifImageButton(getActivity());
            gif.setImageResource(R.drawable.gif_453_a);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check).setView(gif)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            alertDialog.show();
        } else if (currentSwitch == 2) {
            GifImageButton gif = new GifImageButton(getActivity());
            gif.setImageResource(R.drawable.gif_453_o);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check).setView(gif)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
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
     * Dismisses and forgets the dialog if it is on screen. It is called before each new dialog and
     * from onDestroyView.
     */
    private void hideDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    // 接收到数据时
    public void onCharacteristicChanged(final byte[] data) {
        // Packets are dropped when the fragment is detached, when stop is on, or when the length
        // is not 18 bytes. Only after these checks is lcddata overwritten by parseLCDData.
        if (getActivity() == null) {
            return;
        }

        // 判断标志位
        if (isFuncStop == true) {
            return;
        }

        if (data.length == 18) {

        } else {
            return;
        }

        // Decoding happens before throttling, so flags, needle and buttons follow every valid
        // packet even when its reading is not shown.
        lcddata.parseLCDData(data);

        // A throttled packet refreshes only the indicators. Text, speech, recording, chart, table
        // and dialog all wait for a packet that passes isGetData.
        if (!isGetData()) {
            updateLedFlag(lcddata);
            updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
            updateButton(lcddata.buttonInfo);
            return;
        }

        // While the meter reports hold, the last shown value stays and nothing is recorded,
        // charted or tabled; only the indicators refresh. The hold check follows isGetData, so a
        // held packet still advances the throttle timestamp.
        if (lcddata.hold == 1) {
            Log.v("debug", "holding");
            updateLedFlag(lcddata);
            updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
            updateButton(lcddata.buttonInfo);
            return;
        }

        // 在此处进行页面的设置
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    rxCount++;
                    // 设置当前的数据
                    MeterNumber.setText(lcddata.stringLcdNumber);
                    tv_function.setText(lcddata.stringLcdFunction);
                    tv_unit.setText(lcddata.stringLcdUnit);

                    updateLedFlag(lcddata);

                    updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);

                    updateButton(lcddata.buttonInfo);

                    // 响应
                    if (isMakeSound()) {
                        // Spoken text is the displayed number followed by the English unit word
                        // from DataCenterUtil.
                        String speechText = lcddata.stringLcdNumber;
                        String englishUnit = DataCenterUtil.getEnglishUnit(lcddata.stringLcdUnit, getActivity());
                        speechText += englishUnit;

                        makeSound(speechText);
                    }

                    if (isFuncRecord) {

                        // Every accepted reading, including 0.L, goes into the trace list that
                        // saveToDB writes. Only readings other than 0.L reach recordList and the
                        // counter. A session of only 0.L readings therefore leaves recordList
                        // empty and is discarded when recording stops.
                        addTraceRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);
                        // 0.L 不录制
                        if (!"0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
                            recordList.add(data);

                            // 编号加1
                            recordNum++;
                            updateUI();
                        }
                    }

                    if (isFuncAnalysis) {
                        // A 0.L reading ends the whole runnable here. While analysis is on, it
                        // also skips the last-function update, the table entry and the dialog
                        // check.
                        if ("0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
                            return;
                        }

                        // A change of function text sets the y range for the new function and
                        // empties the item list, table and series, so one chart never mixes
                        // functions.
                        if (!lcddata.stringLcdFunction.equals(last_stringLcdFunction)) {
                            updateCharSettings(lcddata);
                            recordItemsList.clear();
                            table.clear();
                            series.clear();
                        }

                        // 增加数据
                        addY = lcddata.interLcdNumber;

                        // The handler reads addY later when it runs updateChart for message 1, so
                        // it plots whatever addY holds at that moment.
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);

                    }

                    // Updated only when the runnable gets this far, which a 0.L reading in
                    // analysis mode does not.
                    last_stringLcdFunction = lcddata.stringLcdFunction;

                    // The table and recordItemsList get every displayed reading, whatever the
                    // record and analysis modes.
                    addRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);

                    // The dialog check uses this packet's decoded switch code and unit.
                    if (isShowDialog(lcddata.switchInfo, lcddata.stringLcdUnit)) {
                        showDialog();
                    }

                }
            });
    }

    private TextView tv_function;
    private TextView tv_unit;
    /**
     * Ding played after an instruction dialog; created in initSource and released in onDestroy.
     */
    private MediaPlayer mp;
    /**
     * Recreated by initSound and shut down in onDestroy; makeSound speaks through it only when the
     * resource language is English.
     */
    private TextToSpeech mSpeech = null;
    /**
     * Language code of the app resources at initSound time, compared with "en" by makeSound and
     * TTSListener.
     */
    private String curLocale;

    /**
     * Shuts down any previous engine, records the resource language and selects English. The
     * engine initialises asynchronously and reports to TTSListener.
     */
    private void initSound() {
        if (mSpeech != null) {
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }

        mSpeech = new TextToSpeech(getActivity(), new TTSListener());
        curLocale = this.getResources().getConfiguration().locale.getLanguage();

        mSpeech.setLanguage(Locale.ENGLISH);
    }

    /**
     * Maps a Locale constant name such as UK or JAPANESE to that constant and returns
     * setLanguage's result code. A name matching none of them returns 0 without touching the
     * engine.
     */
    private int SetLanguage(String sLang) {
        int i = 0;
        if (sLang.equals("CANADA") == true) {
            i = mSpeech.setLanguage(Locale.CANADA);
        } else if (sLang.equals("CANADA_FRENCH") == true) {
            i = mSpeech.setLanguage(Locale.CANADA_FRENCH);
        } else if (sLang.equals("CHINA") == true) {
            i = mSpeech.setLanguage(Locale.CHINA);
        } else if (sLang.equals("CHINESE") == true) {
            i = mSpeech.setLanguage(Locale.CHINESE);
        } else if (sLang.equals("ENGLISH") == true) {
            i = mSpeech.setLanguage(Locale.ENGLISH);
        } else if (sLang.equals("FRANCE") == true) {
            i = mSpeech.setLanguage(Locale.FRANCE);
        } else if (sLang.equals("FRENCH") == true) {
            i = mSpeech.setLanguage(Locale.FRENCH);
        } else if (sLang.equals("GERMAN") == true) {
            i = mSpeech.setLanguage(Locale.GERMAN);
        } else if (sLang.equals("GERMANY") == true) {
            i = mSpeech.setLanguage(Locale.GERMANY);
        } else if (sLang.equals("ITALIAN") == true) {
            i = mSpeech.setLanguage(Locale.ITALIAN);
        } else if (sLang.equals("ITALY") == true) {
            i = mSpeech.setLanguage(Locale.ITALY);
        } else if (sLang.equals("JAPAN") == true) {
            i = mSpeech.setLanguage(Locale.JAPAN);
        } else if (sLang.equals("JAPANESE") == true) {
            i = mSpeech.setLanguage(Locale.JAPANESE);
        } else if (sLang.equals("KOREA") == true) {
            i = mSpeech.setLanguage(Locale.KOREA);
        } else if (sLang.equals("KOREAN") == true) {
            i = mSpeech.setLanguage(Locale.KOREAN);
        } else if (sLang.equals("PRC") == true) {
            i = mSpeech.setLanguage(Locale.PRC);
        } else if (sLang.equals("ROOT") == true) {
            i = mSpeech.setLanguage(Locale.ROOT);
        } else if (sLang.equals("SIMPLIFIED_CHINESE") == true) {
            i = mSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
        } else if (sLang.equals("TAIWAN") == true) {
            i = mSpeech.setLanguage(Locale.TAIWAN);
        } else if (sLang.equals("TRADITIONAL_CHINESE") == true) {
            i = mSpeech.setLanguage(Locale.TRADITIONAL_CHINESE);
        } else if (sLang.equals("UK") == true) {
            i = mSpeech.setLanguage(Locale.UK);
        } else if (sLang.equals("US") == true) {
            i = mSpeech.setLanguage(Locale.US);
        }
        return i;
    }

    /**
     * Speaks only when the sound switch in the settings is on and curLocale is en. English is set
     * again before each utterance, and any exception from that is printed. QUEUE_FLUSH drops
     * anything still queued, so only the newest reading is spoken.
     */
    private void makeSound(String speech) {
        CrashApplication application = CrashApplication.getApplication();
        SettingConfig config = application.getSettingConfig();
        if (!config.getSoundSwitch())
            return;
        if (!curLocale.equals("en")) {
            return;
        }

        try {
            mSpeech.setLanguage(Locale.ENGLISH);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSpeech.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Does nothing when no engine exists or it is silent.
     */
    private void stopSound() {
        if (mSpeech != null) {
            if (mSpeech.isSpeaking()) {
                mSpeech.stop();
            }
        }
    }

    /**
     * On successful initialisation with a non-English resource language, a long toast says speech
     * is not supported; other outcomes are silent.
     */
    private class TTSListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                if (!curLocale.equals("en")) {
                    Toast.makeText(getActivity(), "sound system is not support language ", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }

    private GraphicalView chart;
    private ImageButton ibStop;
    private ImageButton ibRecord;
    private ImageButton ibAnalysis;
    /**
     * Rotated by handler message 2 to the angle held in degree.
     */
    private ImageView needleView;
    private ImageView mFunc;
    private ImageView mHold;
    private ImageView mHZ;

    /**
     * Readings recorded so far, shown in MeterRxCount; reset to zero when recording stops or a
     * save throws.
     */
    private int recordNum;

    /**
     * Toggled by onClick; while true, onCharacteristicChanged ignores every packet.
     */
    Boolean isFuncStop = false;
    /**
     * While true, readings go to the trace list, which is saved when recording is switched off.
     */
    Boolean isFuncRecord = false;
    /**
     * While true, readings are charted; onActivityCreated also switches it on in landscape.
     */
    Boolean isFuncAnalysis = false;

    /**
     * Connection state from onStateChanged. It starts false so the first updateState creates
     * lcddata.
     */
    private Boolean mBLEState = false;
    /**
     * Raw packets of the current recording. Only whether it is empty is checked, which decides if
     * stopping a recording saves anything.
     */
    private List<byte[]> recordList = new ArrayList<byte[]>();
    private XYMultipleSeriesRenderer renderer;
    private XYSeries series;
    private XYMultipleSeriesDataset mDataset;
    private Timer timer;

    private MeterTableView table;

    // 保存图表的点
    double[] xv = new double[10000];
    /**
     * Scratch buffers with which updateChart copies the series out before rebuilding it; their
     * size of 10000 caps the copied points at 9999.
     */
    double[] yv = new double[10000];

    private String title = "";
    /**
     * updateChart sets addX to the point count before using it. addY carries the latest reading
     * into the handler-driven chart update.
     */
    private double addX = -1, addY;
    private String last_stringLcdFunction = "";
    private double xMin = 0;// 图表X轴最小值
    /**
     * With xMin 0 this shows ten x units until the series has ten points, after which updateChart
     * scrolls the window.
     */
    private double xMax = 10;// 默认显示10个
    private double yMin = -200;// 图表Y轴最小值
    private double yMax = 200;// 图表Y轴最大值

    private boolean chartBeingTouched = false;

    /**
     * Room, in x units, left after the newest point when the chart window scrolls.
     */
    private static final float REVERSE_POINTS_COUNT = 2.0F;

    /**
     * Items behind the table; cleared when analysis starts or the function changes.
     */
    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();
    // 一次录制使用此容器暂时存储数据, 录制结束时保存
    private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<MeterRecordItem>();
    /**
     * Receive time of the previous table item, used by both add methods for timeDiff; only
     * addRecordItem moves it.
     */
    private long lastReceivedTime = 0;
    private boolean showTable = true;

    // 针头旋转角度
    private float degree = -90;

    /**
     * Appends addY as the next point and redraws. The series is removed from the dataset, copied
     * into xv and yv, cleared and refilled, and the new point goes in at x equal to the old count,
     * so x values are consecutive indices. From ten points on, the x window scrolls; with 15
     * points it shows 7 to 17. Past 9999 points only the first 9999 are kept, so each new value
     * replaces the point at x 9999. While touched, the sample is dropped from the chart.
     */
    private void updateChart() {
        if (chartBeingTouched) {
            return;
        }

        addX = 0;
        addY = addY;

        // 移除数据集中旧的点集
        mDataset.removeSeries(series);

        int length = series.getItemCount();
        if (length >= 10) {
            setChartSettings(renderer, "X", "Y", length - 10 + REVERSE_POINTS_COUNT, length + REVERSE_POINTS_COUNT, yMin, yMax, Color.WHITE, Color.WHITE);
        }

        if (length > 9999) {
            length = 9999;
        }

        // 将旧的点集中x和y的数值取出来放入数组表
        for (int i = 0; i < length; i++) {
            xv[i] = series.getX(i);
            yv[i] = series.getY(i);
        }

        // 点集先清空，为了做成新的点集而准备
        series.clear();

        for (int k = 0; k < length; k++) {
            series.add(xv[k], yv[k]);
        }
        addX = length;
        series.add(addX, addY);
        // 在数据集中添加新的点集
        mDataset.addSeries(series);

        // Value labels are switched on for each series renderer after every update; with one
        // renderer this styles the single series.
        int tmpLength = renderer.getSeriesRendererCount();
        for (int i = 0; i < tmpLength; i++) {
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            // 设置图表中曲线本身的样式，包括颜色、点的大小以及线的粗细等
            seriesRenderer.setDisplayChartValues(true); // 设置是否显示值
            seriesRenderer.setChartValuesTextSize(30);// 设置注释字体大小
            seriesRenderer.setChartValuesTextColor(Color.WHITE);// 设置注释字体颜色
            seriesRenderer.setChartValuesWithXValue(true);// 设置显示的数字带出现的X坐标值
        }

        // 通知显示图表
        chart.invalidate();
    }

    /**
     * Builds a multi-series renderer holding one series renderer with the given colour, point
     * style and fill, and line width 3.
     */
    protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        // 设置图表中曲线本身的样式，包括颜色、点的大小以及线的粗细等
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(color);
        r.setPointStyle(style);
        r.setFillPoints(fill);
        r.setLineWidth(3.0F);
        renderer.addSeriesRenderer(r);// 把数据添加到渲染器中去

        return renderer;
    }

    /**
     * Sets the chart title from the title field, the four axis limits, and common styling. Axes,
     * labels and grid are set to white directly, and both axis titles end up empty, whatever the
     * arguments.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(Color.parseColor("#FFFFFF"));
        renderer.setLabelsColor(Color.parseColor("#FFFFFF"));
        renderer.setGridColor(Color.parseColor("#FFFFFF"));// 设置网格颜色
        renderer.setXLabels(10);
        renderer.setYLabels(10);
        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setPointSize((float) 1);// 设置图表中处标点的大小
        renderer.setShowLegend(false);// 设置图表中是否显示图例
        renderer.setZoomEnabled(true);// 设置是否可以放大（统计图是否显示放大按钮）

        renderer.setDisplayValues(true);// 是否在每个点上显示其Y轴的值
    }

    /**
     * While recording, shows the recorded count; otherwise resets it to zero and hides the
     * counter. Called after each recorded reading and each record toggle.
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
     * A flag value of 1 shows its label and any other value hides it. INVISIBLE keeps each label's
     * space, so the layout does not shift.
     */
    public void updateLedFlag(LCDSegment data) {
        if (data.max == 1)
            mTvMax.setVisibility(view.VISIBLE);
        else
            mTvMax.setVisibility(view.INVISIBLE);
        if (data.min == 1)
            mTvMin.setVisibility(view.VISIBLE);
        else
            mTvMin.setVisibility(view.INVISIBLE);
        if (data.hold == 1)
            mTvH.setVisibility(view.VISIBLE);
        else
            mTvH.setVisibility(view.INVISIBLE);
        if (data.low_battery == 1)
            mIvLowPower.setVisibility(view.VISIBLE);
        else
            mIvLowPower.setVisibility(view.INVISIBLE);
    }

    // 针头旋转角度
    public void updateSwitch(int mode, String unit) {
        // Maps the decoded switch code to a needle angle between -90 and 90. Code 0x16 picks 50,
        // 70 or 90 by unit; with any other unit it keeps the previous angle. Unknown codes return
        // without animating; every listed code posts message 2 so the handler turns the needle.
        switch (mode) {
            case 0x0:
                degree = -90;
                break;
            case 0x05:
                degree = -10;
                break;
            case 0x07:
                degree = 10;
                break;
            case 0x0a:
                degree = -30;
                break;
            case 0x0d:
                degree = 30;
                break;
            case 0x0f:
                degree = -50;
                break;
            case 0x15:
                degree = -70;
                break;
            case 0x16:
                if (unit.equals("uA"))
                    degree = 50;
                else if (unit.equals("mA"))
                    degree = 70;
                else if (unit.equals("A"))
                    degree = 90;
                break;
            default:
                return;
        }
        Message msg = new Message();
        msg.what = 2;
        handler.sendMessage(msg);
    }

    /**
     * Codes 7, 8, 15 and 16 light their button image, while 11 and 12 change nothing. Every listed
     * code then posts message 3, which restores all three normal images, so a lit image lasts only
     * until the handler runs. Unknown codes return early.
     */
    public void updateButton(int buttonInfo) {
        switch (buttonInfo) {
            case 7:
                mFunc.setImageResource(R.drawable.main_activity_func_toogle);
                break;
            case 8:
                mHold.setImageResource(R.drawable.main_activity_hold_453_toggle);
                break;
            case 11:
            case 12:
                break;
            case 15:
            case 16:
                mHZ.setImageResource(R.drawable.main_activity_hz_toggle);
                break;

            default:
                return;
        }

        Message msg = new Message();
        msg.what = 3;
        handler.sendMessage(msg);
    }

    /**
     * Restores the normal image of all three buttons.
     */
    public void updateButtonToStart() {
        mFunc.setImageResource(R.drawable.main_activity_func);
        mHold.setImageResource(R.drawable.main_activity_hold_453);
        mHZ.setImageResource(R.drawable.main_activity_hz);
    }

    /**
     * Inflated root, assigned in onCreateView and used by initView for every lookup.
     */
    View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();

        // initView reads this field, but it has already run by now. On first creation the table or
        // chart choice therefore comes from onResume reading the setting again.
        showTable = new SettingConfig(context).isTableDisplayMode();

        // In landscape the analysis flag starts on, so readings feed the chart without pressing
        // the button.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isFuncAnalysis = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout attributes are not applied against the
        // container.
        view = inflater.inflate(R.layout.activity_meter, null);
        // Order matters: views first, then the player and the initial display, then speech.
        initView();

        initLoaction();
        initSource();
        initSound();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any instruction dialog when the views are torn down.
        hideDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Speech engine and player are released once the fragment itself is destroyed, and both
        // fields are nulled.
        if (mSpeech != null) {
            mSpeech.shutdown();
            mSpeech = null;
        }
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    private void initLoaction() {
    }

    // 得到当前时间的字符串
    public String getCurrentTime() {
        long time = System.currentTimeMillis();
        // Local time as year-month-day-hour:minute:second, to the second. It becomes the saved
        // file name, colons included.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        return df.format(new Date(time));
    }

    /**
     * Picks a y range from the function text: ±600 for the voltage and current functions, ±60 for
     * Resistance, ±100 for Capacitance, Frequency and Duty Cycle, ±200 for Temperature; other text
     * keeps the last range. If the reading's magnitude exceeds yMax, the range becomes twice it,
     * rounded; 750 in DC Voltage gives ±1500. x returns to 0 to 10 and the series is emptied.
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
            yMax = (int) ((Math.abs(lcddata.interLcdNumber) * 2) + 0.5);
            yMin = -yMax;
        }

        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
        series.clear();

    }

    public void OnReadRemoteRssi(final int rssi) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Turning analysis on first empties the item list, table and series so the chart
            // starts fresh, then swaps the main panel for the chart panel. Turning it off swaps
            // them back without clearing.
            case R.id.main_fragment_analysis: {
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
            }
            break;

            case R.id.main_fragment_record:
                // Stopping a recording saves it if recordList holds anything. Starting only sets
                // the flag, changes the image and shows the counter.
                if (isFuncRecord) {
                    isFuncRecord = false;
                    ibRecord.setImageResource(R.drawable.main_activity_record);

                    updateUI();

                    // 保存到excel 文件
                    if (recordList.size() == 0) {
                        // Nothing but 0.L readings was recorded, so the trace is discarded without
                        // saving.
                        traceRecordItemsList.clear();
                        return;
                    }

                    // The time string names the .xlsx file and also appears in the confirmation
                    // message.
                    String format = getCurrentTime();
                    String finalFormat = format + ".xlsx";
                    long saved;
                    try {
                        //  保存记录到数据库和excel文件
                        saved = saveToDB(finalFormat, DEVICE_ID, lcddata.stringLcdFunction);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure the user is told and the recording is dropped, so it does not
                        // merge into the next one.
                        Toast.makeText(getActivity(), getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
                        recordNum = 0;
                        recordList.clear();
                        traceRecordItemsList.clear();
                        return;
                    }
                    // When the save did not throw, the counter and both lists are reset before the
                    // result is checked.
                    recordNum = 0;
                    recordList.clear();
                    traceRecordItemsList.clear();
                    // saveToDB returns -1 when the trace list was empty; no confirmation is shown
                    // then.
                    if (saved == -1) {
                        return;
                    }

                    // The positive button only closes the dialog; the negative one opens
                    // FileManageActivity.
                    new AlertDialog.Builder(getActivity()).setTitle("").setMessage(getString(R.string.main_activity_file_save) + format)
                            .setPositiveButton(getString(R.string.main_activity_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }

                            }).setNegativeButton(getString(R.string.main_activity_see), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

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

            case R.id.main_fragment_stop:
                // Toggles stop, which makes onCharacteristicChanged discard packets, and swaps the
                // button image to match.
                if (isFuncStop) {
                    isFuncStop = false;
                    ibStop.setImageResource(R.drawable.main_activity_stop);
                } else {
                    isFuncStop = true;
                    ibStop.setImageResource(R.drawable.main_activity_stop_toggle);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 由设置界面发生变化, 重新加载
        boolean newShowTable = new SettingConfig(getActivity()).isTableDisplayMode();
        // The setting is re-read on every resume and applied to both views directly, without
        // updating showTable.
        if (newShowTable) {
            table.setVisibility(View.VISIBLE);
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a 1-based table item for a displayed reading and adds it to recordItemsList and the
     * table. Empty numbers are skipped, as are empty units unless the number is EF, which gets
     * unit N/A. timeDiff is milliseconds since the previous item, and 200 for the first; items at
     * 1000 and 1350 ms give 350.
     */
    private void addRecordItem(String number, String unit, byte[] originalData) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        if (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) { // OL
            return;
        }
        if (originalData == null) {
            return;
        }

        if (TextUtils.isEmpty(unit)) {
            unit = "N/A"; // OL
        }
        long currentMillis = System.currentTimeMillis();

        // Both branches give the list size plus one, so the first item is 1.
        int index = recordItemsList.size();
        if(index != 0) {
            index++;
        } else {
            index++;
        }

        long diffMilis = 200;
        if (lastReceivedTime == 0) {
            diffMilis = 200;
        } else {
            diffMilis = currentMillis - lastReceivedTime;
        }
        // Only this method advances lastReceivedTime; addTraceRecordItem reads it without changing
        // it.
        lastReceivedTime = currentMillis;

        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = currentMillis;
        item.index = index;
        item.number = number;
        item.unit = unit;
        item.data = originalData;
        item.timeDiff = diffMilis;
        item.deviceId = DEVICE_ID;

        recordItemsList.add(item);
        table.addRecord(item);
    }

    // 单独收集用来保存的
    private void addTraceRecordItem(String number, String unit, byte[] originalData) {
        // Same filtering and item building as addRecordItem, but into the trace list that saveToDB
        // writes. It runs before addRecordItem for the same packet, so its timeDiff is measured
        // from the previous table item.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        if (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) { // OL
            return;
        }
        if (originalData == null) {
            return;
        }

        if (TextUtils.isEmpty(unit)) {
            unit = "N/A"; // OL
        }
        long currentMillis = System.currentTimeMillis();

        int index = traceRecordItemsList.size();

        long diffMilis = 200;
        if (lastReceivedTime == 0) {
            diffMilis = 200;
        } else {
            diffMilis = currentMillis - lastReceivedTime;
        }

        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = currentMillis;
        // Numbering is 1-based within one recording and restarts after each save or discard.
        item.index = index + 1;
        item.number = number;
        item.unit = unit;
        item.data = originalData;
        item.timeDiff = diffMilis;
        item.deviceId = DEVICE_ID;

        traceRecordItemsList.add(item);
    }

    /**
     * Returns -1 without writing when the trace list is empty. Otherwise every item gets one
     * shared parent with file name, save time, device id and the function text as gear, and the
     * items go to the database, then to an Excel file. The list is then cleared and the database
     * result returned. An exception from either write propagates to onClick and skips the clear
     * here.
     */
    private long saveToDB(String fileName, String deviceID, String gear) throws Exception {
        if (traceRecordItemsList.isEmpty()) {
            return -1;
        }
        long saveTime = System.currentTimeMillis();

        MeterRecord parentRecord = new MeterRecord();
        parentRecord.fileName = fileName;
        parentRecord.saveTime = saveTime;
        parentRecord.deviceId = deviceID;
        parentRecord.gear = gear;

        // 为每条记录设置父记录
        for (MeterRecordItem item : traceRecordItemsList) {
            item.parent = parentRecord;
        }

        // 保存到数据库
        MeterRecordCache cache = MeterRecordCache.newInstance(getActivity());

        long result = cache.saveRecord(traceRecordItemsList);

        // 保存到Excel
        ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, fileName);

        traceRecordItemsList.clear();
        return result;
    }

    /**
     * As a TimerTask it runs on the timer's thread, so it only posts message 2 and leaves the
     * animation to the handler.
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
     * Built without an explicit looper, it binds to the thread creating the fragment. Messages
     * from updateSwitch, updateButton, NeedleTask and the analysis path are handled there in
     * arrival order.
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
                    // 设置针头的旋转角度
                    RotateAnimation arrowAnimation = new RotateAnimation(degree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.9f);
                    arrowAnimation.setDuration(1000);
                    arrowAnimation.setFillAfter(true);
                    needleView.startAnimation(arrowAnimation);
                    break;
                case 3:
                    updateButtonToStart();
                    break;
            }
        }
    };
}
