/*
 * Decodes a meter's binary display frame into public fields and display strings. It keeps the same
 * frame offsets as the 6252a parser, adds more indicator bits and uses two digit renderers that
 * drop leading zeros. After unpacking the header, the three readings and the flag bytes,
 * parseLCDData uses byte 20 to choose a renderer for the first reading. When byte 20 is 0xFE it
 * uses parseLcdLabelNumber; any other value selects parseLcdLabelNumber2 and turns byte 20's
 * nibbles into up to two extra digits appended to that reading. The third reading always goes
 * through parseLcdLabelNumber, and function and unit text come from the unpacked flags.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.util.Log;

import com.jaltabex.slidingmenu.utils.Lg;

public class LCDSegment6612d
{
	public String deviceName;
	int mastech;
	int productId;
	int version;

	public int auto;
	public int manu;
	public int rel;
	public int peak;
	public int avg;
	public int max;
	public int min;
	public int minmax;

	public int hold;
	int V;
	int ac;
	int dc;
	int Hz;
	int M;
	int k1;
	int percent;
	int res;

	public int area;
	public int flow;
	public int vel;

	public int slow;
	public int fast;
	public int spt;
	public int sel;
	public int leq;

	public int m2;
	public int ft2;
	public int fc;
	public int lux;
	public int cd;

	public int rpm;
	public int m_min;
	public int m_s;
	public int km_h;
	public int mil_h;
	public int knots;

	public int in_min;
	public int in_s;
	public int ft_m;
	public int ft_s;

	public int cmm;
	public int fpm;
	public int cfm;
	public int cms;
	public int imp;
	public int ppm;

	public int c;
	public int f;
	public int rh;
	public int dp;
	public int wb;
	public int td;
	public int percent_tag;
	public int x10;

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

	public int percent_tag_1;
	public int percent_tag_2;

	public int auto_range;

	public int buttonInfo;
	public int switchInfo;
	public int ble;
	int auto_power_off;

	/**
	 * Filled by parseLCDData; byte 20 is both LargeNumber1's high byte and the renderer selector,
	 * and stringLcdNumber1 comes from its nibbles rather than from this holder.
	 */
	public LCDSegmentNumber LargeNumber0;
	public LCDSegmentNumber LargeNumber1;
	public LCDSegmentNumber LargeNumber2;
	/**
	 * Raw signed copy of byte 26, the same byte that forms LargeNumber2's high digits.
	 */
	public int loNumber;
	
	public String stringLcdNumber0;
	public String stringLcdNumber1;
	public String stringLcdNumber2;
	public String stringLcdFunction;
	public String stringLcdUnit;

	/**
	 * Copy of the extra-digit text; like stringLcdNumber1 it changes only when byte 20 is not
	 * 0xFE.
	 */
	public String cdNumber;

	public LCDSegment6612d(String deviceName) {
		this.deviceName = deviceName;
		LargeNumber0 = new LCDSegmentNumber();
		LargeNumber1 = new LCDSegmentNumber();
		LargeNumber2 = new LCDSegmentNumber();
	}
	
	/**
	 * Drops leading zeros. A zero digit prints only after a digit already printed from the high
	 * byte or before a decimal point, and the last digit always prints unless its byte is 0xFF. It
	 * never sets interLcdNumber. Example: BCB_H 0x00, BCB_L 0x12 with dot[1] set gives " 0.12",
	 * and with no dots " 12".
	 */
	private String parseLcdLabelNumber(LCDSegmentNumber lcdNumber, boolean isHight)
	{
		int d0, d1, d2, d3;
		// Collects the digits printed from the high byte, so later zeros can tell whether they are
		// significant.
		String leading = "";
		String ret = "";
		Boolean bReturn = false;

		/* get segment BCD code */
		d0 = this.getB4bit(lcdNumber.BCB_H, 1);
		d1 = this.getB4bit(lcdNumber.BCB_H, 0);
		d2 = this.getB4bit(lcdNumber.BCB_L, 1);
		d3 = this.getB4bit(lcdNumber.BCB_L, 0);

		/* sign */
		ret += (lcdNumber.negative != 0) ? '-' : ' ';

		/* parse display string, a zero is kept only after a digit or before a dot */
		if (lcdNumber.BCB_H != (byte) 0xFF) {
            // In the first three places, nibbles 10 to 15 are dropped rather than shown as 0.
            if (d0 <= 9 && d0 > 0) {
                leading = "" + d0;
                ret += d0;
            } else if(d0 == 0 && lcdNumber.dot[0] != 0){
            	leading = "0";
            	ret += "0";
            }
		}
		if (lcdNumber.dot[0] != 0) {
			ret += ".";
		}
		if (lcdNumber.BCB_H != (byte) 0xFF) {
			if(d1 <= 9&&d1 >0) {
				leading += d1;
				ret += d1;
			} else if(d1 ==0 && (lcdNumber.dot[1] != 0 || !leading.isEmpty())){
				leading += "0";
				ret += "0";
		}
			}
		if (lcdNumber.dot[1] != 0) {
			ret += ".";
		}
		if (lcdNumber.BCB_L != (byte) 0xFF) {
			if(d2 <= 9&&d2 > 0) {
				ret += d2;
			} else if(d2 ==0 && (lcdNumber.dot[2] != 0 || !leading.isEmpty())){
				ret += "0";
		}
			}
		if (lcdNumber.dot[2] != 0) {
			ret += ".";
		}
		if (lcdNumber.BCB_L != (byte) 0xFF) {
            if (d3 <= 9&& d3 >= 0) {
                ret += d3;
            } else {
            	ret += "0";
            }
		}

		/* both bytes 0xFF: "OL" */
		if (lcdNumber.BCB_L == (byte) 0xFF && lcdNumber.BCB_H == (byte) 0xFF) {
			ret = "OL";
		}
		if(lcdNumber.BCB_L == (byte) 0xEE && lcdNumber.BCB_H == (byte) 0xEE){
			ret = "ADJ";
			bReturn = true;
		}
		return ret;
	}

	/**
	 * Renders the first reading when byte 20 is not 0xFE. It drops a leading zero in the first
	 * place and always prints the third digit. The last digit prints only as 1 to 9, and one 0 is
	 * appended when the last two nibbles are both 0. There is no "OL" case and interLcdNumber is
	 * not set. Example: BCB_H 0x12, BCB_L 0x00 gives " 1200".
	 */
	private String parseLcdLabelNumber2(LCDSegmentNumber lcdNumber, boolean isHight)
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

		/* parse display string */
		if (lcdNumber.BCB_H != (byte) 0xFF) {
            if (d0 <= 9&& d0 > 0) {
                ret += d0;
            } else if(d0 == 0 && lcdNumber.dot[0] != 0){
            	ret += "0";
            }
		}
		if (lcdNumber.dot[0] != 0) {
			ret += ".";
		}
		if (lcdNumber.BCB_H != (byte) 0xFF) {
			if(d1 <= 9&&d1 >0) {
				ret += d1;
			} else if(d1 ==0 && lcdNumber.dot[1] != 0 || d0 != 0){
				ret += "0";
		}
			}
		if (lcdNumber.dot[1] != 0) {
			ret += ".";
		}
		if (lcdNumber.BCB_L != (byte) 0xFF) {
			if(d2 <= 9&&d2 >= 0) {
				ret += d2;
			} else {
				ret += "0";
		}
			}
		if (lcdNumber.dot[2] != 0) {
			ret += ".";
		}
		if (lcdNumber.BCB_L != (byte) 0xFF) {
            if (d3 <= 9&& d3 > 0) {
                ret += d3;
            }
		}
		if (d3 ==0 && d2 ==0) {
			ret += "0";
		}

		if (lcdNumber.BCB_L == (byte) 0xee && lcdNumber.BCB_H == (byte) 0xee) {
			ret = "ADJ";
			bReturn = true;
		}
		return ret;
	}

	/**
	 * Needs the same 30-byte minimum as the 6252a parser. stringLcdNumber1 is rewritten only when
	 * byte 20 is not 0xFE; otherwise it keeps the previous frame's text, which is null before the
	 * first such frame.
	 */
	public void parseLCDData(byte[] data)
	{
		// Same offsets as the 6252a frame; byte 16 adds the cd, fc and lux bits.
		mastech = data[3];
		productId = ((data[4] & 0xFF)<<8)+(data[5] & 0xFF);
		version = data[6];
		switchInfo = data[7];
		buttonInfo = data[8];
		// Logs on every frame; only the message text differs for zero and nonzero buttonInfo.
		if(buttonInfo!=0)
			Log.v("hacktao1", "buttonInfo1111:"+buttonInfo);
		else
			Log.v("hacktao1", "buttonInfo0000:"+buttonInfo);
		
		LargeNumber0.BCB_L = data[9];
		LargeNumber0.BCB_H = data[10];
		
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
		cd = getBit(tempbit,3);
		fc = getBit(tempbit,4);
		lux = getBit(tempbit,5);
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

		loNumber = data[26];
		Lg.d("loNumber:"+loNumber);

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
		if( data[20] == (byte) 0xfe)
		this.stringLcdNumber0 = parseLcdLabelNumber(LargeNumber0, true);
		else
			this.stringLcdNumber0 = parseLcdLabelNumber2(LargeNumber0, true);
		// LargeNumber1 is not rendered; its text slot is filled from byte 20 below.
		this.stringLcdNumber2 = parseLcdLabelNumber(LargeNumber2, false);
		
		this.stringLcdFunction = this.parseSegFunction();
		this.stringLcdUnit = this.parseSegUnit();
		// Must run after stringLcdNumber0 is assigned, because the extra digits are appended to
		// it.
		if ( data[20] != (byte) 0xfe ) {
			// two extra digits in data[20], nibble 10 means blank
			int low = getB4bit(data[20],0);
			int hight = getB4bit(data[20],1);
			stringLcdNumber1 = "";
			// Nibble 10 blanks a digit, and a blank high nibble hides the low one too. Examples:
			// 0x35 gives "35", 0x3A gives "3" and 0xA5 gives "".
			if(hight != 10) {
			stringLcdNumber1 += hight;
			if(low != 10)
				stringLcdNumber1 += low;
			}
			cdNumber = stringLcdNumber1;

			stringLcdNumber0 += stringLcdNumber1;
		}
		// Calling equals on the literal means a null deviceName just skips the blanking.
		if( "ms6252a".equals(deviceName) || "ms6252a".equals(deviceName) )
		{
			// no unit without switch or button info
			if( switchInfo == 0 || buttonInfo == 0 )
				stringLcdUnit = "";

		}

	}

	/**
	 * Quantity by priority V, res, Hz, percent, plus an AC or DC prefix; an AC bit alone yields
	 * "AC ".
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
	 * Unit by priority ft², m², resistance or frequency with M over k, then percent; voltage gets
	 * no unit here.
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
	 * nth 0 is the low nibble and 1 the high; the mask handles sign-extended bytes, e.g. -2 (0xFE)
	 * gives low 14 and high 15.
	 */
	private int getB4bit(int num, int nth)
	{
		return (num >> (nth * 4)) & 0x0F;
	}

	/**
	 * Returns bit nth of num as 0 or 1.
	 */
	private int getBit(int num, int nth)
	{
		return (num >> nth) & 0x01;
	}
}
