package com.jaltabex.slidingmenu.demo.crash;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the app's open activities, so that the app can finish them all. They are held weakly, so
 * an activity that is gone is not kept alive here.
 */
public class ExitAppUtils {

    private static final ExitAppUtils sInstance = new ExitAppUtils();

    private final List<WeakReference<Activity>> mActivities = new ArrayList<WeakReference<Activity>>();

    private ExitAppUtils() {
    }

    public static ExitAppUtils getInstance() {
        return sInstance;
    }

    public synchronized void addActivity(Activity activity) {
        Iterator<WeakReference<Activity>> it = mActivities.iterator();
        while (it.hasNext()) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        mActivities.add(new WeakReference<Activity>(activity));
    }
}
