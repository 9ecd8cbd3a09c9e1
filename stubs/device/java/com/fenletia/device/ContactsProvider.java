// Stand-in for the phone's contacts provider (android.provider.ContactsContract, authority
// "com.android.contacts"), which Robolectric lacks: contacts and their phone numbers in two
// SQLite tables, served at /contacts, /contacts/<id>, /contacts/lookup/<key>/<id> and /data/phones.
package com.fenletia.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {
    static final int CONTACTS = 1;
    static final int CONTACT = 2;
    static final int CONTACT_LOOKUP = 3;
    static final int PHONES = 4;
    static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
    }

    SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT, lookup TEXT, custom_ringtone TEXT,"
                        + " has_phone_number INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, data1 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Adds a contact with one number; its lookup key is "key" + its id. Returns the id. */
    public long addContact(String name, String number) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("has_phone_number", 1);
        long id = db.insert("contacts", null, contact);
        contact.clear();
        contact.put("lookup", "key" + id);
        db.update("contacts", contact, "_id = ?", new String[]{String.valueOf(id)});
        ContentValues phone = new ContentValues();
        phone.put("contact_id", id);
        phone.put("data1", number);
        db.insert("phones", null, phone);
        return id;
    }

    /** The caller's selection, bound to the contact a single-contact uri names. */
    static String where(Uri uri, String selection) {
        String own;
        switch (MATCHER.match(uri)) {
            case CONTACT:
                own = "_id = ?";
                break;
            case CONTACT_LOOKUP:
                own = "lookup = ? AND _id = ?";
                break;
            default:
                return selection;
        }
        return selection == null ? own : "(" + selection + ") AND " + own;
    }

    static String[] whereArgs(Uri uri, String[] selectionArgs) {
        String[] own;
        switch (MATCHER.match(uri)) {
            case CONTACT:
                own = new String[]{uri.getLastPathSegment()};
                break;
            case CONTACT_LOOKUP:
                own = new String[]{uri.getPathSegments().get(2), uri.getLastPathSegment()};
                break;
            default:
                return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + own.length];
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, n);
        }
        System.arraycopy(own, 0, args, n, own.length);
        return args;
    }

    static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACT:
            case CONTACT_LOOKUP:
                return "contacts";
            case PHONES:
                return "phones";
            default:
                throw new IllegalArgumentException("Unknown contacts uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Contacts only; of the values only custom_ringtone is kept (the app also sends raw_contact_id). */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!"contacts".equals(table(uri))) {
            throw new UnsupportedOperationException("update " + uri);
        }
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Contacts.CUSTOM_RINGTONE,
                values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        int n = helper.getWritableDatabase().update("contacts", row, where(uri, selection),
                whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every delete throws here, while the system provider deletes a contact that a contact uri
        // names.
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, unlike the system contacts provider, which reports MIME types
        // such as ContactsContract.Contacts.CONTENT_TYPE for the contacts directory.
        return null;
    }
}
