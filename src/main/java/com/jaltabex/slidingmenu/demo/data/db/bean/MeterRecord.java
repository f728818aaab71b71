/*
 * Holds one saved meter record in memory and converts it to and from a meter_records row.
 * toPersistence copies the four data fields into a new MeterRecordEntry for saveRecord. fromCursor
 * reads those fields plus the row id back by column name from a query cursor.
 */
package com.jaltabex.slidingmenu.demo.data.db.bean;

import android.database.Cursor;

import com.jaltabex.slidingmenu.demo.data.db.MeterRecordCache.MeterRecordEntry;
import com.jaltabex.slidingmenu.demo.data.db.Persistent;

import java.io.Serializable;

public final class MeterRecord implements Serializable, Persistent<MeterRecordEntry>{

    private static final long serialVersionUID = -6317664582408748857L;

    public long id;
    public String fileName;
    public long saveTime;
    public String deviceId;
    public String gear;

    @Override
    public boolean equals(Object o) {
        if (o instanceof MeterRecord) {
            MeterRecord record = (MeterRecord) o;
            // Two records are equal when their ids match, whatever their other fields; any other
            // type falls back to identity comparison.
            return id == record.id;
        }
        return super.equals(o);
    }

    @Override
    public MeterRecordEntry toPersistence() {
        // The id is not copied, so the entry carries only data fields; saveRecord returns the
        // saved row's id instead.
        MeterRecordEntry entry = new MeterRecordEntry();
        entry.fileName = fileName;
        entry.saveTime = saveTime;
        entry.deviceId =deviceId;
        entry.gear = gear;
        return entry;
    }

    @Override
    public void fromCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        int idIndex = cursor.getColumnIndex("_id");
        int fileNameIndex = cursor.getColumnIndex(MeterRecordEntry.Columns.FILE_NAME);
        int saveTimeIndex = cursor.getColumnIndex(MeterRecordEntry.Columns.SAVE_TIME);
        int deviceIdIndex = cursor.getColumnIndex(MeterRecordEntry.Columns.DEVICE_ID);
        int gearIndex = cursor.getColumnIndex(MeterRecordEntry.Columns.GEAR);

        // Columns are found by name, so this works for a plain meter_records query and for the
        // joined query, where the cache then replaces id.
        id = cursor.getLong(idIndex);
        fileName = cursor.getString(fileNameIndex);
        saveTime = cursor.getLong(saveTimeIndex);
        deviceId = cursor.getString(deviceIdIndex);
        gear = cursor.getString(gearIndex);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("record id: ");
        sb.append(id);
        return sb.toString();
    }
}
