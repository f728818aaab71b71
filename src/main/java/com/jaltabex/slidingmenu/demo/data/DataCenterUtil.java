/*
 * Holds string keys used as Intent extras and preference keys across the device models. It also
 * holds a static table, filled once when the class loads, that maps unit and mode labels shown by
 * a meter to string resource ids. getEnglishUnit looks a label up in that table and returns the
 * localized text, or the label unchanged.
 */
package com.jaltabex.slidingmenu.demo.data;

import android.content.Context;

import com.jaltabex.slidingmenu.demo.R;

import java.util.HashMap;

/**
 * 2225D 2225A 6252D 6252A 6612D 各种类型公用的类
 */
@SuppressWarnings("all")
public class DataCenterUtil {
    //蓝牙信息
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    //历史记录名字
    public static final String EXTRAS_FILE_NAME = "FILE_NAME";
    //历史记录日期
    public static final String EXTRAS_FILE_DATE = "FILE_DATE";
    //历史记录标记
    public static final String EXTRAS_RECORD_ID = "RECORD_ID";
    //首次进行页面跳转
    public static final String EXTRAS_FIRST_USE = "FIRST_USE";
    public static final String EXTRAS_OTHER_NAME = "OTHER_NAME";

    /**
     * DEVICE_NAME and DEVICE_ADDRESS have the same values as EXTRAS_DEVICE_NAME and
     * EXTRAS_DEVICE_ADDRESS, so a value stored under one key can be read with the other.
     */
    public static final String DEVICE_NAME = "DEVICE_NAME";
    public static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String FIRST_LOGIN_SETTING = "FIRST_LOGIN_SETTING";
    public static final String FIRST = "FIRST";

    /**
     * Keys are exact, case-sensitive labels. "HZ" is upper case while "MHz" and "KHz" are mixed
     * case, so a label "Hz" finds no entry. "F" (farads) and the degree-sign "F" (Fahrenheit) are
     * distinct keys, and the kilohm key uses a lower-case k, unlike "KV" or "KA".
     */
    private static HashMap<String, Integer> EnglishRes = new HashMap<>();

    static {
        EnglishRes.put("KV", R.string.Kilovolt);
        EnglishRes.put("V", R.string.Volt);
        EnglishRes.put("mV", R.string.Millivolt);
        EnglishRes.put("uV", R.string.Microvolt);
        EnglishRes.put("KA", R.string.Kiloampere);
        EnglishRes.put("A", R.string.Ampere);
        EnglishRes.put("mA", R.string.Milliampere);
        EnglishRes.put("uA", R.string.Microampere);
        EnglishRes.put("MHz", R.string.Megahertz);
        EnglishRes.put("KHz", R.string.Kilohertz);
        EnglishRes.put("HZ", R.string.Hertz);
        EnglishRes.put("\u00B0F", R.string.Fahrenheit);
        EnglishRes.put("\u00B0C", R.string.Centigrade);
        EnglishRes.put("T\u03A9", R.string.Teraohm);
        EnglishRes.put("M\u03A9", R.string.Megohm);
        EnglishRes.put("k\u03A9", R.string.Kilohm);
        EnglishRes.put("\u03A9", R.string.Ohm);
        EnglishRes.put("%", R.string.Percent);
        EnglishRes.put("F", R.string.Fards);
        EnglishRes.put("mF", R.string.Millifarads);
        EnglishRes.put("uF", R.string.Microfarads);
        EnglishRes.put("nF", R.string.Nanofarads);
        EnglishRes.put("pF", R.string.Picofarads);
        EnglishRes.put("Fc", R.string.Footcandle);
        EnglishRes.put("Lux", R.string.Lux);
        EnglishRes.put("CD", R.string.Candela);
        EnglishRes.put("m2", R.string.Squaremeters);
        EnglishRes.put("ft2", R.string.Squarefoots);
        EnglishRes.put("X10", R.string.Timesten);
        EnglishRes.put("m/s", R.string.Meterspersecond);
        EnglishRes.put("Km/s", R.string.Kilometerpersecond);
        EnglishRes.put("ft/s", R.string.Squarefootspersecond);
        EnglishRes.put("ft/m", R.string.Squarefootsperminute);
        EnglishRes.put("knots", R.string.Knots);
        EnglishRes.put("mil/h", R.string.Milesperhour);
        EnglishRes.put("CMM", R.string.Cubicmetersperminute);
        EnglishRes.put("FPM", R.string.FootPerMinute);
        EnglishRes.put("CFM", R.string.Cubicfootsperminute);
        EnglishRes.put("CMS", R.string.Cubicmeterspersecond);
        EnglishRes.put("nH", R.string.Nanohenry);
        EnglishRes.put("uH", R.string.Microhenry);
        EnglishRes.put("mH", R.string.Millihenry);
        EnglishRes.put("H", R.string.Henry);
        EnglishRes.put("KW", R.string.Kilowatts);
        EnglishRes.put("W", R.string.Watts);
        EnglishRes.put("mW", R.string.Milliwatts);
        EnglishRes.put("uW", R.string.Microwatts);
        EnglishRes.put("NCV", R.string.Noncontactvoltage);
        EnglishRes.put("hFE", R.string.hFE);
        EnglishRes.put("REL", R.string.Relative);
        EnglishRes.put("MAX", R.string.Maxmum);
        EnglishRes.put("MIN", R.string.Minmum);
        EnglishRes.put("REC", R.string.Record);
        EnglishRes.put("AUTO", R.string.Auto);
        EnglishRes.put("MANU", R.string.Manual);
        EnglishRes.put("HOLD", R.string.Hold);
        EnglishRes.put("A-HOLD", R.string.AutoHold);

    }

    /**
     * 返回单位对应的本地化文字，未登记的单位原样返回
     */
    public static String getEnglishUnit(String unit, Context ctx) {
        // HashMap.get returns null for an unregistered label and also for a null label, and in
        // both cases the label is returned as given, so null in gives null out. Example: "V"
        // returns the text of R.string.Volt, while "Hz" returns "Hz". The context is used only
        // when a match is found.
        Integer integer = EnglishRes.get(unit);
        return integer == null ? unit : ctx.getString(integer);
    }
}
