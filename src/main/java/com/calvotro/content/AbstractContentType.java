/*
 * Turns the current row of an Android Cursor into an object of type T. fromCursor makes an empty
 * instance with newInstance, then walks the projection's columns in order and hands each column's
 * alias and typed value to the subclass's bind.
 */
package com.calvotro.content;

import android.database.Cursor;

public abstract class AbstractContentType<T> {
    /**
     * Sentinel passed to bind for SQL NULL columns; subclasses compare it by identity to tell a
     * null column apart from a real value.
     */
    public static final Object NULL = new Object();

    private Projection mProjection;

    public AbstractContentType(Projection projection) {
        this.mProjection = projection;
    }

    public abstract T newInstance();
    public abstract void bind(T object, int position, String key, Object value);

    public T fromCursor(Cursor cursor) {
        T object = newInstance();
        for (int i = 0; i < mProjection.size(); i++) {
            String key = mProjection.alias(i);
            // Column i of the cursor must line up with entry i of the projection; integers arrive
            // as Long and floats as Double.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    bind(object, i, key, NULL);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    bind(object, i, key, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    bind(object, i, key, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    bind(object, i, key, cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    bind(object, i, key, cursor.getBlob(i));
                    break;
            }
        }
        return object;
    }
}
