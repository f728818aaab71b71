package com.jaltabex.slidingmenu.bluetooth.le;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the 32-byte frame parsers (LCDSegment2225d, LCDSegment6252a, LCDSegment6612d). */
@RunWith(RobolectricTestRunner.class)
public class V2ParserRulesTest {

	/** A 32-byte frame: switch 19, no key (0xFF), then the given (index, value) pairs. */
	public static byte[] frame(int... pairs) {
		byte[] f = new byte[32];
		f[7] = 19;
		f[8] = (byte) 0xFF;
		for (int i = 0; i < pairs.length; i += 2) {
			f[pairs[i]] = (byte) pairs[i + 1];
		}
		return f;
	}

	@Test
	public void ms2225dKeepsTheMainValueAndNamesFunctionAndUnit() {
		LCDSegment2225d p = new LCDSegment2225d("ms2225d");
		// main 12.34, DC + V + m; secondary 1: 0000 in mA DC; secondary 2: 5.678
		p.parseLCDData(frame(9, 0x34, 10, 0x12, 11, 0x20, 12, 0x04, 13, 0xA0,
				22, 0x04, 23, 0x80, 25, 0x78, 26, 0x56, 27, 0x40));
		assertEquals(" 12.34", p.stringLcdNumber);
		assertEquals(12.34, p.interLcdNumber, 1e-9);
		assertEquals("DC Voltage", p.stringLcdFunction);
		assertEquals("mV", p.stringLcdUnit);
		assertEquals("mADC", p.stringLcdUnit1);
		assertEquals(" 5.678", p.stringLcdNumber2);

		// blank digits read as 0.L; with NCV they read EF; two dots give 00.00
		p.parseLCDData(frame(9, 0xFF, 10, 0xFF, 13, 0x20));
		assertEquals("0.L", p.stringLcdNumber);
		p.parseLCDData(frame(9, 0xFF, 10, 0xFF, 14, 0x40));
		assertEquals("EF", p.stringLcdNumber);
		assertEquals("NCV", p.stringLcdFunction);
		p.parseLCDData(frame(9, 0x34, 10, 0x12, 11, 0x60, 13, 0x20));
		assertEquals("00.00", p.stringLcdNumber);
		assertEquals(0, p.interLcdNumber, 0);

		// switch 0 means the meter is off: no unit
		p.parseLCDData(frame(7, 0, 9, 0x34, 10, 0x12, 13, 0x20));
		assertEquals("poweroff", p.stringLcdFunction);
		assertEquals("", p.stringLcdUnit);
	}

	@Test
	public void ms6252aNumbersAndUnits() {
		LCDSegment6252a p = new LCDSegment6252a("ms6252a");
		// main 12.34, AC + kOhm; secondary 1 "0025" is re-rendered from its value; secondary 2 blank
		p.parseLCDData(frame(9, 0x34, 10, 0x12, 11, 0x20, 13, 0x54, 19, 0x25, 20, 0x00,
				25, 0xFF, 26, 0xFF));
		assertEquals(" 12.34", p.stringLcdNumber0);
		assertEquals(12.34, p.LargeNumber0.interLcdNumber, 1e-9);
		assertEquals("25.0", p.stringLcdNumber1);
		assertEquals("EF", p.stringLcdNumber2);
		assertEquals("AC Resistance", p.stringLcdFunction);
		assertEquals("k\u03A9", p.stringLcdUnit);

		// an area unit wins; switch 0 drops the unit
		p.parseLCDData(frame(9, 0x34, 10, 0x12, 13, 0x14, 16, 0x40));
		assertEquals("ft\u00B2", p.stringLcdUnit);
		p.parseLCDData(frame(7, 0, 9, 0x34, 10, 0x12, 13, 0x14));
		assertEquals("", p.stringLcdUnit);
	}

	@Test
	public void ms6612dPlainAndExtendedNumbers() {
		LCDSegment6612d p = new LCDSegment6612d("ms6612d");
		// byte 20 = 0xFE: four digits with leading zeros dropped
		p.parseLCDData(frame(9, 0x50, 10, 0x00, 11, 0x20, 20, 0xFE, 26, 0x07));
		assertEquals(" 0.50", p.stringLcdNumber0);
		assertEquals(7, p.loNumber);
		p.parseLCDData(frame(9, 0xFF, 10, 0xFF, 20, 0xFE));
		assertEquals("OL", p.stringLcdNumber0);
		p.parseLCDData(frame(9, 0xEE, 10, 0xEE, 20, 0xFE));
		assertEquals("ADJ", p.stringLcdNumber0);

		// otherwise byte 20 carries two more digits (nibble 10 is blank)
		p.parseLCDData(frame(9, 0x20, 10, 0x01, 20, 0x35));
		assertEquals(" 1235", p.stringLcdNumber0);
		p.parseLCDData(frame(9, 0x20, 10, 0x01, 20, 0x3A));
		assertEquals(" 123", p.stringLcdNumber0);
	}

	@Test
	public void eachSecondaryDisplayReadsItsOwnUnitByte() {
		// 23 = 0x80: °C on the second display; 29 = 0x48: °F and dew point on the third
		byte[] f = frame(23, 0x80, 29, 0x48);
		LCDSegment6252a a = new LCDSegment6252a("ms6252a");
		a.parseLCDData(f);
		assertEquals(1, a.c_1);
		assertEquals(0, a.f_1);
		assertEquals(0, a.c_2);
		assertEquals(1, a.f_2);
		assertEquals(1, a.dp_2);
		LCDSegment6612d d = new LCDSegment6612d("ms6612d");
		d.parseLCDData(f);
		assertEquals(1, d.c_1);
		assertEquals(0, d.f_1);
		assertEquals(0, d.c_2);
		assertEquals(1, d.f_2);
		assertEquals(1, d.dp_2);
	}
}
