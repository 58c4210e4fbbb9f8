package com.galridex.reader.datamanagers;

import android.database.sqlite.SQLiteDatabase;

/**
 * The downloaded books of each user as one JSON text, {"data": [book, ...]}, one row per user.
 * GalridexDbUtility updates the row for a user id and inserts one only when none matched.
 */
public class GalridexLibraryBooksTable {

    private static final String CREATE_TABLE = "CREATE TABLE " + GalridexDbConstants.GALRIDEX_LIBRARY_BOOKS_TABLE + " ("
            + GalridexDbConstants.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + GalridexDbConstants.KEY_USER_ID + " TEXT NOT NULL, "
            + GalridexDbConstants.KEY_LIBRARY_BOOK_JSON + " TEXT NOT NULL);";

    public static void onCreate(SQLiteDatabase pDatabase) {
        pDatabase.execSQL(CREATE_TABLE);
    }

    /**
     * Drops and recreates the table, so the downloaded-books list starts empty after an upgrade.
     */
    public static void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {
        pDatabase.execSQL("DROP TABLE IF EXISTS " + GalridexDbConstants.GALRIDEX_LIBRARY_BOOKS_TABLE);
        onCreate(pDatabase);
    }
}
