/*
 * Keeps each inserted row in memory, answers an insert with the given URI plus the row's 1-based
 * position as its id, and getType reads MIME_TYPE back from the row that id names; query, update
 * and delete change nothing.
 */
package com.drarivex.saahosongs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, as far as a run needs it: it keeps the rows inserted and tells the
 * type of each.
 */
public class DeviceMediaStore extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // The id is the list size after adding, so the first insert returns the URI ending in /1.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        int row = (int) ContentUris.parseId(uri);
        // An id of 2 reads rows.get(1); ids below 1 or past the last row give null.
        return row >= 1 && row <= rows.size() ? rows.get(row - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
