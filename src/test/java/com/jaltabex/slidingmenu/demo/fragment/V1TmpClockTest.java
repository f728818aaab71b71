package com.jaltabex.slidingmenu.demo.fragment;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class V1TmpClockTest {
	@Test
	public void clock() {
		long a = System.currentTimeMillis();
		long a2 = com.jaltabex.slidingmenu.demo.crash.SHConfig.class.hashCode();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long b = System.currentTimeMillis();
		System.out.println("CLOCK " + a + " " + b + " " + (b - a) + " up=" + android.os.SystemClock.uptimeMillis());
	}
}
