/*
 * Builds the table description of an Entry subclass by reflection: the constructor reads the
 * @Table name and collects the non-static @Column fields, superclass fields first. createTables
 * turns that list into CREATE TABLE and CREATE INDEX statements, dropTables removes the table, and
 * insertOrReplace copies an entry's fields into ContentValues and writes them with SQLite's
 * REPLACE. The ColumnInfo list is the shared state: it fixes the column order in the SQL and keeps
 * each Field for reading values. Only String, int, long and byte[] fields are accepted; any other
 * type fails during construction.
 */
package com.jaltabex.slidingmenu.demo.data.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * The table of one {@link Entry} class, read from its {@link Entry.Table} and {@link Entry.Column}
 * annotations: the _id column first, then the class's own columns in declaration order.
 */
public final class EntrySchema {

    private final String mTableName;
    private final ArrayList<ColumnInfo> mColumns = new ArrayList<>();

    public EntrySchema(Class<? extends Entry> clazz) {
        Entry.Table table = clazz.getAnnotation(Entry.Table.class);
        if (table == null) {
            // A class without @Table fails here, before any SQL is built.
            throw new IllegalArgumentException(clazz.getName() + " has no @Table");
        }
        mTableName = table.value();
        addColumns(clazz);
    }

    private void addColumns(Class<?> clazz) {
        if (clazz == null || clazz == Object.class) {
            return;
        }
        // Superclass columns (the _id of Entry) come first.
        addColumns(clazz.getSuperclass());
        for (Field field : clazz.getDeclaredFields()) {
            Entry.Column column = field.getAnnotation(Entry.Column.class);
            // Static fields are skipped even when they carry @Column.
            if (column == null || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // Lets insertOrReplace read private fields through field.get.
            field.setAccessible(true);
            mColumns.add(new ColumnInfo(column.value(), sqlType(field), column.indexed(), field));
        }
    }

    private static String sqlType(Field field) {
        Class<?> type = field.getType();
        if (type == String.class) {
            return "TEXT";
        }
        // Both int and long map to INTEGER, so Entry's long id becomes "_id INTEGER".
        if (type == int.class || type == long.class) {
            return "INTEGER";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        // For example, a boolean or an Integer field throws, because Integer.class is not
        // int.class.
        throw new IllegalArgumentException("unsupported column type " + type + " of " + field.getName());
    }

    public String getTableName() {
        return mTableName;
    }

    public void createTables(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append(mTableName).append(" (");
        for (int i = 0; i < mColumns.size(); i++) {
            ColumnInfo column = mColumns.get(i);
            if (i > 0) {
                sql.append(", ");
            }
            // For @Table("meter") with a String field marked @Column("name"), this builds "CREATE
            // TABLE IF NOT EXISTS meter (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)".
            sql.append(column.name).append(' ').append(column.type);
            if (Entry.Columns.ID.equals(column.name)) {
                sql.append(" PRIMARY KEY AUTOINCREMENT");
            }
        }
        sql.append(")");
        db.execSQL(sql.toString());

        for (ColumnInfo column : mColumns) {
            if (column.indexed) {
                // Index names follow table_index_column, e.g. meter_index_name, and IF NOT EXISTS
                // makes a repeated call harmless.
                db.execSQL("CREATE INDEX IF NOT EXISTS " + mTableName + "_index_" + column.name
                        + " ON " + mTableName + " (" + column.name + ")");
            }
        }
    }

    /**
     * Drops the table; its indices go with it.
     */
    public void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + mTableName);
    }

    /**
     * Stores the entry: a new row when its id is 0, else the row with that id is replaced. Returns
     * the row id, which is also set on the entry, or -1 when SQLite refused the row.
     */
    public long insertOrReplace(SQLiteDatabase db, Entry entry) {
        ContentValues values = new ContentValues();
        try {
            for (ColumnInfo column : mColumns) {
                // Reflection boxes int and long fields as Integer and Long, so byte[] is the only
                // type left for the last branch.
                Object value = column.field.get(entry);
                if (value == null) {
                    values.putNull(column.name);
                } else if (value instanceof String) {
                    values.put(column.name, (String) value);
                } else if (value instanceof Integer) {
                    values.put(column.name, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(column.name, (Long) value);
                } else {
                    values.put(column.name, (byte[]) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Without _id, AUTOINCREMENT assigns a new id; with _id kept, the new row would be stored
        // under id 0.
        if (entry.id == 0) {
            values.remove(Entry.Columns.ID);
        }
        // REPLACE deletes any row with the same _id before inserting, and returns -1 on failure.
        long id = db.replace(mTableName, null, values);
        if (id != -1) {
            // Storing the id means saving the same entry again replaces its row instead of adding
            // another.
            entry.id = id;
        }
        return id;
    }

    private static final class ColumnInfo {
        final String name;
        final String type;
        final boolean indexed;
        final Field field;

        ColumnInfo(String name, String type, boolean indexed, Field field) {
            this.name = name;
            this.type = type;
            this.indexed = indexed;
            this.field = field;
        }
    }
}
