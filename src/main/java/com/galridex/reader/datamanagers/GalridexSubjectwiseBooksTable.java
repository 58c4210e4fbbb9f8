package com.galridex.reader.datamanagers;

import android.database.sqlite.SQLiteDatabase;

/**
 * A user's books per subject, one row per user and subject, each holding the subject's book list
 * as JSON, {"data": [book, ...]}. GalridexDbUtility selects rows by user id, and by user id and
 * subject name together.
 */
public class GalridexSubjectwiseBooksTable {

    private static final String CREATE_TABLE = "CREATE TABLE " + GalridexDbConstants.GALRIDEX_SUBJECTWISE_BOOKS_TABLE + " ("
            + GalridexDbConstants.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + GalridexDbConstants.KEY_USER_ID + " TEXT NOT NULL, "
            + GalridexDbConstants.KEY_SUBJECT_NAME + " TEXT NOT NULL, "
            + GalridexDbConstants.KEY_SUBJECT_BOOKS_JSON + " TEXT NOT NULL);";

    public static void onCreate(SQLiteDatabase pDatabase) {
        pDatabase.execSQL(CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {
        pDatabase.execSQL("DROP TABLE IF EXISTS " + GalridexDbConstants.GALRIDEX_SUBJECTWISE_BOOKS_TABLE);
        onCreate(pDatabase);
    }
}
