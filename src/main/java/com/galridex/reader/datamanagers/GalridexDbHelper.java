/*
 * Gives the app one shared connection to GalridexDb and hands table creation and upgrade to
 * per-table classes. getInstance keeps a single helper bound to the application context.
 * openDatabase and closeDatabase count their callers, so the connection opens on the first open
 * and closes only when the count returns to zero. Each openDatabase call therefore needs exactly
 * one matching closeDatabase call.
 */
package com.galridex.reader.datamanagers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GalridexDbHelper extends SQLiteOpenHelper {

	private static GalridexDbHelper sInstance;
	
	private SQLiteDatabase mDatabase;
	
	private int mOpenCounter = 0;
	
	/**
	 * Synchronized so two threads can't each create a helper. The helper stores the application
	 * context, not the caller's context.
	 */
	public static synchronized GalridexDbHelper getInstance(Context pContext) {
	    if (sInstance == null) {
	      sInstance = new GalridexDbHelper(pContext.getApplicationContext());
	    }
	    return sInstance;
	}
	
	public GalridexDbHelper(Context context) {
		super(context, GalridexDbConstants.GALRIDEX_DATABASE_NAME, null, GalridexDbConstants.GALRIDEX_DATABASE_VERSION);
	}
	
	public synchronized SQLiteDatabase openDatabase() {
	    mOpenCounter++;
	    // Only the first holder fetches the database; later holders reuse it. For example, the
	    // counter going 0→1 opens the database, and 1→2 returns the same object.
	    if (mOpenCounter == 1) {
	      // Opening new database, not getting an old.
	      mDatabase = getWritableDatabase();
	    }
	    return mDatabase;
	}
	
	public synchronized void closeDatabase() {
	    mOpenCounter--;
	    // For example, after two opens, the first close drops the count to 1 and leaves the
	    // database open; the second close drops it to 0 and closes it.
	    if (mOpenCounter == 0 && mDatabase != null && mDatabase.isOpen()) {
	      // Closing new database, not returning an old.
	      mDatabase.close();
	    }
	}

	@Override
	public void onCreate(SQLiteDatabase pDatabase) {
        // SQLiteOpenHelper runs this once, when the database file does not yet exist. Each table
        // class issues its own statements, in the order listed here.
        GalridexMyCoursesTable.onCreate(pDatabase);
        GalridexBookContentTable.onCreate(pDatabase);
        GalridexLibraryBooksTable.onCreate(pDatabase);
        GalridexLibraryAssessmentsTable.onCreate(pDatabase);
        GalridexSubjectwiseBooksTable.onCreate(pDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion,
			int pNewVersion) {
        // Runs when GALRIDEX_DATABASE_VERSION is higher than the version stored on the device.
        // Each table class decides how its own table migrates.
        GalridexMyCoursesTable.onUpgrade(pDatabase, pOldVersion, pNewVersion);
        GalridexBookContentTable.onUpgrade(pDatabase, pOldVersion, pNewVersion);
        GalridexLibraryBooksTable.onUpgrade(pDatabase, pOldVersion, pNewVersion);
        GalridexLibraryAssessmentsTable.onUpgrade(pDatabase, pOldVersion, pNewVersion);
        GalridexSubjectwiseBooksTable.onUpgrade(pDatabase, pOldVersion, pNewVersion);
	}

}
