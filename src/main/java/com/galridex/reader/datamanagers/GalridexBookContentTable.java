package com.galridex.reader.datamanagers;

import android.database.sqlite.SQLiteDatabase;

/**
 * Book content stored row by row in the older offline format: "<bookId>_css" holds a book's
 * stylesheet, "<bookId>_toc" its table of contents, and each section is stored under its URL.
 * GalridexDbUtility reads and deletes rows by that key, so the key is unique.
 */
public class GalridexBookContentTable {

    private static final String CREATE_TABLE = "CREATE TABLE " + GalridexDbConstants.GALRIDEX_BOOK_CONTENT_TABLE + " ("
            + GalridexDbConstants.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + GalridexDbConstants.KEY_BOOK_CONTENT_ID + " TEXT NOT NULL UNIQUE, "
            + GalridexDbConstants.KEY_BOOK_CONTENT_JSON + " TEXT NOT NULL);";

    public static void onCreate(SQLiteDatabase pDatabase) {
        pDatabase.execSQL(CREATE_TABLE);
    }

    /**
     * Drops the stored content and recreates an empty table. Books in this format must then be
     * downloaded again.
     */
    public static void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {
        pDatabase.execSQL("DROP TABLE IF EXISTS " + GalridexDbConstants.GALRIDEX_BOOK_CONTENT_TABLE);
        onCreate(pDatabase);
    }
}
