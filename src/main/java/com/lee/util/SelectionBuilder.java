/*
 * Collects a table name, a column-to-expression projection map, and a WHERE clause with its
 * positional arguments, then hands them to SQLiteDatabase query, update or delete. Builder calls
 * return the same instance, so they chain. The three database methods read all of this state when
 * they are called, so table must be set before them. Each where call adds its text and its
 * arguments together, so every "?" stays matched to its argument by call order. Running a
 * statement clears nothing, so a reused builder keeps all its earlier conditions.
 */
package com.lee.util;

import static com.lee.util.LogUtils.LOGV;
import static com.lee.util.LogUtils.makeLogTag;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a table, projection map and ANDed selection, then runs query, update or delete with it.
 */
public class SelectionBuilder {
    private static final String TAG = makeLogTag("SelectionBuilder");

    /**
     * Stays null until table() is called; query, update and delete pass it to SQLiteDatabase as it
     * is.
     */
    private String mTable = null;
    /**
     * Keys are the column names callers ask for, and values are the full "expression AS column"
     * text that mapColumns puts in their place. A second map or mapToTable call for the same
     * column replaces the first.
     */
    private final Map<String, String> mProjectionMap = new HashMap<String, String>();
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Projects {@code column} as the given SQL expression.
     */
    public SelectionBuilder map(String column, String sqlExpr) {
        // Example: map("total", "COUNT(*)") stores "COUNT(*) AS total", so the cursor column is
        // still named total.
        mProjectionMap.put(column, sqlExpr + " AS " + column);
        return this;
    }

    /**
     * Projects {@code column} qualified with {@code table}.
     */
    public SelectionBuilder mapToTable(String column, String table) {
        // Example: mapToTable("_id", "sections") stores "sections._id AS _id", which avoids an
        // ambiguous column name in a join.
        mProjectionMap.put(column, table + "." + column + " AS " + column);
        return this;
    }

    /**
     * ANDs {@code selection} onto the current selection; an empty selection adds nothing.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        // The early return also drops any arguments passed with an empty or null selection, so
        // none are left unmatched.
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        // Example: where("a=?", "1") then where("b=?", "2") builds "(a=?) AND (b=?)" with
        // arguments [1, 2].
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause from binding across the AND to its
        // neighbours.
        mSelection.append("(").append(selection).append(")");
        // A caller passing (String[]) null reaches here with a null array, so it is checked before
        // adding.
        if (selectionArgs != null) {
            Collections.addAll(mSelectionArgs, selectionArgs);
        }
        return this;
    }

    private String getSelection() {
        // Returns null rather than an empty string, so SQLiteDatabase runs with no WHERE clause
        // and matches every row.
        return mSelection.length() > 0 ? mSelection.toString() : null;
    }

    private String[] getSelectionArgs() {
        // Returns null when there are no arguments, matching the null selection above.
        return mSelectionArgs.isEmpty() ? null : mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    private String[] mapColumns(String[] columns) {
        // A null projection stays null, which SQLiteDatabase.query takes to mean all columns.
        if (columns == null) {
            return null;
        }
        String[] mapped = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String target = mProjectionMap.get(columns[i]);
            // A name with no entry in the map is passed through unchanged.
            mapped[i] = target != null ? target : columns[i];
        }
        return mapped;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return query(db, columns, null, null, orderBy, null);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having,
            String orderBy, String limit) {
        String[] mapped = mapColumns(columns);
        // Logs the mapped columns, not the requested ones, so the real SQL projection can be seen.
        LOGV(TAG, "query(columns=" + Arrays.toString(mapped) + ") " + this);
        return db.query(mTable, mapped, getSelection(), getSelectionArgs(), groupBy, having,
                orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        LOGV(TAG, "update() " + this);
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        LOGV(TAG, "delete() " + this);
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

    @Override
    public String toString() {
        // getSelection is used here, so a builder with no conditions shows selection=null.
        return "SelectionBuilder[table=" + mTable + ", selection=" + getSelection()
                + ", selectionArgs=" + mSelectionArgs + "]";
    }
}
