/*
 * Turns one binary display frame from a meter into text. parseLCDData copies header bytes, three
 * digit readings and the single-bit indicator flags into public fields. It then builds display
 * strings from those fields. Each reading's two digit bytes and flag byte go into an
 * LCDSegmentNumber, which parseLcdLabelNumber renders as a signed decimal string and also stores
 * as a double. parseSegFunction and parseSegUnit read the unpacked flags to name the quantity and
 * its unit, and every result is overwritten on each call.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.util.Log;

public class LCDSegment6252a
{
	public String deviceName;
	int mastech;
	int productId;
	int version;

	int auto_power_off;
	public int buttonInfo;
	public int switchInfo;

	int V;
	int ac;
	int dc;
	public int hold;
	public int ble;

	public int area;
	public int avg;
	public int max;
	public int min;
	public int auto;
	public int manu;
	public int rel;
	public int leq;
	public int peak;
	public int minmax;

	int res;
	int M;
	int k1;
	int Hz;
	int percent;

	public int c;
	public int f;
	public int rh;
	public int dp;
	public int rpm;
	public int percent_tag;
	public int td;
	public int wb;
	public int x10;

	public int m_min;
	public int m_s;
	public int km_h;
	public int mil_h;
	public int knots;

	public int in_min;
	public int in_s;
	public int ft_m;
	public int ft_s;

	public int slow;
	public int fast;
	public int spt;
	public int sel;

	public int cmm;
	public int fpm;
	public int cfm;
	public int cms;
	public int imp;
	public int ppm;

	public int vel;
	public int flow;

	public int c_1;
	public int f_1;
	public int rh_1;
	public int dp_1;
	public int td_1;
	public int wb_1;
	public int x10_1;

	public int c_2;
	public int f_2;
	public int rh_2;
	public int dp_2;
	public int td_2;
	public int wb_2;
	public int x10_2;

	public int m2;
	public int ft2;

	public int percent_tag_1;
	public int percent_tag_2;

	/**
	 * One holder per reading in the frame; the constructor creates them and parseLCDData only
	 * writes into them, never replacing them.
	 */
	public LCDSegmentNumber LargeNumber0;
	public LCDSegmentNumber LargeNumber1;
	public LCDSegmentNumber LargeNumber2;
	
	/**
	 * Rebuilt by parseLCDData; null until its first call.
	 */
	public String stringLcdNumber0;
	public String stringLcdNumber1;
	public String stringLcdNumber2;
	public String stringLcdFunction;
	public String stringLcdUnit;

	public int auto_range;

	/**
	 * Creating the holders here lets parseLCDData write into them with no null checks; deviceName
	 * only feeds the unit-blanking check.
	 */
	public LCDSegment6252a(String deviceName) {
		this.deviceName = deviceName;
		LargeNumber0 = new LCDSegmentNumber();
		LargeNumber1 = new LCDSegmentNumber();
		LargeNumber2 = new LCDSegmentNumber();
	}
	
	/**
	 * Renders one reading and stores its value in interLcdNumber. BCB_H holds the first two digits
	 * and BCB_L the last two, one per nibble, and dot[i] puts a point after digit i. Example:
	 * BCB_H 0x01, BCB_L 0x23, only dot[1] set and positive gives " 01.23" with value 1.23; with
	 * isHight false the text becomes "1.23".
	 */
	private String parseLcdLabelNumber(LCDSegmentNumber lcdNumber, boolean isHight)
	{
		int d0, d1, d2, d3;
		String ret = "";
		Boolean bReturn = false;

		/* get segment BCD code */
		d0 = this.getB4bit(lcdNumber.BCB_H, 1);
		d1 = this.getB4bit(lcdNumber.BCB_H, 0);
		d2 = this.getB4bit(lcdNumber.BCB_L, 1);
		d3 = this.getB4bit(lcdNumber.BCB_L, 0);

		/* sign */
		ret += (lcdNumber.negative != 0) ? '-' : ' ';

		/* parse display string, non-digit codes are shown as 0 */
		int decimalPointCount = 0;
		// A 0xFF byte arrives sign-extended as -1, and the cast makes the comparison match it;
		// such a byte blanks both of its digits.
		if (lcdNumber.BCB_H != (byte) 0xFF) {
            // Nibbles 10 to 15 are not digits and print as 0.
            if (d0 <= 9 && d0 >= 0) {
                ret += d0;
            } else {
            	ret += "0";
            }
		}
		if (lcdNumber.dot[0] != 0) {
			decimalPointCount ++;
			ret += ".";
		}
		if (lcdNumber.BCB_H != (byte) 0xFF) {
			if (d1 <= 9 && d1 >= 0) {
				ret += d1;
			} else {
				ret += "0";
			}
			}
		if (lcdNumber.dot[1] != 0) {
			decimalPointCount ++;
			ret += ".";
		}
		if (lcdNumber.BCB_L != (byte) 0xFF) {
			if (d2 <= 9 && d2 >= 0) {
				ret += d2;
			} else {
				ret += "0";
			}
			}
		if (lcdNumber.dot[2] != 0) {
			decimalPointCount ++;
			ret += ".";
		}
		if (lcdNumber.BCB_L != (byte) 0xFF) {
			if (d3 <= 9 && d3 >= 0) {
				ret += d3;
			} else {
				ret += "0";
			}
		}

		/* both bytes 0xFF */
		if (lcdNumber.BCB_L == (byte) 0xFF && lcdNumber.BCB_H == (byte) 0xFF) {
			ret = "EF";
			bReturn = true;
		}
		if (ret.equals(".")) {
			ret = "0.L";
			bReturn = true;
		}
		// Text with two points would make Double.valueOf throw NumberFormatException, so it is
		// replaced and the value set to 0.
		if( decimalPointCount > 1 ) {
			ret = "00.00";
			bReturn = true;
		}
		if (bReturn) {
			lcdNumber.interLcdNumber = 0;
		} else {
			lcdNumber.interLcdNumber = Double.valueOf(ret);
			// Only the first reading keeps the raw padded text; the others show Double's form,
			// e.g. " 0012" becomes "12.0".
			if( !isHight ) {
				ret=""+lcdNumber.interLcdNumber;
			}
		}

		return ret;
	}

	/**
	 * Expects a frame of at least 30 bytes; a shorter array throws ArrayIndexOutOfBoundsException.
	 * Each flag field ends up as 0 or 1.
	 */
	public void parseLCDData(byte[] data)
	{
		// Offsets: header 3 to 8, reading 0 in 9 to 11, flag bytes 12 to 18, reading 1 in 19 to
		// 21, its flags in 23, reading 2 in 25 to 27, its flags in 29. Bytes are signed, so 0x80
		// and above become negative ints.
		mastech = data[3];
		// Masking stops sign extension, e.g. bytes 0x12 0x34 give 0x1234 = 4660.
		productId = ((data[4] & 0xFF)<<8)+(data[5] & 0xFF);
		version = data[6];
		switchInfo = data[7];
		buttonInfo = data[8];
		if(buttonInfo!=(byte) 0xff)
			Log.v("hacktao1", "buttonInfo:"+buttonInfo);
		LargeNumber0.BCB_L = data[9];
		LargeNumber0.BCB_H = data[10];
		
		// Reading flag byte: bit 7 sign, bits 6 to 4 the points after digits one to three.
		int tempbit = data[11];
		LargeNumber0.negative = getBit(tempbit, 7);
		LargeNumber0.dot[0] = getBit(tempbit,6);
		LargeNumber0.dot[1] = getBit(tempbit,5);
		LargeNumber0.dot[2] = getBit(tempbit,4);
		
		LargeNumber1.BCB_L = data[19];
		LargeNumber1.BCB_H = data[20];
		
		int tempbit1 = data[21];
		LargeNumber1.negative = getBit(tempbit1, 7);
		LargeNumber1.dot[0] = getBit(tempbit1,6);
		LargeNumber1.dot[1] = getBit(tempbit1,5);
		LargeNumber1.dot[2] = getBit(tempbit1,4);
		
		LargeNumber2.BCB_L = data[25];
		LargeNumber2.BCB_H = data[26];
		
		int tempbit2 = data[27];
		LargeNumber2.negative = getBit(tempbit2, 7);
		LargeNumber2.dot[0] = getBit(tempbit2,6);
		LargeNumber2.dot[1] = getBit(tempbit2,5);
		LargeNumber2.dot[2] = getBit(tempbit2,4);
		auto_range=getBit(tempbit2,0);

		tempbit = data[12];
		auto 	= getBit(tempbit,7);
		manu 	= getBit(tempbit,6);
		rel 	= getBit(tempbit,5);
		peak 	= getBit(tempbit,4);
		avg 	= getBit(tempbit,3);
		max 	= getBit(tempbit,2);
		min 	= getBit(tempbit,1);
		minmax = getBit(tempbit,0);

		tempbit = data[13];
		hold 	= getBit(tempbit,7);
		ac 		= getBit(tempbit,6);
		V 		= getBit(tempbit,5);
		k1		= getBit(tempbit,4);
		M 		= getBit(tempbit,3);
		res 	= getBit(tempbit,2);
		Hz 		= getBit(tempbit,1);
		percent = getBit(tempbit,0);
		
		tempbit = data[14];
		vel 	= getBit(tempbit,0);
		flow 	= getBit(tempbit,1);
		area 	= getBit(tempbit,2);
		slow 	= getBit(tempbit,3);
		fast 	= getBit(tempbit,4);
		spt 	= getBit(tempbit,5);
		sel 	= getBit(tempbit,6);
		leq 	= getBit(tempbit,7);

		tempbit = data[15];
		c 				= getBit(tempbit,7);
		f 				= getBit(tempbit,6);
		rh 			= getBit(tempbit,5);
		percent_tag 	= getBit(tempbit,4);
		dp 			= getBit(tempbit,3);
		td 			= getBit(tempbit,2);
		wb 			= getBit(tempbit,1);
		x10 			= getBit(tempbit,0);

		tempbit = data[16];
		ft2 = getBit(tempbit,6);
		m2 	= getBit(tempbit,7);
		
		tempbit = data[17];
		rpm 	= getBit(tempbit,7);
		m_min 	= getBit(tempbit,6);
		m_s 	= getBit(tempbit,5);
		km_h 	= getBit(tempbit,4);
		ft_m	= getBit(tempbit,3);
		ft_s	= getBit(tempbit,2);
		in_min	= getBit(tempbit,1);
		in_s 	= getBit(tempbit,0);
		
		tempbit = data[18];
		knots 	= getBit(tempbit,7);
		mil_h 	= getBit(tempbit,6);
		cmm 	= getBit(tempbit,5);
		fpm 	= getBit(tempbit,4);
		cfm		= getBit(tempbit,3);
		cms 	= getBit(tempbit,2);
		imp 	= getBit(tempbit,1);
		ppm		= getBit(tempbit,0);
		
		tempbit = data[23];
		c_1 			= getBit(tempbit,7);
		f_1 			= getBit(tempbit,6);
		rh_1 			= getBit(tempbit,5);
		percent_tag_1 	= getBit(tempbit,4);
		dp_1 			= getBit(tempbit,3);
		td_1 			= getBit(tempbit,2);
		wb_1 			= getBit(tempbit,1);
		x10_1 			= getBit(tempbit,0);
		
		tempbit = data[29];
		c_2 		= getBit(tempbit,7);
		f_2 		= getBit(tempbit,6);
		rh_2 		= getBit(tempbit,5);
		percent_tag_2 	= getBit(tempbit,4);
		dp_2 			= getBit(tempbit,3);
		td_2 			= getBit(tempbit,2);
		wb_2 			= getBit(tempbit,1);
		x10_2 			= getBit(tempbit,0);
		
		// Parse LCD string
		this.stringLcdNumber0 = parseLcdLabelNumber(LargeNumber0, true);
		this.stringLcdNumber1 = parseLcdLabelNumber(LargeNumber1, false);
		this.stringLcdNumber2 = parseLcdLabelNumber(LargeNumber2, false);
		
		// Both helpers read the flags unpacked above, so they must run after them.
		this.stringLcdFunction = this.parseSegFunction();
		this.stringLcdUnit = this.parseSegUnit();
		// Calling equals on the literal means a null deviceName just skips the blanking.
		if( "ms6252a".equals(deviceName) || "ms6252a".equals(deviceName) )
		{
			// no unit without switch or button info
			if( switchInfo == 0 || buttonInfo == 0 )
				stringLcdUnit = "";

		}

	}

	/**
	 * Picks the quantity by priority V, res, Hz, percent, then adds an AC or DC prefix; with only
	 * the AC bit set the result is "AC ".
	 */
	private String parseSegFunction()
	{
		String strSegFunction = "";
		// measured quantity, with AC/DC prefix
		if (V != 0) {
			strSegFunction = "Voltage";
		} else if (res != 0) {
			strSegFunction = "Resistance";
		} else if (Hz != 0) {
			strSegFunction = "Frequency";
		} else if (percent != 0) {
			strSegFunction = "Duty Cycle";
		}

		if (ac != 0) {
			strSegFunction = "AC " + strSegFunction;
		} else if (dc != 0) {
			strSegFunction = "DC " + strSegFunction;
		}

		return strSegFunction;
	}

	/**
	 * Chosen separately from the function text, by priority ft², m², resistance or frequency,
	 * percent, so voltage gets no unit. Example: res and k1 give "kΩ"; M wins over k1.
	 */
	private String parseSegUnit()
	{
		String strSegUnit = "";
		if (ft2 != 0) {
			strSegUnit = "ft\u00B2";
		} else if (m2 != 0) {
			strSegUnit = "m\u00B2";
		} else if (res != 0 || Hz != 0) {
			String unitsegment = "";
			if (M != 0) {
				unitsegment = "M";
			} else if (k1 != 0) {
				unitsegment = "k";
			}
			if (res != 0) {
				unitsegment += "\u03A9";
			} else {
				unitsegment += "Hz";
			}
			strSegUnit = unitsegment;
		} else if (percent != 0) {
			strSegUnit = "%";
		}

		return strSegUnit;
	}

	/**
	 * nth 0 is bits 0 to 3 and 1 is bits 4 to 7; the mask makes a sign-extended -1 (0xFF) give 15
	 * for both.
	 */
	private int getB4bit(int num, int nth)
	{
		return (num >> (nth * 4)) & 0x0F;
	}

	/**
	 * The mask keeps the result 0 or 1 even for negative sign-extended bytes.
	 */
	private int getBit(int num, int nth)
	{
		return (num >> nth) & 0x01;
	}
}
