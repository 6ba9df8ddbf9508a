/*
 * Holds parallel arrays of column names and optional aliases for a query. columns() supplies the
 * names for the query, and alias(i) supplies the key for result column i. The Builder records
 * select and as calls in order and turns them into the two arrays.
 */
package com.calvotro.content;

import java.util.ArrayList;
import java.util.Arrays;

public class Projection {

    private final String[] mColumns;
    private final String[] mAliases;

    /**
     * Lengths must match so that index i pairs a column with its alias; the arrays are kept by
     * reference, so later changes made by the caller show through.
     */
    public Projection(String[] columns, String[] aliases) {
        if (columns.length != aliases.length) {
            throw new IllegalArgumentException("projection columns and aliases have different lengths");
        }
        mColumns = columns;
        mAliases = aliases;
    }

    public String[] columns() {
        // A copy is returned so callers cannot alter the stored column names.
        return Arrays.copyOf(mColumns, mColumns.length);
    }

    public String alias(int index) {
        String alias = mAliases[index];
        // A null alias falls back to the column name, so select("name") without as() gives the key
        // "name".
        return alias != null ? alias : mColumns[index];
    }

    public int size() {
        return mColumns.length;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private static final String[] EMPTY = new String[] {};

        private ArrayList<String> mColumnsList = new ArrayList<String>();
        private ArrayList<String> mAliasesList = new ArrayList<String>();

        public Builder select(String column) {
            mColumnsList.add(column);
            mAliasesList.add(null);
            return this;
        }

        public Builder as(String alias) {
            // Renames the most recently selected column; calling as() before any select gives
            // index -1, and set then throws IndexOutOfBoundsException.
            int index = mAliasesList.size() - 1;
            mAliasesList.set(index, alias);
            return this;
        }

        public Projection build() {
            String[] columns = mColumnsList.toArray(EMPTY);
            String[] aliases = mAliasesList.toArray(EMPTY);

            return new Projection(columns, aliases);
        }

    }

}
