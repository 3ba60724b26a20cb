/*
 * A content provider used only as a start hook. onCreate passes the application context to
 * PnApplication, and every data method answers null or 0.
 */
package com.pn.sdk.application;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Starts the SDK at process start: the system creates this provider before Application.onCreate.
 * PnApplication keeps the Application, so the provider's context hands on its application context.
 * It serves no data.
 */
public class PnProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // getApplicationContext makes sure the context handed on is the Application and not the
        // provider's own context.
        PnApplication.initPnProvider(getContext().getApplicationContext());
        // Returning true reports the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
