package com.galridex.reader.datamanagers;

import android.database.sqlite.SQLiteDatabase;

/**
 * The user's library assessments as one JSON text per user, laid out like the library books
 * table. No query reads or writes it yet.
 */
public class GalridexLibraryAssessmentsTable {

    private static final String CREATE_TABLE = "CREATE TABLE " + GalridexDbConstants.GALRIDEX_LIBRARY_ASSESSMENTS_TABLE + " ("
            + GalridexDbConstants.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + GalridexDbConstants.KEY_USER_ID + " TEXT NOT NULL, "
            + GalridexDbConstants.KEY_LIBRARY_ASSESSMENT_JSON + " TEXT NOT NULL);";

    public static void onCreate(SQLiteDatabase pDatabase) {
        pDatabase.execSQL(CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {
        pDatabase.execSQL("DROP TABLE IF EXISTS " + GalridexDbConstants.GALRIDEX_LIBRARY_ASSESSMENTS_TABLE);
        onCreate(pDatabase);
    }
}
