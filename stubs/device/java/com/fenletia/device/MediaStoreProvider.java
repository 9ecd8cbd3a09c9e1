// Stand-in for the phone's MediaStore (android.provider.MediaStore, authority "media"), which
// Robolectric lacks: the audio files of both volumes in one SQLite table, served at
// content://media/{internal|external}/audio/media[/<id>].
package com.fenletia.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
    static final String TABLE = "audio";
    static final int COLLECTION = 1;
    static final int ROW = 2;
    static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", COLLECTION);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media/#", ROW);
    }

    SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // In memory (no name): the store lives as long as this provider, i.e. one run or test.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // This table has far fewer columns than the phone's MediaStore, so a projection or
                // selection naming any other column fails here.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT, title TEXT, artist TEXT, album TEXT, duration INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER, mime_type TEXT, title_key TEXT,"
                        + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                        + " is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, volume TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The caller's selection, bound to the volume a collection uri names, or to the id a row uri
     * ends with. A row uri finds its row whatever volume it names: on this host
     * MediaStore.Audio.Media.getContentUriForPath names every file "internal" (host paths are not
     * under /storage), also the external storage's files that the device holds as "external".
     */
    static String where(Uri uri, String selection) {
        String own = MATCHER.match(uri) == ROW ? "_id = ?" : "volume = ?";
        return selection == null ? own : "(" + selection + ") AND " + own;
    }

    static String[] whereArgs(Uri uri, String[] selectionArgs) {
        String own = MATCHER.match(uri) == ROW ? uri.getLastPathSegment() : volume(uri);
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, n);
        }
        args[n] = own;
        return args;
    }

    static String volume(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    static void check(Uri uri) {
        if (MATCHER.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown media uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        check(uri);
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        ContentValues row = new ContentValues(values);
        row.put("volume", volume(uri));
        long now = System.currentTimeMillis() / 1000;
        if (!row.containsKey("date_added")) {
            row.put("date_added", now);
        }
        if (!row.containsKey("date_modified")) {
            row.put("date_modified", now);
        }
        if (!row.containsKey("title_key") && row.getAsString("title") != null) {
            // Plain lower case here, unlike the phone's MediaStore, whose title_key is the
            // collation key from MediaStore.Audio.keyFor.
            row.put("title_key", row.getAsString("title").toLowerCase());
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        Uri rowUri = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(volume(uri)), id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        int n = helper.getWritableDatabase().update(TABLE, values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        int n = helper.getWritableDatabase().delete(TABLE, where(uri, selection),
                whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        if (MATCHER.match(uri) == COLLECTION) {
            return MediaStore.Audio.Media.CONTENT_TYPE;
        }
        return column(uri, "mime_type");
    }

    /** The file of a row, as the media player or RingtoneManager open it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, "_data");
        if (path == null) {
            throw new FileNotFoundException("No media file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** One column of a row uri's row; null for an unknown uri or a row that is not there. */
    String column(Uri uri, String column) {
        if (MATCHER.match(uri) != ROW) {
            return null;
        }
        Cursor c = query(uri, new String[]{column}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
