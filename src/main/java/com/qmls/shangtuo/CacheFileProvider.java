/*
 * uriFor and openFile form a round trip: uriFor keeps only the file's name under the
 * com.qmls.shangtuo.files authority, and openFile resolves the URI's last path segment against
 * getCacheDir(). So only files lying directly in the cache directory map back to themselves. The
 * query, getType, insert, delete and update calls do nothing beyond returning null or 0.
 */
package com.qmls.shangtuo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

//缓存目录里的文件以 content:// 只读交给其他应用
public class CacheFileProvider extends ContentProvider {

    public static Uri uriFor(File file) {
        return Uri.parse("content://com.qmls.shangtuo.files/" + file.getName());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is never read, so the descriptor is always read-only. A file that does
        // not exist surfaces as FileNotFoundException from open.
        File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        // Nothing to prepare; openFile reads getContext() only when it is called.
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
