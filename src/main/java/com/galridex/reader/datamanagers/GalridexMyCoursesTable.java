package com.galridex.reader.datamanagers;

import android.database.sqlite.SQLiteDatabase;

/**
 * Cache of the my-courses server reply, one row per user. GalridexDbUtility updates the row for a
 * user id and inserts one only when none matched, and reads the JSON back for the offline list.
 */
public class GalridexMyCoursesTable {

    private static final String CREATE_TABLE = "CREATE TABLE " + GalridexDbConstants.GALRIDEX_MY_COURSES_TABLE + " ("
            + GalridexDbConstants.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + GalridexDbConstants.KEY_USER_ID + " TEXT NOT NULL, "
            + GalridexDbConstants.KEY_MY_COURSES_JSON + " TEXT NOT NULL);";

    public static void onCreate(SQLiteDatabase pDatabase) {
        pDatabase.execSQL(CREATE_TABLE);
    }

    /**
     * The table only caches server data, so an upgrade drops it and starts empty; the next online
     * load fills it again.
     */
    public static void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {
        pDatabase.execSQL("DROP TABLE IF EXISTS " + GalridexDbConstants.GALRIDEX_MY_COURSES_TABLE);
        onCreate(pDatabase);
    }
}
