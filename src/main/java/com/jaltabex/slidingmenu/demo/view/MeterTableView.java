/*
 * Shows meter records as a scrolling table: a fixed column header sits above a ListView whose rows
 * reuse the same six-column Header layout. Callers push records through addRecord, addRecords or
 * clear, which forward to the adapter's in-memory list. Each adapter change then calls back into
 * notifyDataChanged so the list redraws. The list is pinned to the bottom so the newest record
 * stays in view. Each row shows its record's fields, with the time difference shortened to ms or
 * seconds and the row shade picked by the parity of the record's index.
 */
package com.jaltabex.slidingmenu.demo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltabex.slidingmenu.demo.R;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecordItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MeterTableView extends LinearLayout {
	private final static String TAG = "MeterTableView";
	private final static boolean D = true;
	private TableList tableList;
	private int DispWidth = getResources().getDisplayMetrics().widthPixels;

	public MeterTableView(Context context) {
		super(context);

		setOrientation(LinearLayout.VERTICAL);

		// The header is 40dp tall, converted to pixels; getView gives every row the same height so
		// header and rows line up.
		addView(new Header(context), new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) convertDpToPixel(40, context)));

		TableList tl = new TableList(context);
		tl.setCacheColorHint(Color.TRANSPARENT);
		tl.setFadingEdgeLength(0);
		tl.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// With stack-from-bottom, always-scroll mode keeps the list scrolled to the last row
		// whenever the adapter reports new data.
		tl.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		tl.setStackFromBottom(true);
		addView(tl, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		this.tableList = tl;
	}

	/**
	 * Each public method does nothing when the list or its adapter is missing; once the
	 * constructor finishes, both are set.
	 */
	public void notifyDataChanged() {
		if (tableList == null) {
			return;
		}
		if (tableList.adapter == null) {
			return;
		}
		tableList.adapter.notifyDataSetChanged();
	}

	public void addRecord(MeterRecordItem record) {
		if (tableList == null) {
			return;
		}
		if (tableList.adapter == null) {
			return;
		}
		tableList.adapter.add(record);
	}

	public void addRecords(ArrayList<MeterRecordItem> records) {
		if (tableList == null) {
			return;
		}
		if (tableList.adapter == null) {
			return;
		}
		tableList.adapter.add(records);
	}

	public void clear() {
		if (tableList == null) {
			return;
		}
		if (tableList.adapter == null) {
			return;
		}
		tableList.adapter.clear();
	}

	/**
	 * Six equal-weight columns, each after the first offset by a 10px left margin; the same class
	 * serves as the table heading and, through getView, as every data row.
	 */
	class Header extends LinearLayout {
		private final int BG = Color.parseColor("#682f2a");
		TextView indexTxt;
		TextView receivedTimeTxt;
		TextView deviceIdTxt;
		TextView numberTxt;
		TextView unitTxt;
		TextView timeDiffTxt;

		public Header(Context context) {
			super(context);

			setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams param = new LayoutParams(0,
					LayoutParams.MATCH_PARENT);
			param.weight = 1;
			indexTxt = new TextView(context);
			indexTxt.setText(R.string.main_table_index);
			indexTxt.setBackgroundColor(BG);
			indexTxt.setGravity(Gravity.CENTER);
			indexTxt.setTextColor(Color.WHITE);
			addView(indexTxt, param);

			param = new LayoutParams(0, LayoutParams.MATCH_PARENT);
			param.weight = 1;
			param.leftMargin = 10;
			receivedTimeTxt = new TextView(context);
			receivedTimeTxt.setText(R.string.main_table_gettime);
			receivedTimeTxt.setBackgroundColor(BG);
			receivedTimeTxt.setGravity(Gravity.CENTER);
			receivedTimeTxt.setTextColor(Color.WHITE);
			addView(receivedTimeTxt, param);

			param = new LayoutParams(0, LayoutParams.MATCH_PARENT);
			param.weight = 1;
			param.leftMargin = 10;
			deviceIdTxt = new TextView(context);
			deviceIdTxt.setText(R.string.main_table_deviceID);
			deviceIdTxt.setBackgroundColor(BG);
			deviceIdTxt.setGravity(Gravity.CENTER);
			deviceIdTxt.setTextColor(Color.WHITE);
			addView(deviceIdTxt, param);

			param = new LayoutParams(0, LayoutParams.MATCH_PARENT);
			param.weight = 1;
			param.leftMargin = 10;
			numberTxt = new TextView(context);
			numberTxt.setText(R.string.main_table_number);
			numberTxt.setBackgroundColor(BG);
			numberTxt.setGravity(Gravity.CENTER);
			numberTxt.setTextColor(Color.WHITE);
			addView(numberTxt, param);

			param = new LayoutParams(0, LayoutParams.MATCH_PARENT);
			param.weight = 1;
			param.leftMargin = 10;
			unitTxt = new TextView(context);
			unitTxt.setText(R.string.main_table_unit);
			unitTxt.setBackgroundColor(BG);
			unitTxt.setGravity(Gravity.CENTER);
			unitTxt.setTextColor(Color.WHITE);
			addView(unitTxt, param);

			param = new LayoutParams(0, LayoutParams.MATCH_PARENT);
			param.weight = 1;
			param.leftMargin = 10;
			timeDiffTxt = new TextView(context);
			timeDiffTxt.setText(R.string.main_table_timediff);
			timeDiffTxt.setBackgroundColor(BG);
			timeDiffTxt.setGravity(Gravity.CENTER);
			timeDiffTxt.setTextColor(Color.WHITE);
			addView(timeDiffTxt, param);
		}
	}

	class TableList extends ListView {
		TableAdapter adapter;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		int colorOdd = Color.parseColor("#5d544f");
		int colorEven = Color.parseColor("#573f3c");

		public TableList(Context context) {
			super(context);

			adapter = new TableAdapter();
			setAdapter(adapter);
		}

		class TableAdapter extends BaseAdapter {
			ArrayList<MeterRecordItem> dataList = new ArrayList<MeterRecordItem>();

			/**
			 * Every change ends by calling the outer notifyDataChanged, which reaches this
			 * adapter's notifyDataSetChanged so the list redraws.
			 */
			public void add(MeterRecordItem record) {
				dataList.add(record);
				notifyDataChanged();
			}

			public void add(ArrayList<MeterRecordItem> records) {
				dataList.addAll(records);
				notifyDataChanged();
			}

			public void clear() {
				dataList.clear();
				notifyDataChanged();
			}

			@Override
			public int getCount() {
				return dataList.size();
			}

			@Override
			public Object getItem(int position) {
				return dataList.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The row id is just the position, so ids shift when the list is cleared and
				// refilled.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				// Recycled rows are reused as they are, and every new row is a Header, so the cast
				// below holds because this adapter builds all of its rows itself.
				if (v == null) {
					v = new Header(getContext());
					v.setLayoutParams(new ListView.LayoutParams(
							ListView.LayoutParams.MATCH_PARENT,
							(int) convertDpToPixel(40, getContext())));
				}

				Header header = (Header) v;
				MeterRecordItem record = dataList.get(position);

				header.indexTxt.setText(String.valueOf(record.index));
				// Text size in raw pixels is a fortieth of the screen width, integer-divided: a
				// 1080px-wide screen gives 27px.
				header.receivedTimeTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						DispWidth / 40);
				header.receivedTimeTxt.setText(format.format(new Date(
						record.receivedTime)));
				// A record with a parent shows the parent's device id instead of its own.
				header.deviceIdTxt
						.setText(record.parent != null ? record.parent.deviceId
								: record.deviceId);
				header.numberTxt.setText(record.number);
				header.unitTxt.setText(record.unit);
				// Below one second the raw value is shown with "ms"; otherwise it shows whole
				// seconds plus one truncated tenth, so 999 gives "999ms", 1234 gives "1.2S"
				// (1234/1000 = 1, 234/100 = 2), and 1999 gives "1.9S", not "2.0S".
				if (record.timeDiff < 1000) {
					header.timeDiffTxt.setText(String.valueOf(record.timeDiff)
							+ "ms");
				} else {
					header.timeDiffTxt.setText(String.valueOf(record.timeDiff
							/ 1000)
							+ "."
							+ String.valueOf((record.timeDiff % 1000) / 100)
							+ "S");
				}

				// The shade follows record.index, not list position, so rows alternate only when
				// indices run in sequence; both branches set every cell because a recycled row
				// still carries the previous record's colour.
				if (record.index % 2 == 0) {
					header.indexTxt.setBackgroundColor(colorEven);
					header.receivedTimeTxt.setBackgroundColor(colorEven);
					header.deviceIdTxt.setBackgroundColor(colorEven);
					header.numberTxt.setBackgroundColor(colorEven);
					header.unitTxt.setBackgroundColor(colorEven);
					header.timeDiffTxt.setBackgroundColor(colorEven);
				} else {
					header.indexTxt.setBackgroundColor(colorOdd);
					header.receivedTimeTxt.setBackgroundColor(colorOdd);
					header.deviceIdTxt.setBackgroundColor(colorOdd);
					header.numberTxt.setBackgroundColor(colorOdd);
					header.unitTxt.setBackgroundColor(colorOdd);
					header.timeDiffTxt.setBackgroundColor(colorOdd);
				}

				return v;
			}
		}
	}

	/**
	 * Scales by densityDpi over the 160 baseline: at 320 dpi, 40dp becomes 80px; the inverse below
	 * divides by the same factor.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}
}
