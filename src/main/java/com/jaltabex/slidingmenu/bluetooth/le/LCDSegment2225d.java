/*
 * Decodes one multimeter status frame into display strings and a numeric value. parseLCDData reads
 * fixed byte offsets into three readings and many one-bit flag fields. Each reading is an
 * LCDSegmentNumber holding two packed digit bytes, a sign and three decimal-point flags. The
 * private parsers then turn the flags into function and unit text and the digit bytes into number
 * strings. All state is shared through instance fields, so the text parsers only give meaningful
 * results after the flags from the same frame are set.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.text.TextUtils;
import android.util.Log;

public class LCDSegment2225d {
	int mastech;
	int version;

	/**
	 * 01-->switch on,00-->switch off ms2225a and ms2225d they should not have
	 * any unit of measurement.
	 */
	public int switchInfo;
	public int buttonInfo;

	/**
	 * Main reading, filled from bytes 9 to 11; parsed last so that interLcdNumber holds its value.
	 */
	LCDSegmentNumber LargeNumber;
	public int low_battery;
	public int min2;
	public int max2;
	public int diode;
	public int min1;
	public int max1;
	public int inrush;

	public int speaker;
	public int auto_range;
	public int minmax;
	public int min;
	public int max;

	public int n;
	public int u1;
	public int m1;
	public int F;
	public int A;

	public int ble;
	int dc;
	int ac;
	int V;
	int k1;
	int M;
	int res;
	int hFE;
	public int hrWava;

	int productId;
	int Hz;
	public int hfWava;

	int percent;
	int ncv_non_contact_voltage_detection;
	int C0;
	int F0;
	public int hold;
	public int hWava;

	int kw;
	int usb;
	int w;
	int va;

	public int REL;
	int apo;
	int auto_power_off;

	public int degree_ring;
	public int peak;
	public int cos;
	public int thd;
	public int phase;

	/**
	 * First secondary reading, filled from bytes 19 to 21, and the only one that subMeterData1
	 * decorates.
	 */
	public LCDSegmentNumber LargeNumber1;

	/**
	 * Second secondary reading, filled from bytes 25 to 27; its sign and dots come from byte 27.
	 */
	public LCDSegmentNumber LargeNumber2;

	/**
	 * Numeric value of the most recently parsed label, or 0 when that label was an error.
	 */
	public double interLcdNumber;
	public String stringLcdFunction;
	public String stringLcdUnit;
	public String stringLcdUnit1;
	public String stringLcdUnit2;
	public String stringLcdNumber;
	public String stringLcdNumber1;
	public String stringLcdNumber2;
	public String deviceName;

	public LCDSegment2225d(String deviceName) {
		this.deviceName = deviceName;
		LargeNumber = new LCDSegmentNumber();
		LargeNumber1 = new LCDSegmentNumber();
		LargeNumber2 = new LCDSegmentNumber();
	}

	/**
	 * For 0x40 only bit 6 is set, so this prints hfWava:1 and 0 for the other two flags.
	 */
	public static void main(String[] args) {
		int temp = 0x40;
		int hrWava = getBit(temp, 7);

		int hfWava = getBit(temp, 6);

		int hWava = getBit(temp, 0);

		System.out.println("hrWava:" + hrWava);

		System.out.println("hfWava:" + hfWava);

		System.out.println("hWava:" + hWava);
	}

	// Parse LCD segment data and convert to string
	public void parseLCDData(byte[] lcdSegment) {
		// The frame must be at least 30 bytes long because index 29 is read; a shorter array
		// throws ArrayIndexOutOfBoundsException. Java bytes are signed, so these unmasked fields
		// can be negative.
		mastech = lcdSegment[3];
		// The masks stop sign extension before the big-endian join, so bytes 0x12 and 0x34 give
		// 0x1234 (4660).
		productId = ((lcdSegment[4] & 0xFF) << 8) + (lcdSegment[5] & 0xFF);
		version = lcdSegment[6];
		switchInfo = lcdSegment[7];// 00,off;01,on
		buttonInfo = lcdSegment[8];
		// A signed byte of 0xFF reads as -1, so every other button value is logged.
		if (buttonInfo != -1) {
			Log.v("hacktao1", "buttonInfo:" + buttonInfo);
		}

		// The raw signed bytes are kept, so 0xFF is stored as -1, which the label parsers treat as
		// a blank pair of digits.
		LargeNumber.BCB_L = lcdSegment[9];
		LargeNumber.BCB_H = lcdSegment[10];
		LargeNumber.negative = getBit(lcdSegment[11], 7);
		LargeNumber.dot[0] = getBit(lcdSegment[11], 6);
		LargeNumber.dot[1] = getBit(lcdSegment[11], 5);
		LargeNumber.dot[2] = getBit(lcdSegment[11], 4);
		max = getBit(lcdSegment[11], 3);
		min = getBit(lcdSegment[11], 2);
		minmax = getBit(lcdSegment[11], 1);
		auto_range = getBit(lcdSegment[11], 0);

		LargeNumber1.BCB_L = lcdSegment[19];
		LargeNumber1.BCB_H = lcdSegment[20];
		LargeNumber1.negative = getBit(lcdSegment[21], 7);
		LargeNumber1.dot[0] = getBit(lcdSegment[21], 6);
		LargeNumber1.dot[1] = getBit(lcdSegment[21], 5);
		LargeNumber1.dot[2] = getBit(lcdSegment[21], 4);
		max1 = getBit(lcdSegment[21], 3);
		min1 = getBit(lcdSegment[21], 2);

		LargeNumber2.BCB_L = lcdSegment[25];
		LargeNumber2.BCB_H = lcdSegment[26];
		LargeNumber2.negative = getBit(lcdSegment[27], 7);
		LargeNumber2.dot[0] = getBit(lcdSegment[27], 6);
		LargeNumber2.dot[1] = getBit(lcdSegment[27], 5);
		LargeNumber2.dot[2] = getBit(lcdSegment[27], 4);
		max2 = getBit(lcdSegment[27], 3);
		min2 = getBit(lcdSegment[27], 2);

		low_battery = getBit(lcdSegment[12], 7);
		diode = getBit(lcdSegment[12], 6);
		speaker = getBit(lcdSegment[12], 5);
		n = getBit(lcdSegment[12], 4);
		u1 = getBit(lcdSegment[12], 3);
		m1 = getBit(lcdSegment[12], 2);
		F = getBit(lcdSegment[12], 1);
		A = getBit(lcdSegment[12], 0);

		dc = getBit(lcdSegment[13], 7);
		ac = getBit(lcdSegment[13], 6);
		V = getBit(lcdSegment[13], 5);
		k1 = getBit(lcdSegment[13], 4);
		M = getBit(lcdSegment[13], 3);
		res = getBit(lcdSegment[13], 2);
		Hz = getBit(lcdSegment[13], 1);
		percent = getBit(lcdSegment[13], 0);

		hold = getBit(lcdSegment[14], 7);
		ncv_non_contact_voltage_detection = getBit(lcdSegment[14], 6);
		C0 = getBit(lcdSegment[14], 5);
		F0 = getBit(lcdSegment[14], 4);
		usb = getBit(lcdSegment[14], 3);
		REL = getBit(lcdSegment[14], 2);
		apo = getBit(lcdSegment[14], 1);
		hFE = getBit(lcdSegment[14], 0);

		// Only bits 0, 2 and 3 of byte 15 are read here.
		w = getBit(lcdSegment[15], 0);
		inrush = getBit(lcdSegment[15], 3);
		va = getBit(lcdSegment[15], 2);

		phase = getBit(lcdSegment[16], 6);
		peak = getBit(lcdSegment[16], 7);// 峰值
		cos = getBit(lcdSegment[16], 4);
		thd = getBit(lcdSegment[16], 1);
		degree_ring = getBit(lcdSegment[16], 0);

		hrWava = getBit(lcdSegment[24], 7);
		hfWava = getBit(lcdSegment[24], 6);
		hWava = getBit(lcdSegment[24], 0);

		// These parsers read the flag fields set above, so they must run after all bit extraction.
		stringLcdFunction = parseSegFunction();
		stringLcdUnit = parseSegUnit();

		stringLcdNumber1 = parseLcdLabelNumberMain(LargeNumber1);
		stringLcdNumber1 = subMeterData1(stringLcdNumber1);

		// Results from three bytes are concatenated, for example "u" from byte 22 and "V" from
		// byte 23 give "uV".
		stringLcdUnit1 = parseSegUnit1(lcdSegment[22]);// units
		stringLcdUnit1 += parseSegUnit2(lcdSegment[23]);// units
		stringLcdUnit1 += parseSetUnit3(lcdSegment[24]);// units

		stringLcdNumber2 = parseLcdLabelNumber(LargeNumber2);
		// Byte 29 is consulted only when byte 28 yields no unit, so at most one of them
		// contributes.
		stringLcdUnit2 = parseSegUnit1(lcdSegment[28]);
		if (TextUtils.isEmpty(stringLcdUnit2)) {
			stringLcdUnit2 = parseSegUnit2(lcdSegment[29]);
		}
		// Each label parser overwrites interLcdNumber, so the main number is parsed last and
		// interLcdNumber holds its value.
		stringLcdNumber = parseLcdLabelNumberMain(LargeNumber);

		/**
		 * ms2225a and ms2225d they should not have any unit of measurement.
		 */
		if ("ms2225d".equals(deviceName) || "ms2225a".equals(deviceName)) {
			// Either field being zero replaces the unit and function computed above, but the
			// number strings are left as they are.
			if (switchInfo == 0 || buttonInfo == 0) {
				stringLcdUnit = "";
				stringLcdFunction = "poweroff";
			}
		}
	}

	private String subMeterData1(String label) {
		// Only when exactly one of the three wave flags is set is the label changed. For example,
		// " 12.3" with hrWava set becomes "H 12.3R".
		if (hrWava == 1 && hfWava == 0 && hWava == 0) {
			label = "H" + label + "R";
		}
		else if (hrWava == 0 && hfWava == 1 && hWava == 0) {
			label = "H" + label + "F";
		}
		else if (hrWava == 0 && hfWava == 0 && hWava == 1) {
			label = "H" + label;
		}
		return label;
	}

	/**
	 * The first matching branch wins, so a set va flag hides w, V and A. A prefix is added only
	 * inside a branch, for example V with m1 gives "mV". When both are set, u1 takes priority over
	 * m1.
	 */
	private String parseSegUnit() {
		String tempString = "";

		if (va != 0) {
			tempString = "VA";
			if (k1 != 0) {
				tempString = "K" + tempString;
			}
		} else if (w != 0) {
			// A switchInfo of 35 forces "KW" even when k1 is clear.
			if (switchInfo == 35 || k1 == 1) {
				tempString = "KW";
			} else {
				tempString = "W";
			}
		} else if (V != 0 || A != 0) {

			tempString = V != 0 ? "V" : "A";

			if (u1 != 0) {
				tempString = "u" + tempString;
			} else if (m1 != 0) {
				tempString = "m" + tempString;
			}
		} else if (F != 0) {
			tempString = "F";

			if (n != 0) {
				tempString = "n" + tempString;
			} else if (u1 != 0) {
				tempString = "u" + tempString;
			} else if (m1 != 0) {
				tempString = "m" + tempString;
			}
		} else if (res != 0 || Hz != 0) {
			tempString = res != 0 ? "Ω" : "Hz";

			if (M != 0) {
				tempString = "M" + tempString;
			} else if (k1 != 0) {
				tempString = "k" + tempString;
			}
		} else if (C0 != 0) {
			tempString = "°C";
		} else if (F0 != 0) {
			tempString = "°F";
		} else if (percent != 0) {
			tempString = "%";
		} else if (k1 != 0) {
			tempString = "k";
		}
		Log.d("LCD", "tempString:" + tempString);
		return tempString;
	}

	/**
	 * Byte 24 also carries the wave flags in bits 7, 6 and 0. Bits 5 down to 1 are tried here, and
	 * the first one set wins.
	 */
	private String parseSetUnit3(byte b) {
		String str = "";

		if (getBit(b, 5) == 1)
			str = "°C";
		else if (getBit(b, 4) == 1)
			str = "°F";
		else if (getBit(b, 3) == 1)
			str = "VA";
		else if (getBit(b, 2) == 1)
			str = "VAr";
		else if (getBit(b, 1) == 1)
			str = "Wh";

		return str;
	}

	// Parse unit
	private String parseSegUnit1(byte b) {
		// Parse bit field
		if (getBit(b, 7) == 1)
			return "Low batt";
		// Bit 7 has already returned "Low batt". Bits 6 and 5 are never checked, and bits 4 to 0
		// are tried from high to low.
		if (getBit(b, 4) == 1)
			return "n";
		else if (getBit(b, 3) == 1)
			return "u";
		else if (getBit(b, 2) == 1)
			return "mA";
		else if (getBit(b, 1) == 1)
			return "F";
		else if (getBit(b, 0) == 1)
			return "A";

		return "";
	}

	// Parse unit
	private String parseSegUnit2(byte b) {
		// Parse bit field
		if (getBit(b, 7) == 1)
			return "DC";
		else if (getBit(b, 6) == 1)
			return "AC";
		else if (getBit(b, 5) == 1)
			return "V";
		else if (getBit(b, 4) == 1)
			return "K";
		else if (getBit(b, 3) == 1)
			return "M";
		else if (getBit(b, 2) == 1)
			return "Ω";
		else if (getBit(b, 1) == 1)
			return "Hz";
		else if (getBit(b, 0) == 1)
			return "%";

		// An empty result is what lets parseLCDData fall back from byte 28 to byte 29.
		return "";
	}

	// Parse LCD number
	private String parseLcdLabelNumber(LCDSegmentNumber segNum) {
		// The label is built from a leading sign character, then four nibble digits from high to
		// low, with a dot after any of the first three that is flagged. For example, BCB_H 0x12,
		// BCB_L 0x34 and dot[1] set give " 12.34", which parses as 12.34 because Double.valueOf
		// trims surrounding whitespace.
		Boolean error = false;
		int[] num = new int[4];

		String label = new String();

		// Index 1 takes the high nibble and index 0 the low nibble of each digit byte.
		num[0] = getB4bit(segNum.BCB_H, 1);
		num[1] = getB4bit(segNum.BCB_H, 0);
		num[2] = getB4bit(segNum.BCB_L, 1);
		num[3] = getB4bit(segNum.BCB_L, 0);

		label = label + ((segNum.negative != 0) ? '-' : ' ');

		int iDot = 0;
		// A byte of -1 blanks both of its digits, while a nibble above 9 is shown as "0".
		if (segNum.BCB_H != -1) {
			if ((num[0] > 9) || (num[0] < 0))
				label = label + "0";
			else
				label = label + num[0];
		}

		if (segNum.dot[0] != 0) {
			label = label + ".";
			iDot++;
		}

		if (segNum.BCB_H != -1) {
			if ((num[1] > 9) || (num[1] < 0))
				label = label + "0";
			else
				label = label + num[1];
		}

		if (segNum.dot[1] != 0) {
			label = label + ".";
			iDot++;
		}

		if (segNum.BCB_L != -1) {
			if ((num[2] > 9) || (num[2] < 0))
				label = label + "0";
			else
				label = label + num[2];
		}

		if (segNum.dot[2] != 0) {
			label = label + ".";
			iDot++;
		}
		if (segNum.BCB_L != -1) {
			if ((num[3] > 9) || (num[3] < 0))
				label = label + "0";
			else
				label = label + num[3];
		}

		if (label.equals(".")) {
			label = "0.L";
			error = true;
		}

		// More than one dot cannot form a number, so the label is forced to "00.00" with value 0.
		if (iDot > 1) {
			label = "00.00";
			error = true;
		}

		if (error) {
			interLcdNumber = 0;
		} else {
			// When both digit bytes are -1 and no dots are set, the label is just " ", which fails
			// to parse and becomes "0.L" with value 0.
			try {
				interLcdNumber = Double.valueOf(label);
			} catch (Exception e) {
				label = "0.L";
				interLcdNumber = 0;
			}
		}

		return label;
	}

	/**
	 * Builds the digits in the same way as parseLcdLabelNumber, then may override them with NCV
	 * and error labels.
	 */
	private String parseLcdLabelNumberMain(LCDSegmentNumber segNum) {
		String label = new String();
		Boolean error = false;
		String res;
		int[] num = new int[4];

		// -18 is the signed form of byte 0xEE. When both digit bytes hold it, "----" returns
		// before interLcdNumber is written, so the value from the previous parse is kept.
		if ((segNum.BCB_H == -18) && (segNum.BCB_L == -18)) {
			return "----";
		}

		label = label + ((segNum.negative != 0) ? '-' : ' ');

		num[0] = getB4bit(segNum.BCB_H, 1);
		num[1] = getB4bit(segNum.BCB_H, 0);
		num[2] = getB4bit(segNum.BCB_L, 1);
		num[3] = getB4bit(segNum.BCB_L, 0);
		int iDot = 0;

		if (segNum.BCB_H != -1) {
			if ((num[0] > 9) || (num[0] < 0))
				label = label + "0";
			else
				label = label + num[0];
		}

		if (segNum.dot[0] != 0) {
			iDot++;
			label = label + ".";
		}
		if (segNum.BCB_H != -1) {
			if (num[1] > 9 || num[1] < 0)
				label = label + "0";
			else
				label = label + num[1];
		}
		if (segNum.dot[1] != 0) {
			iDot++;
			label = label + ".";
		}
		if (segNum.BCB_L != -1) {
			if (num[2] > 9 || num[2] < 0)
				label = label + "0";
			else
				label = label + num[2];
		}
		if (segNum.dot[2] != 0) {
			iDot++;
			label = label + ".";
		}
		if (segNum.BCB_L != -1) {
			if ((num[3] > 9) || (num[3] < 0))
				label = label + "0";
			else
				label = label + num[3];
		}

		// These checks replace the digit label, and the first one that matches wins. A blank or
		// zero reading with NCV set shows "EF".
		if (segNum.BCB_L == -1 && segNum.BCB_H == -1
				&& ncv_non_contact_voltage_detection != 0) {
			label = "EF";
			error = true;
		} else if ((segNum.BCB_L == 0) && (segNum.BCB_H == 0)
				&& ncv_non_contact_voltage_detection != 0) {
			label = "EF";
			error = true;
		} else if (segNum.BCB_H == 0
				&& (segNum.BCB_L == -1 || segNum.BCB_L == 0xFF)) {
			label = "SplashEF";
			error = true;
		} else if ((segNum.BCB_L == 0) && (segNum.BCB_H > 0)
				&& ncv_non_contact_voltage_detection != 0) {
			res = "";
			// The number of dashes equals BCB_H, for example 3 gives "---", and the value is 0.
			for (int i = 0; i < segNum.BCB_H; i++)
				res = res + "-";
			label = res;
			error = true;
		}

		if (label.equals(".")) {

			error = true;
			label = "0.L";

		}
		if (iDot > 1) {
			error = true;
			label = "00.00";
		}

		if (error) {
			interLcdNumber = 0;
		} else {
			try {
				interLcdNumber = Double.valueOf(label);
			} catch (Exception e) {
				interLcdNumber = 0;
				label = "0.L";
			}
		}
		return label;
	}

	// Parse function
	private String parseSegFunction() {
		// The first function flag that is set wins. An AC or DC prefix is then added, so ac with V
		// gives "AC Voltage", and ac alone gives "AC ". If the hFE flag is set, the whole result
		// is replaced.
		String tempString = "";
		if (speaker != 0)
			tempString = "Continuity";
		else if (diode != 0)
			tempString = "Diode Test";
		else if (V != 0)
			tempString = "Voltage";
		else if (A != 0) {
			tempString = "Current";
		} else if (res != 0) {
			tempString = "Resistance";
		} else if (F != 0)
			tempString = "Capacitance";
		else if (Hz != 0)
			tempString = "Frequency";
		else if (C0 != 0)
			tempString = "Temperature";
		else if (F0 != 0)
			tempString = "Temperature";
		else if (percent != 0)
			tempString = "Duty Cycle";
		else if (ncv_non_contact_voltage_detection != 0) {
			tempString = "NCV";
		}
		if (ac != 0) {
			tempString = "AC " + tempString;

		} else if (dc != 0) {
			tempString = "DC " + tempString;
		}

		if (hFE != 0) {
			tempString = "hEF";
		}
		return tempString;
	}

	private int getB4bit(int b, int index) {
		// Shift binds before &, so this is (b >> 4*index) & 0xF. The mask also removes sign
		// extension, so -1 yields 15.
		return (b >> 4 * index & 0xF);
	}

	/**
	 * Returns 0 or 1. A byte argument is sign-extended, but for indices 0 to 7 the result is the
	 * same bit as in the original byte.
	 */
	private static int getBit(int q, int Index) {
		return ((q) >> (Index) & 1);

	}

}
