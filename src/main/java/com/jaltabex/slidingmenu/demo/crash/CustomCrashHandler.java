package com.jaltabex.slidingmenu.demo.crash;

import android.content.Context;
import android.util.Log;

/**
 * The process-wide handler of uncaught exceptions: it logs the crash and then hands it on to the
 * handler that was installed before it.
 */
public class CustomCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CustomCrashHandler";

    private static final CustomCrashHandler sInstance = new CustomCrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CustomCrashHandler() {
    }

    public static CustomCrashHandler getInstance() {
        return sInstance;
    }

    /**
     * Installs this handler as the default one. A second call keeps the handler found by the first,
     * so the crash is never handed back to this handler itself.
     */
    public synchronized void setCustomCrashHanler(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in thread " + thread.getName()
                + (mContext != null ? " of " + mContext.getPackageName() : ""), ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
