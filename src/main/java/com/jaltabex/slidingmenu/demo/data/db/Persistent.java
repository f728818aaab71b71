/*
 * Two-way mapping between a bean and its database entry row.
 */
package com.jaltabex.slidingmenu.demo.data.db;

import android.database.Cursor;

public interface Persistent<K extends Entry> {

    K toPersistence();

    void fromCursor(Cursor cursor);

}
