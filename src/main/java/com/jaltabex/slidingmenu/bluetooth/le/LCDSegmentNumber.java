/*
 * Holds one reading's raw digit bytes, sign and dot flags, and parsed value.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

public class LCDSegmentNumber
{
	/* 4 digits x 7 segments */
	int seg[][] = new int[4][7];
	 
	int BCB_L;
	int BCB_H;
	public double interLcdNumber;

	int negative;
	int dot[] = new int[3];

	public LCDSegmentNumber()
	{
	}
}
