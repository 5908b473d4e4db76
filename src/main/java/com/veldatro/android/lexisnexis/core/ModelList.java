/*
 * Exposes a list of Model objects through the Android Cursor interface, treating each public field
 * of the model class as a column read by reflection. Columns come from initializeColumns, which
 * runs either from the class-taking constructor or from updateColumns, using the first element's
 * class, the first time a column index is looked up. moveToPosition stores the current element,
 * and the typed getters read that element's field at the given column index from the cached Field
 * array. Observer, notification and extras methods do nothing or return null.
 */
package com.veldatro.android.lexisnexis.core;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class to manage lists of model objects <br>
 * This could be used to simulate a cursor of objects
 */
public class ModelList<ModelType extends Model<ModelType>> extends
        ArrayList<ModelType> implements Cursor {

    /**
     * Element at the current row, set only by a successful moveToPosition; the getters read fields
     * from it, so before the first move it is null.
     */
    private ModelType object;
    /**
     * Public fields of the model class in getFields order; a column index is an index into this
     * array and into columns alike.
     */
    private Field[] objectFields;

    private List<String> columns;
    /**
     * Starts at -1, before the first row, so the first moveToNext lands on row 0.
     */
    private int position = -1;
    /**
     * Index of the first field annotated Model.Key, or -1 when there is none; returned for the _id
     * aliases.
     */
    private int keyColumn = -1;
    private int nameColumn = -1;

    public ModelList() {
        super();
    }

    public ModelList(int size) {
        this();
        // Only reserves storage; the list stays empty, so getCount is 0.
        this.ensureCapacity(size);
    }

    public ModelList(Class<? extends Model<ModelType>> oClass) {
        this();
        // Sets the columns up front so that getColumnCount and getColumnNames, which do not call
        // updateColumns, work before any element is added.
        initializeColumns(oClass);
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public void close() {
        // Releases nothing and only rewinds to row 0; on an empty list the move fails and position
        // keeps its value.
        this.moveToFirst();
    }

    @Override
    public boolean requery() {
        // Only rewinds, and reports success even when the list is empty.
        close();
        return true;
    }

    @Override
    public void deactivate() {
    }

    private void updateColumns() {
        // Runs once, from the runtime class of element 0; with an empty list and no class given,
        // columns stays null and lookups return -1 or throw.
        if (objectFields == null && getCount() != 0)
            initializeColumns(get(0).getClass());
    }

    public void initializeColumns(Class<? extends Model> oClass) {
        // Reset so that initializing again with another class does not keep indices from the
        // previous one.
        keyColumn = -1;
        nameColumn = -1;
        objectFields = oClass.getFields();
        columns = new ArrayList<String>(objectFields.length);
        for (Field f : objectFields) {
            columns.add(f.getName());
            // Only the first annotated field counts; later Key or Name annotations are ignored.
            if (keyColumn == -1) {
                Model.Key keyField = f.getAnnotation(Model.Key.class);
                if (keyField != null)
                    keyColumn = columns.indexOf(f.getName());
            }
            if (nameColumn == -1) {
                Model.Name nameField = f.getAnnotation(Model.Name.class);
                if (nameField != null)
                    nameColumn = columns.indexOf(f.getName());
            }
        }
    }

    @Override
    public int getColumnCount() {
        // Requires columns to have been set, either by the class constructor or by an earlier
        // index lookup on a non-empty list.
        return columns.size();
    }

    @Override
    public int getColumnIndex(String columnName) {
        updateColumns();
        int index = -1;
        if (columns == null)
            return index;
        // The aliases are matched case-insensitively, while other names go through indexOf and
        // must match the field name exactly, so "Title" does not find a field named title.
        if (columnName.equalsIgnoreCase("_id")) {
            index = keyColumn;
        } else if (columnName.equalsIgnoreCase("_name")) {
            index = nameColumn;
        } else if (columnName
                .equalsIgnoreCase("LiveFolders._ID")) {
            index = keyColumn;
        } else if (columnName
                .equalsIgnoreCase("LiveFolders.NAME")) {
            index = nameColumn;
        } else {
            index = columns.indexOf(columnName);
        }
        return index;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName)
            throws IllegalArgumentException {
        updateColumns();
        int index = -1;
        if (columns == null)
            throw new IllegalArgumentException("Column '" + columnName
                    + "' not found!");
        if (columnName.equalsIgnoreCase("_id")) {
            index = keyColumn;
        } else if (columnName.equalsIgnoreCase("_name")) {
            index = nameColumn;
        } else if (columnName
                .equalsIgnoreCase("LiveFolders._ID")) {
            index = keyColumn;
        } else if (columnName.equalsIgnoreCase("LiveFolders.NAME")) {
            index = nameColumn;
        } else {
            index = columns.indexOf(columnName);
        }
        // keyColumn and nameColumn can also be -1 when no field carries the annotation, so _id and
        // _name throw in that case too.
        if (index == -1)
            throw new IllegalArgumentException("Column '" + columnName
                    + "' not found!");
        return index;
    }

    @Override
    public String getColumnName(int index) {
        return columns.get(index);
    }

    @Override
    public String[] getColumnNames() {
        return columns.toArray(new String[columns.size()]);
    }

    @Override
    public int getCount() {
        return this.size();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean isAfterLast() {
        return false;
    }

    @Override
    public boolean isBeforeFirst() {
        return false;
    }

    @Override
    public boolean isFirst() {
        return position == 0;
    }

    @Override
    public boolean isLast() {
        // On an empty list this compares -1 with -1, so isLast is true before any move.
        return position == getCount() - 1;
    }

    @Override
    public boolean move(int offset) {
        // The offset is relative to the current row; from row 2, move(-3) targets -1, fails and
        // leaves the cursor on row 2.
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return this.moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return this.moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        boolean result = false;
        // An out-of-range target leaves both position and object unchanged, so a
        // while(moveToNext()) loop stops with the cursor still on the last row.
        if (position >= 0 && position < this.getCount()) {
            this.position = position;
            object = get(position);
            result = true;
        }
        return result;
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public byte[] getBlob(int col) {
        return null;
    }

    @Override
    public void copyStringToBuffer(int col, CharArrayBuffer buffer) {
    }

    @Override
    public String getString(int col) {
        String value = null;
        try {
            // A column of -1 yields null without indexing the array; a non-String field fails the
            // cast, and the exception is caught and printed, so null is returned.
            value = col == -1 ? null : (String) objectFields[col].get(object);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    @Override
    public int getInt(int col) {
        int value = 0;
        try {
            // Field.getInt widens smaller integral types; a field that cannot convert, such as a
            // long, throws inside the try, and the result stays 0.
            value = col == -1 ? 0 : objectFields[col].getInt(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public long getLong(int col) {
        long value = 0;
        try {
            value = col == -1 ? 0 : objectFields[col].getLong(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public short getShort(int col) {
        short value = 0;
        try {
            value = col == -1 ? 0 : objectFields[col].getShort(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public double getDouble(int col) {
        double value = 0;
        try {
            value = col == -1 ? 0 : objectFields[col].getDouble(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public float getFloat(int col) {
        float value = 0;
        try {
            value = col == -1 ? 0 : objectFields[col].getFloat(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public boolean isNull(int col) {
        // Reports false even where getString returns null for a null field.
        return false;
    }

    public void sort() {
        Collections.sort(this);
    }

    public void sortBy(Class<? extends Model<ModelType>> oClass,
            final String fieldName, final boolean ascending) {
        Collections.sort(this, new ComparableComparator(oClass, fieldName, ascending));
    }

    @Override
    public Bundle getExtras() {
        return null;
    }

    @Override
    public void setExtras(Bundle extras) {
    }

    @Override
    public Bundle respond(Bundle extras) {
        return null;
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
    }

    /**
     * Cursor.FIELD_TYPE_NULL for every column.
     */
    @Override
    public int getType(int columnIndex) {
        return Cursor.FIELD_TYPE_NULL;
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    public boolean containsId(final long id) {
        boolean foundId = false;
        for (ModelType m : this) {
            // Linear scan comparing keys with ==; the first match ends the search.
            if (m.getKey() == id) {
                foundId = true;
                break;
            }
        }
        return foundId;
    }

    public ModelType getById(final long id) {
        for (ModelType m : this) {
            if (m.getKey() == id) {
                return m;
            }
        }
        return null;
    }

    public void removeById(final long id) {
        for (ModelType m : this) {
            
            if (m.getKey() == id) {
                // Breaking right after the removal stops the for-each iterator from advancing past
                // a structural change, which would otherwise throw
                // ConcurrentModificationException; only the first match is removed.
                this.remove(m);
                break;
            }
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

}
