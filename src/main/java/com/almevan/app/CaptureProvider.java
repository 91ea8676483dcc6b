package com.almevan.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class CaptureProvider extends ContentProvider {

    public static Uri getCaptureUri(Context context, File file) {
        return Uri.parse("content://" + context.getPackageName() + ".capture/" + file.getName());
    }

    public static File getCaptureDir(Context context) {
        File dir = new File(context.getCacheDir(), "capture");
        // The folder is created on demand whenever it is missing, so neither callers nor
        // getFileForUri need a setup step first.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getFileForUri(uri);
        if (file == null) {
            throw new FileNotFoundException("no such capture file: " + uri);
        }
        // A missing file is created even for read mode, so a reader gets an empty file instead of
        // FileNotFoundException. A failure to create it is rethrown as FileNotFoundException, the
        // only checked exception openFile declares.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        // Only the exact mode "r" is read-only. Any other mode, such as "w", "rw" or "rwt", opens
        // read-write with create and truncate, so existing content is discarded.
        int accessMode = "r".equals(mode)
                ? ParcelFileDescriptor.MODE_READ_ONLY
                : ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE;
        return ParcelFileDescriptor.open(file, accessMode);
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFileForUri(uri);
        if (file == null) {
            return null;
        }
        // A null projection yields both standard columns. Requested columns other than name and
        // size get null, so {"_display_name", "x"} gives {name, null}.
        String[] columns = projection == null
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
        // The cursor always holds exactly one row, even when the file is empty or was never
        // written.
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            } else {
                row[i] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public final String getType(Uri uri) {
        // Every URI reports this type, whatever the file actually contains.
        return "image/jpeg";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("not supported");
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // Resolves a single file name inside the capture directory; rejects path separators and "..".
    public final File getFileForUri(Uri uri) {
        // getContext() is null until the provider is attached, and then no file can be resolved.
        if (uri == null || getContext() == null) {
            return null;
        }
        String name = uri.getLastPathSegment();
        // getLastPathSegment returns the decoded segment, so an encoded slash arrives as "/" and
        // is rejected here along with empty names and any name containing "..".
        if (name == null || name.length() == 0 || name.contains("/") || name.contains("..")) {
            return null;
        }
        return new File(getCaptureDir(getContext()), name);
    }
}
