// Stand-in for another Life app's content provider (that app is not part of this project), for runs and
// tests of WorldNativeBridge. Authority "<bundleId>.LifeContentProvider"; each installed copy keeps its own
// values. Paths:
//   /token    query -> one row, the stored token (String); update with ContentValues "token" stores it
//   /redeem   query -> one row, redeemStatus (String, settable, default "simple")
//   /register query -> one row, 1 when registered (int, settable through `registered`), else 0
package com.renratia.stubs.lifeprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

public class LifeContentProvider extends ContentProvider {
    private static final String TAG = "LifeContentProvider";
    private static final String TOKEN = "token";

    private volatile String token = "";
    public volatile String redeemStatus = "simple";
    public volatile boolean registered = true;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i(TAG, "query " + uri);
        String path = uri.getLastPathSegment();
        if ("token".equals(path)) {
            return row(TOKEN, token);
        } else if ("redeem".equals(path)) {
            return row("status", redeemStatus);
        } else if ("register".equals(path)) {
            return row("registered", registered ? 1 : 0);
        }
        return null;
    }

    private static Cursor row(String column, Object value) {
        MatrixCursor cursor = new MatrixCursor(new String[] {column});
        cursor.addRow(new Object[] {value});
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.i(TAG, "update " + uri);
        if (!"token".equals(uri.getLastPathSegment()) || values == null || !values.containsKey(TOKEN)) {
            return 0;
        }
        token = values.getAsString(TOKEN);
        return 1;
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
}
