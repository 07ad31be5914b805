// Small stand-in replacement for ActiveAndroid, written for this project because no registry
// serves the library. Base class of stored entities: save inserts or updates the row by its Id,
// delete removes it.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    /** Row id; transient so Gson, which maps JSON "id" onto subclass fields, ignores it. */
    private transient Long mId;

    /** The row id, or null while the object has not been saved (or after delete). */
    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts the row when there is no id yet, else updates the row with this id (inserting it
     * again under the same id if that row no longer exists). Returns the id, or null if the insert
     * failed (for example a unique column with ON CONFLICT FAIL/IGNORE).
     */
    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        synchronized (ActiveAndroid.LOCK) {
            SQLiteDatabase db = ActiveAndroid.databaseFor(info);
            ContentValues values = info.toValues(this);
            if (mId != null) {
                int updated = db.update(info.tableName, values, TableInfo.ID + "=?",
                        new String[] {String.valueOf(mId)});
                if (updated > 0) {
                    return mId;
                }
                values.put(TableInfo.ID, mId);
            }
            long rowId = db.insert(info.tableName, null, values);
            mId = rowId == -1 ? null : rowId;
            return mId;
        }
    }

    /** Deletes the row with this id (nothing happens when unsaved) and clears the id. */
    public final void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = TableInfo.of(getClass());
        synchronized (ActiveAndroid.LOCK) {
            SQLiteDatabase db = ActiveAndroid.databaseFor(info);
            db.delete(info.tableName, TableInfo.ID + "=?", new String[] {String.valueOf(mId)});
            mId = null;
        }
    }
}
