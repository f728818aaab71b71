/*
 * Decodes one raw meter frame into display state. parseLCDData unpacks the header bytes and four
 * flag bytes from raw into the int fields. It then builds the digit string, the function name and
 * the unit from those fields. The three string builders read flags that parseLCDData sets
 * beforehand, so they give meaningful results only after it has run; stringLcdNumber,
 * stringLcdFunction, stringLcdUnit and interLcdNumber hold the results.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import android.util.Log;

/*
 * LCD segment
 */
public class LCDSegment {

	public int auto_range;
	public int min;
	public int max;
	public int minmax;
	public int hold;
	public int speaker;
	public int diode;
	public int low_battery;
	public int u1;
	public int m1;
	public int n;
	public int A;
	public int F;
	int V;
	int k1;
	int M;
	public int ble;
	
	public String stringLcdNumber;
	public String stringLcdFunction;
	public String stringLcdUnit;
	/**
	 * The numeric value of stringLcdNumber, set to 0 whenever that string is an error marker.
	 */
	public double interLcdNumber;
	
	public int switchInfo;
	public int buttonInfo;
	
	int ncv_non_contact_voltage_detection;
	int hFE;
	int auto_power_off;
	int mastech;
	int productId;
	int version;
	int dc;
	int ac;
	int res;
	int Hz;
	int percent;
	int C0;
	int F0;
	int apo;
	int usb;
	int REL;
	
	/* struct for large digiter */
	LCDSegmentNumber LargeNumber = new LCDSegmentNumber();
	
	/*	segment bits A B C D E F G */
	private static final int SEG_NUMBER_INDEX_SIZE = 15;
	/**
	 * Parallel tables: the character at index i of segNumberValue belongs to the segment bitmap at
	 * index i of segNumberIndex.
	 */
	private static final int[] segNumberIndex = {
		0x00, 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F, 0x38, 0x79, 0x71, 0x40
	};
	private static final char[] segNumberValue = {'\0', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'L', 'E', 'F', '-'};
	
	/**
	 * Returns nibble i. For example, n=0x1234 with i=1 gives (0x1234>>4)&0xf = 3.
	 */
	private int GETB4BIT(int n, int i)
	{
		return ((n >> (i * 4)) & 0xf);
	}
	
	private int GETBIT(int n, int i)
	{
		// When passed a sign-extended byte, the extra bits lie above bit 7, so bits 0 to 7 still
		// read correctly.
		return ((n >> i) & 0x01);
	}
	
	/**
	 * Packs ptr[0..6] into bits 0 to 6 and looks for an exact match in the table, returning char 0
	 * when none matches. ptr needs at least 7 entries.
	 */
	private char parseSegNumber(int []ptr) 
	{
		int i;
		int bitmap = 0;
		
		for(i=0;i<7;i++) {
			bitmap += ptr[i]<<i;
		}
	
		for(i=0;i<SEG_NUMBER_INDEX_SIZE;i++) {
			if(bitmap == segNumberIndex[i]) {
				return segNumberValue[i];
			}
		}
		
		return 0;
	}
	
	/**
	 * Builds a sign character followed by the BCB_H nibbles (high nibble first) and then the BCB_L
	 * nibbles, inserting dot[0..2] between digits. For example, BCB_H=0x12, BCB_L=0x34, dot[1]=1
	 * gives " 12.34", and interLcdNumber becomes 12.34.
	 */
	private String parseLcdLabelNumber(LCDSegmentNumber lcd) {
		Boolean error = false;
		String str = new String();
		int i=0;
		int number[] = new int[4];
		
		/*primary display*/
		number[0] = GETB4BIT(lcd.BCB_H, 1);
		number[1] = GETB4BIT(lcd.BCB_H, 0);
		number[2] = GETB4BIT(lcd.BCB_L, 1);
		number[3] = GETB4BIT(lcd.BCB_L, 0);

		str += lcd.negative != 0 ? '-' : ' ';
		if(lcd.BCB_H != -1)
		{
			// A nibble above 9 cannot be a digit, so it is shown as '0'.
			if(number[0] > 9 || number[0] < 0)
			{
				str += '0';
			}
			else
			{
				str +=  number[0];
			}
		}
		if(lcd.dot[0] != 0) {
			// i counts decimal points; more than one is handled below as an error.
			i++;
			str += '.';
		}
		if(lcd.BCB_H != -1)
		{
			if(number[1] > 9 || number[1] < 0){
				str += '0';
			}else {
				str +=  number[1];
			}
		}
		if(lcd.dot[1] != 0) {
			i++;
			str +='.';
		}
		if(lcd.BCB_L != -1){
			if(number[2] > 9||number[2] < 0){
				str += '0';
			}else {
				str += number[2];
			}
		}
		if(lcd.dot[2] != 0) {
			i++;
			str +='.';
		}
		if(lcd.BCB_L != -1)
		{
			if(number[3] > 9||number[3] < 0){
				str += '0';
			}else {
				str += number[3];
			}
		}

		// The error checks run in order, and a later one overwrites an earlier one: both halves -1
		// gives "0.L", both zero with NCV gives "EF", and two or more dots gives "00.00".
		if(lcd.BCB_L == -1 && lcd.BCB_H == -1) {
			str = "0.L";
			error = true;
		}
		if (lcd.BCB_L == 0 && lcd.BCB_H == 0 && ncv_non_contact_voltage_detection != 0) {
			str = "EF";
			error = true;
		}
		if (str.equals(".")) {
			str = "0.L";
			error = true;
		}
		
		if(i >1) {
			str = "00.00";
			error = true;
		}
		
		if(error)
			interLcdNumber = 0;
		else
			interLcdNumber = Double.valueOf(str);
		
		return str;
	}
	
	/**
	 * The first set flag in the chain names the function, and AC or DC is then prefixed, so with
	 * no flag set the result can be just "AC ". An hFE flag replaces the whole string.
	 */
	private String parseSegFunction(){
		String str = new String();
		
		if(speaker != 0)
			str = "Continuity";
		else if(diode != 0)
		    str = "Diode Test";
		else if(V != 0)
			str = "Voltage";
		else if(A != 0)
			str = "Current";
		else if(res != 0)
			str = "Resistance";
		else if(F != 0)
			str = "Capacitance";
		else if(Hz != 0)
			str = "Frequency";
		else if(C0 != 0)
			str = "Temperature";
		else if(F0 != 0)
			str = "Temperature";
		else if(percent != 0)
			str = "Duty Cycle";
		else if(ncv_non_contact_voltage_detection != 0)
			str = "NCV";
		
		if(ac != 0)
			str = "AC " + str;
		else if(dc != 0)
			str = "DC " + str;
		
		if(hFE != 0)
			str = "hEF";
		
		return str;
	}
	
	/**
	 * Picks a scale prefix from the flags, then the base unit. For example, u1=1 with V=1 gives
	 * "uV", and k1=1 with res=1 gives "kΩ".
	 */
	private String parseSegUnit(){
		String unit = new String();
		
		if(V != 0||A != 0) {
			unit = u1 != 0 ? "u" : (m1 != 0 ? "m" : "");

			if(V != 0)
				unit = unit + 'V';
			else if(A != 0)
				unit = unit + "A";
		}else if(F != 0) {
			unit = n != 0 ? "n" : (u1 != 0 ? "u" : (m1 != 0 ? "m" : ""));
			
			unit = unit + 'F';
		}else if(res != 0 || Hz != 0) {
			unit = M != 0 ? "M" : (k1 != 0 ? "k" : "");

			if(res != 0)
				unit = unit + '\u03A9';
			else
				unit = unit + "Hz";
		}else if(C0 != 0) {
			unit = "\u00B0C";
		}else if(F0 != 0) {
			unit = "\u00B0F";
		}else if(percent != 0)
			unit = "%";
		
		return unit;
	}
	
	/**
	 * Needs raw to hold at least 15 bytes; indexes 0 to 14 are read.
	 */
	public void parseLCDData(byte []raw) {
		
		byte hedear = raw[0];
		
		mastech = raw[3];
		// The 0xFF masks stop sign extension. For example, raw[4]=0x01 and raw[5]=0xA0 give 0x01A0
		// = 416.
		productId = ((raw[4] & 0xFF) << 8)+(raw[5] & 0xFF);
		version = raw[6];
		switchInfo = raw[7];
		buttonInfo = raw[8];
		
		if (buttonInfo != -1)
			Log.v("hacktao1", "buttonInfo:" + buttonInfo);
	
		LargeNumber.BCB_L = raw[9];
		LargeNumber.BCB_H = raw[10];
		
		byte flags4bit = raw[11];
		LargeNumber.negative=	GETBIT(flags4bit, 7);
		LargeNumber.dot[0]=	    GETBIT(flags4bit, 6);
		LargeNumber.dot[1]=	    GETBIT(flags4bit, 5);
		LargeNumber.dot[2]=	    GETBIT(flags4bit, 4);
		max=			GETBIT(flags4bit, 3);
		min=		    GETBIT(flags4bit, 2);
		minmax=		    GETBIT(flags4bit, 1);
		auto_range=	    GETBIT(flags4bit, 0);
		flags4bit = raw[12];
		low_battery= 	GETBIT(flags4bit, 7);
		diode=          GETBIT(flags4bit, 6);
		speaker= 	    GETBIT(flags4bit, 5);
		n= 	            GETBIT(flags4bit, 4);
		u1=	            GETBIT(flags4bit, 3);
		m1= 	        GETBIT(flags4bit, 2);
		F= 	            GETBIT(flags4bit, 1);
		A= 	            GETBIT(flags4bit, 0);
		flags4bit = raw[13];
		dc= 		    GETBIT(flags4bit, 7);
		ac= 	        GETBIT(flags4bit, 6);
		V= 	            GETBIT(flags4bit, 5);
		k1=		        GETBIT(flags4bit, 4);
		M=		        GETBIT(flags4bit, 3);
		res= 		    GETBIT(flags4bit, 2);
		Hz=             GETBIT(flags4bit, 1);
		percent=	 	GETBIT(flags4bit, 0);
		flags4bit = raw[14];
		hold= 		    GETBIT(flags4bit, 7);
		ncv_non_contact_voltage_detection= GETBIT(flags4bit, 6);
		C0= 	        GETBIT(flags4bit, 5);
		F0=             GETBIT(flags4bit, 4);
		usb= 		    GETBIT(flags4bit, 3);
		REL= 	        GETBIT(flags4bit, 2);
		apo=            GETBIT(flags4bit, 1);
		hFE= 			GETBIT(flags4bit, 0);
	
		stringLcdNumber = parseLcdLabelNumber(LargeNumber);
		stringLcdFunction = parseSegFunction();
		stringLcdUnit = parseSegUnit();
		
		// A zero switch or button byte overrides the function and unit with the power-off state;
		// stringLcdNumber and interLcdNumber are left as parsed.
		if (switchInfo == 0 || buttonInfo == 0) {
			stringLcdUnit = "";
			stringLcdFunction = "poweroff";
		}
	}
}
