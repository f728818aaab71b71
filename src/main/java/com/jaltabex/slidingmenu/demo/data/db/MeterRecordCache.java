/*
 * Stores meter readings in a local SQLite database as two tables: one row per record in
 * meter_records, and one row per reading in meter_record_items, linked to its record by record_id.
 * Beans become entry objects through their toPersistence methods and are rebuilt from cursors
 * through fromCursor. The query methods then attach each item's parent record. The inner
 * DatabaseHelper opens the database and builds or rebuilds both tables from the entry schemas.
 * Instances are shared through newInstance, and close releases the helper.
 */
package com.jaltabex.slidingmenu.demo.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecord;
import com.jaltabex.slidingmenu.demo.data.db.bean.MeterRecordItem;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

public final class MeterRecordCache implements Closeable {

    /**
     * Turns on the debug log lines that report deleted row counts in deleteRecordAndItems.
     */
    private static final boolean D = true;

    private static final String DB_NAME= "mastech";
    private static final int LRU_CAPACITY = 2;

    private final static String TAG = "MeterRecordCache";

    private static MeterRecordCache sInstance;

    private final LruCache<Long, CacheEntry> mEntryCache = new LruCache<>(LRU_CAPACITY);

    private DatabaseHelper mDbHelper;

    /**
     * Creating the helper does not open the database; it opens on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    public MeterRecordCache(Context context) {
        mDbHelper = new DatabaseHelper(context, DB_NAME);
    }

    /**
     * Returns one shared cache, built from the context of the first non-null call; later contexts
     * are ignored. A null context yields null even when the instance already exists. The public
     * constructor still allows separate instances, each with its own helper.
     */
    public static synchronized MeterRecordCache newInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (sInstance == null) {
            sInstance = new MeterRecordCache(context);
        }
        return sInstance;
    }

    /**
     * Writes the record that owns the first item, then every item pointed at the new record row,
     * all in one transaction. Each item needs a non-null parent, since its toPersistence reads
     * parent.id. Returns the new record row id, or -1 for a missing helper, empty input, a failed
     * insert or an exception. The parent's id field is not updated, so callers take the id from
     * the return value.
     */
    public long saveRecord(ArrayList<MeterRecordItem> items) {

        if (mDbHelper == null) {
            return -1;
        }

        if (items == null || items.isEmpty()) {
            return -1;
        }

        MeterRecord parent = items.get(0).parent;
        if (parent == null || items == null || items.isEmpty()) {
            return -1;
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            long recordId = MeterRecordEntry.SCHEMA.insertOrReplace(db, parent.toPersistence());

            int insertCount = 0;
            for (MeterRecordItem item : items) {
                MeterRecordItemEntry entry = item.toPersistence();
                // Replaces the parent.id copied by toPersistence, so the items point at the row
                // just written rather than at whatever id the bean held.
                entry.recordId = recordId;
                if (MeterRecordItemEntry.SCHEMA.insertOrReplace(db, entry) >= 0) {
                    insertCount++;
                }
            }

            // Commits only when the record and every item went in. Example: three items whose
            // inserts return 10, 11 and -1 give insertCount 2, so the transaction is not marked
            // successful, endTransaction rolls back all rows and -1 is returned.
            if (recordId >= 0 && insertCount == items.size()) {
                db.setTransactionSuccessful();
            } else {
                recordId = -1;
            }
            return recordId;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "", ex);
            return -1;
        } finally {
            // Runs on every path, including the exception path, so the transaction is always
            // ended; without setTransactionSuccessful it rolls back.
            db.endTransaction();
        }
    }

    /**
     * Returns every item across all records with its parent filled in, or null without a helper;
     * an empty table gives an empty list. The WHERE clause keeps only items whose record_id
     * matches an existing record, so items without a record row are left out.
     */
    public ArrayList<MeterRecordItem> queryAllRecordItems() {
        if (mDbHelper == null) {
            return null;
        }
        String sql = "SELECT * FROM meter_record_items"
                + " LEFT OUTER JOIN meter_records"
                + " WHERE meter_record_items." + MeterRecordItemEntry.Columns.RECORD_ID
                + "==meter_records._id";
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        ArrayList<MeterRecordItem> items = null;
        Cursor cursor = db.rawQuery(
                sql,
                null);
        try {
            if (cursor != null) {
                items = parseCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Builds one item per joined row. A new MeterRecord is made whenever the row's record_id
     * differs from the previous row's, so consecutive rows of one record share a parent object.
     * For record ids 5, 5, 7, two records are built and the first two items share one. Rows of one
     * record that are not adjacent get separate parent objects with equal ids.
     */
    private ArrayList<MeterRecordItem> parseCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int count = cursor.getCount();
        ArrayList<MeterRecordItem> items = new ArrayList<>(count);
        cursor.moveToFirst();

        MeterRecord record = null;
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so an empty list
        // comes back.
        while (!cursor.isAfterLast()) {
            long recordId = cursor.getLong(cursor.getColumnIndex(MeterRecordItemEntry.Columns.RECORD_ID));
            if (record == null || record.id != recordId) {
                record = new MeterRecord();
                record.fromCursor(cursor);
                // Both joined tables carry an _id column, so the record id is taken from the
                // item's record_id column instead of what fromCursor read.
                record.id = recordId;
            }
            MeterRecordItem item = new MeterRecordItem();
            item.fromCursor(cursor);
            item.parent = record;

            items.add(item);
            cursor.moveToNext();
        }
        return items;
    }

    /**
     * Renames one record. Returns false for an empty name or a negative id, and true only when
     * exactly one row changed, so an unknown id also gives false.
     */
    public boolean updateFileNameByRecordId(long id, String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        if (id < 0) {
            return false;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MeterRecordEntry.Columns.FILE_NAME, name);

        int rows = db.update(
                MeterRecordEntry.SCHEMA.getTableName(),
                values,
                "_id=?",
                new String[]{String.valueOf(id)});
        return rows == 1;
    }

    /**
     * Lists every record, without its items, newest save_time first. An empty table gives an empty
     * list, and only a missing helper gives null.
     */
    public ArrayList<MeterRecord> queryAllRecords() {
        if (mDbHelper == null) {
            return null;
        }
        ArrayList<MeterRecord> records = new ArrayList<>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                MeterRecordEntry.SCHEMA.getTableName(),
                null,
                null,
                null,
                null,
                null,
                MeterRecordEntry.Columns.SAVE_TIME + " DESC",
                null);
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    MeterRecord record = new MeterRecord();
                    record.fromCursor(cursor);
                    records.add(record);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    /**
     * Returns the items of one record ordered by their index column, each pointing at one shared
     * MeterRecord read from meter_records. The record is looked up only when at least one item
     * exists; if its row is gone, the items keep a null parent.
     */
    public ArrayList<MeterRecordItem> queryAllRecordItemsByRecordId(long recordId) {
        if (mDbHelper == null) {
            return null;
        }

        ArrayList<MeterRecordItem> items = new ArrayList<>();

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                MeterRecordItemEntry.SCHEMA.getTableName(),
                null,
                MeterRecordItemEntry.Columns.RECORD_ID +"=?",
                new String[]{String.valueOf(recordId)},
                null,
                null,
                MeterRecordItemEntry.Columns.INDEX + " ASC",
                null);
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    MeterRecordItem item = new MeterRecordItem();
                    item.fromCursor(cursor);
                    items.add(item);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (items.size() > 0) {
            cursor = db.query(
                    MeterRecordEntry.SCHEMA.getTableName(),
                    null,
                    "_id=?",
                    new String[]{String.valueOf(recordId)},
                    null,
                    null,
                    null);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        MeterRecord record = new MeterRecord();
                        record.fromCursor(cursor);
                        for (MeterRecordItem item : items) {
                            item.parent = record;
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        return items;
    }

    /**
     * Deletes the record row and then its items as two separate statements. Returns true once both
     * deletes ran, whatever the row counts, and false only without a helper.
     */
    public boolean deleteRecordAndItems(long recordId) {
        if (mDbHelper == null) {
            return false;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int rows = db.delete(
                MeterRecordEntry.SCHEMA.getTableName(),
                "_id=?",
                new String[]{String.valueOf(recordId)});
        if (D) {
            Log.d(TAG, "delete record rows: " + rows);
        }

        rows = db.delete(
                MeterRecordItemEntry.SCHEMA.getTableName(),
                MeterRecordItemEntry.Columns.RECORD_ID +"=?",
                new String[]{String.valueOf(recordId)});
        if (D) {
            Log.d(TAG, "delete record item rows: " + rows);
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the database when the object is garbage-collected without an explicit close.
        close();
        super.finalize();
    }

    /**
     * Maps a record to the meter_records table through its Column-annotated fields. SCHEMA, built
     * from this class, is what the cache uses to insert into, create and drop that table.
     */
    @Entry.Table("meter_records")
    public static class MeterRecordEntry extends Entry {
        public static final EntrySchema SCHEMA = new EntrySchema(MeterRecordEntry.class);

        @Column(indexed = true, value = Columns.FILE_NAME)
        public String fileName;

        @Column(indexed = true, value =Columns.SAVE_TIME)
        public long saveTime;

        @Column(Columns.DEVICE_ID) public String deviceId;

        @Column(Columns.GEAR)
        public String gear;

        public interface Columns extends Entry.Columns {
            public static final String FILE_NAME = "file_name";
            public static final String SAVE_TIME = "save_time";
            public static final String DEVICE_ID = "device_id";
            public static final String GEAR = "gear";
        }

        /**
         * Shows the four stored fields in name:value form, without the row id.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("file_name:");
            sb.append(fileName);
            sb.append(",");
            sb.append("save_time:");
            sb.append(saveTime);
            sb.append(",");
            sb.append("deviceId:");
            sb.append(deviceId);
            sb.append(",");
            sb.append("gear:");
            sb.append(gear);
            return sb.toString();
        }
    }


    /**
     * Pairs a record entry with its item entries; both constructors are private, so only
     * MeterRecordCache can create one.
     */
    public static final class CacheEntry {

        public MeterRecordEntry record;
        public ArrayList<MeterRecordItemEntry> items;

        private CacheEntry(MeterRecordEntry entry, ArrayList<MeterRecordItemEntry> items) {
            this.record = entry;
            this.items = items;
        }

        private CacheEntry() {

        }
    }

    /**
     * Maps one reading to meter_record_items; recordId links it to a meter_records row and is
     * indexed for the per-record queries.
     */
    @Entry.Table("meter_record_items")
    public static class MeterRecordItemEntry extends Entry {

        public static final EntrySchema SCHEMA = new EntrySchema(MeterRecordItemEntry.class);

        @Column(value = Columns.RECORD_ID, indexed = true) public long recordId;
        @Column(Columns.INDEX) public int index;
        @Column(Columns.RECEIVED_TIME) public long receivedTime;
        @Column(Columns.NUMBER) public String number;
        @Column(Columns.UNIT) public String unit;
        @Column(Columns.DATA) public byte[] data;
        @Column(Columns.TIME_DIFF) public long timeDiff;

       public interface Columns extends Entry.Columns {
           public static final String RECORD_ID = "record_id";
           /**
            * The trailing underscore keeps the column name apart from the SQL keyword INDEX, so it
            * can be used unquoted in the ORDER BY of queryAllRecordItemsByRecordId.
            */
           public static final String INDEX = "index_";
           public static final String RECEIVED_TIME = "received_time";
           public static final String NUMBER = "number";
           public static final String UNIT = "unit";
           public static final String DATA = "data";
           public static final String TIME_DIFF = "time_diff";
       }
    }

    /**
     * Opens the mastech database and creates both tables from their entry schemas on first use.
     */
    private final class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes onUpgrade run on existing installs.
         */
        public static final int DATABASE_VERSION = 1;


        public DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            MeterRecordEntry.SCHEMA.createTables(db);
            MeterRecordItemEntry.SCHEMA.createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any upgrade drops both tables and recreates them, so all saved records and items are
            // lost; newVersion is at least 1 here, so the branch always runs.
            if (newVersion > 0) {
                MeterRecordEntry.SCHEMA.dropTables(db);
                MeterRecordItemEntry.SCHEMA.dropTables(db);
                onCreate(db);
            }
        }
    }
}
