/*
 * Caches typefaces loaded from asset files, keyed by asset path, in one static map guarded by the
 * class lock; the first request for a path loads it, and later requests get the same object.
 */
package com.jaltabex.slidingmenu.demo.data;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces from the app's assets, each made once per asset path.
 */
public class FontManager {

    private static final HashMap<String, Typeface> sFonts = new HashMap<String, Typeface>();

    public static synchronized Typeface getFont(Context context, String path) {
        Typeface font = sFonts.get(path);
        if (font == null) {
            font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), path);
            sFonts.put(path, font);
        }
        return font;
    }
}
