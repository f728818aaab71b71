/*
 * Holds one meter reading in memory and converts it to and from a meter_record_items row.
 * toPersistence builds the entry that saveRecord inserts, and fromCursor fills the fields from a
 * query row by column name. The parent link is set by the caller, not read here.
 */
package com.jaltabex.slidingmenu.demo.data.db.bean;

import android.database.Cursor;

import com.jaltabex.slidingmenu.demo.data.db.MeterRecordCache.MeterRecordItemEntry;
import com.jaltabex.slidingmenu.demo.data.db.Persistent;

import java.io.Serializable;

public final class MeterRecordItem implements Serializable, Persistent<MeterRecordItemEntry> {

    private static final long serialVersionUID = 8874374140969548028L;
    public long id;
    public int index;
    public long receivedTime;
    public String number;
    public String unit;
    public byte[] data;
    public MeterRecord parent;
    public long timeDiff;
    /**
     * Not written by toPersistence nor read by fromCursor, so it does not survive a save and load.
     */
    public String deviceId;

    @Override
    public MeterRecordItemEntry toPersistence() {
        MeterRecordItemEntry entry = new MeterRecordItemEntry();
        // Needs a non-null parent or this throws; saveRecord then replaces this recordId with the
        // id of the record it just inserted.
        entry.recordId =parent.id;
        entry.index = index;
        entry.receivedTime = receivedTime;
        entry.number = number;
        entry.unit = unit;
        entry.data = data;
        entry.timeDiff = timeDiff;
        return entry;
    }

    @Override
    public void fromCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        // Reads the item's own row id; record_id is not read, since callers set parent instead.
        id = cursor.getLong(cursor.getColumnIndex("_id"));

        index = cursor.getInt(cursor.getColumnIndex(MeterRecordItemEntry.Columns.INDEX));

        receivedTime = cursor.getLong(cursor.getColumnIndex(MeterRecordItemEntry.Columns.RECEIVED_TIME));
        number = cursor.getString(cursor.getColumnIndex(MeterRecordItemEntry.Columns.NUMBER));
        unit = cursor.getString(cursor.getColumnIndex(MeterRecordItemEntry.Columns.UNIT));
        data = cursor.getBlob(cursor.getColumnIndex(MeterRecordItemEntry.Columns.DATA));
        timeDiff = cursor.getLong(cursor.getColumnIndex(MeterRecordItemEntry.Columns.TIME_DIFF));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("item id: ");
        sb.append(id);
        return sb.toString();
    }
}
