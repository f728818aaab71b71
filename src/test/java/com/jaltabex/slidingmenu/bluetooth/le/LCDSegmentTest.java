/*
 * Tests LCDSegment.parseLCDData with hand-built 18-byte frames. Each check builds a frame with
 * frame(), parses it into a fresh LCDSegment through parse(), and reads the parser's public
 * fields: the number text and value, the function, the unit and the flag ints.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the 18-byte frame parser: digits, decimal points, sign, function, unit, flags. */
@RunWith(RobolectricTestRunner.class)
public class LCDSegmentTest {

	/** Switch 5, no key (0xFF); byte 10 holds the high digits, byte 9 the low ones; flag bytes 11 to 14. */
	public static byte[] frame(int high, int low, int f11, int f12, int f13, int f14) {
		// Bytes not set here stay 0, so bytes 0 to 6 and 15 to 17 are 0 in every frame this helper
		// makes.
		byte[] f = new byte[18];
		f[7] = 5;
		f[8] = (byte) 0xFF;
		f[9] = (byte) low;
		f[10] = (byte) high;
		f[11] = (byte) f11;
		f[12] = (byte) f12;
		f[13] = (byte) f13;
		f[14] = (byte) f14;
		return f;
	}

	private static LCDSegment parse(int high, int low, int f11, int f12, int f13, int f14) {
		LCDSegment lcd = new LCDSegment();
		lcd.parseLCDData(frame(high, low, f11, f12, f13, f14));
		return lcd;
	}

	private static void assertReading(String text, double value, LCDSegment lcd) {
		assertEquals(text, lcd.stringLcdNumber);
		assertEquals(value, lcd.interLcdNumber, 1e-9);
	}

	@Test
	public void digitsPointsAndSign() {
		// The digits are read nibble by nibble from the high byte to the low one, so 0x12 then
		// 0x34 give 1234. With byte 11 at 0 there is no point and the reading is positive, shown
		// with a leading space.
		assertReading(" 1234", 1234, parse(0x12, 0x34, 0x00, 0, 0, 0));
		assertReading("-1.234", -1.234, parse(0x12, 0x34, 0xC0, 0, 0, 0));
		// By the expected texts, byte 11 = 0x20 puts the point two places from the right and 0x10
		// one place. The 0xC0 above gives the minus sign with a point after the first digit.
		assertReading(" 12.34", 12.34, parse(0x12, 0x34, 0x20, 0, 0, 0));
		assertReading(" 123.4", 123.4, parse(0x12, 0x34, 0x10, 0, 0, 0));
		// a nibble above 9 shows as 0
		assertReading(" 10.34", 10.34, parse(0x1A, 0x34, 0x20, 0, 0, 0));
		// two points: unreadable; all digits blank: overload
		assertReading("00.00", 0, parse(0x12, 0x34, 0x60, 0, 0, 0));
		assertReading("0.L", 0, parse(0xFF, 0xFF, 0x20, 0, 0, 0));
	}

	@Test
	public void functionsAndUnits() {
		String[][] cases = {
				// function, unit, then the flag bytes 12, 13, 14 in hex
				{ "DC Voltage", "mV", "04", "A0", "00" },
				{ "AC Voltage", "uV", "0C", "60", "00" },
				{ "AC Current", "uA", "0D", "40", "00" },
				{ "Capacitance", "nF", "1A", "00", "00" },
				{ "Resistance", "k\u03A9", "00", "14", "00" },
				{ "Resistance", "M\u03A9", "00", "1C", "00" },
				{ "Frequency", "kHz", "00", "12", "00" },
				{ "Duty Cycle", "%", "00", "01", "00" },
				{ "Temperature", "\u00B0C", "00", "00", "20" },
				{ "Temperature", "\u00B0F", "00", "00", "10" },
				{ "Continuity", "\u03A9", "20", "04", "00" },
				{ "Diode Test", "V", "40", "20", "00" },
				{ "hEF", "", "00", "80", "01" },
		};
		for (String[] c : cases) {
			// Every case shares the digits 0x01 0x23 and the point 0x20, so only bytes 12 to 14
			// vary; function and unit label each failure.
			LCDSegment lcd = parse(0x01, 0x23, 0x20, Integer.parseInt(c[2], 16),
					Integer.parseInt(c[3], 16), Integer.parseInt(c[4], 16));
			assertEquals(c[0] + " " + c[1], c[0], lcd.stringLcdFunction);
			assertEquals(c[0] + " " + c[1], c[1], lcd.stringLcdUnit);
		}
		// NCV with no digits reads "EF"
		LCDSegment ncv = parse(0x00, 0x00, 0x00, 0, 0, 0x40);
		assertEquals("NCV", ncv.stringLcdFunction);
		assertReading("EF", 0, ncv);
	}

	@Test
	public void flagsAndPowerOff() {
		LCDSegment lcd = parse(0x12, 0x34, 0x0D, 0x80, 0xA0, 0x80);
		assertEquals(1, lcd.max);
		assertEquals(1, lcd.min);
		assertEquals(0, lcd.minmax);
		assertEquals(1, lcd.auto_range);
		assertEquals(1, lcd.low_battery);
		assertEquals(1, lcd.hold);
		// This frame keeps byte 13 = 0xA0 yet all five flags read 0, so that byte value sets none
		// of them by itself; byte 11 = 0x02 sets minmax alone.
		lcd = parse(0x12, 0x34, 0x02, 0x00, 0xA0, 0x00);
		assertEquals(0, lcd.max + lcd.min + lcd.auto_range + lcd.low_battery + lcd.hold);
		assertEquals(1, lcd.minmax);

		// switch 0: the meter is off; the function says so, the digits stay
		byte[] off = new byte[18];
		// Built by hand rather than with frame() so that byte 7 stays 0; the other bytes match
		// parse(0x12, 0x34, 0x20, 0, 0xA0, 0).
		off[8] = (byte) 0xFF;
		off[9] = 0x34;
		off[10] = 0x12;
		off[11] = 0x20;
		off[13] = (byte) 0xA0;
		lcd = new LCDSegment();
		lcd.parseLCDData(off);
		assertEquals("poweroff", lcd.stringLcdFunction);
		assertEquals("", lcd.stringLcdUnit);
		assertEquals(" 12.34", lcd.stringLcdNumber);
	}
}
