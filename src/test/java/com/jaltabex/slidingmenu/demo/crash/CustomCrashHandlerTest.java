package com.jaltabex.slidingmenu.demo.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomCrashHandlerTest {

    @After
    public void tearDown() {
        // Leaves the handler installed without the recording one behind it.
        Thread.setDefaultUncaughtExceptionHandler(null);
        CustomCrashHandler.getInstance().setCustomCrashHanler(RuntimeEnvironment.getApplication());
    }

    @Test
    public void crashIsHandedOnOnceToThePreviousHandler() throws Exception {
        // The app's start (CrashApplication.onCreate) has installed the handler.
        assertSame(CustomCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        final List<Throwable> seen = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                seen.add(e);
            }
        });
        CustomCrashHandler.getInstance().setCustomCrashHanler(RuntimeEnvironment.getApplication());
        // A second start must not make the handler hand crashes to itself.
        CustomCrashHandler.getInstance().setCustomCrashHanler(RuntimeEnvironment.getApplication());

        final RuntimeException crash = new IllegalStateException("boom");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw crash;
            }
        });
        thread.start();
        thread.join();

        assertEquals(1, seen.size());
        assertSame(crash, seen.get(0));
    }
}
