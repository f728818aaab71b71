package com.jaltabex.slidingmenu.demo.data.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Base of a table row type. Subclasses name their table with {@link Table} and their stored fields
 * with {@link Column}; {@link EntrySchema} builds the SQL from them. The row id lives in {@link #id}.
 */
public abstract class Entry {

    public interface Columns {
        public static final String ID = "_id";
    }

    /**
     * The row id. 0 means not stored yet: insertOrReplace then lets SQLite choose the id.
     */
    @Column(Columns.ID)
    public long id = 0;

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Table {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Column {
        String value();

        boolean indexed() default false;
    }
}
