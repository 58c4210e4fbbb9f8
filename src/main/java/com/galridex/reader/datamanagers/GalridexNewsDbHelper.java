/*
 * Caches news articles in their own GalridexNewsDb database and returns them as RSSItem objects.
 * insertUpdateNews upserts by URL and reports the row's _id. loadNewsFromDb derives each item's
 * offline HTML path from that same _id. CheckIsNewsAlreadyInDBorNot looks up the _id for a URL,
 * and deleteNewsItem removes a row by _id.
 */
package com.galridex.reader.datamanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galridex.reader.entities.RSSItem;

import java.util.ArrayList;

/**
 * Separate database for news items. It uses the same singleton and reference-counted open and
 * close scheme as GalridexDbHelper.
 */
public class GalridexNewsDbHelper extends SQLiteOpenHelper{

	private static GalridexNewsDbHelper sInstance;
	
	private SQLiteDatabase mDatabase;
	
	private int mOpenCounter = 0;
	
	/**
	 * The file name SQLiteOpenHelper opens; it is separate from GalridexDb.
	 */
	public static String GALRIDEX_DATABASE_NAME = "GalridexNewsDb";
	public static final int GALRIDEX_DATABASE_VERSION = 1;
	
	public static final String GALRIDEX_NEWS_TABLE = "GalridexNewsTable";
	public static final String KEY_ID = "_id";
    /**
     * The queries here treat the URL as the key for upserts and lookups, although the table SQL
     * gives it no UNIQUE constraint.
     */
    public static final String KEY_NEWS_URL = "news_url";
    public static final String KEY_NEWS_DESCRIPTION = "news_description";
    public static final String KEY_NEWS_TITLE = "news_title";
    public static final String KEY_NEWS_CLEAN_REGEX = "news_clean_regex";
    public static final String KEY_NEWS_DATE = "news_date";
    
	public static synchronized GalridexNewsDbHelper getInstance(Context pContext) {
	    if (sInstance == null) {
	      sInstance = new GalridexNewsDbHelper(pContext.getApplicationContext());
	    }
	    return sInstance;
	}
	
	public GalridexNewsDbHelper(Context context) {
		super(context, GALRIDEX_DATABASE_NAME, null, GALRIDEX_DATABASE_VERSION);
	}
	
	public synchronized SQLiteDatabase openDatabase() {
	    mOpenCounter++;
	    if (mOpenCounter == 1) {
	      // Opening new database, not getting an old.
	      mDatabase = getWritableDatabase();
	    }
	    return mDatabase;
	}
	
	public synchronized void closeDatabase() {
	    mOpenCounter--;
	    if (mOpenCounter == 0 && mDatabase != null && mDatabase.isOpen()) {
	      // Closing new database, not returning an old.
	      mDatabase.close();
	    }
	}

	@Override
	public void onCreate(SQLiteDatabase pDatabase) {
		//create news table
		String createNewsTable = "CREATE TABLE "+GALRIDEX_NEWS_TABLE+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, news_url TEXT NOT NULL,news_description TEXT NOT NULL,news_title TEXT NOT NULL,news_clean_regex TEXT NOT NULL,news_date TEXT NOT NULL);";
		// The column names in this SQL are written out literally and must match the KEY_ constants
		// used by the queries. Every column is NOT NULL, so passing a null field makes insert fail
		// and return -1.
		pDatabase.execSQL(createNewsTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion,
			int pNewVersion) {
        // An upgrade discards all cached news and recreates an empty table.
        pDatabase.execSQL("DROP TABLE IF EXISTS " + GALRIDEX_NEWS_TABLE);
		onCreate(pDatabase);
	}
	
	/**
	 * Returns the _id of the row holding pNewsUrl after the upsert. Returns -1 when nothing was
	 * written or an exception occurred.
	 */
	public static int insertUpdateNews(Context pContext, String pNewsUrl, String pNewsDesc, String pNewsDate, String pNewsTitle, String pNewsCleanRegex) {
        int rowInserted = -1;
        SQLiteDatabase database = GalridexNewsDbHelper.getInstance(pContext).openDatabase();
        String[] selectionArgs = new String[]{pNewsUrl};
        ContentValues values = new ContentValues();
        values.put(GalridexNewsDbHelper.KEY_NEWS_DESCRIPTION, pNewsDesc);
        values.put(GalridexNewsDbHelper.KEY_NEWS_DATE, pNewsDate);
        values.put(GalridexNewsDbHelper.KEY_NEWS_TITLE, pNewsTitle);
        values.put(GalridexNewsDbHelper.KEY_NEWS_CLEAN_REGEX, pNewsCleanRegex);
        try {
            database.beginTransaction();
            // update returns the number of affected rows, not a row id. For example, it is 1 when
            // the URL already existed.
            long newsId = database.update(GALRIDEX_NEWS_TABLE, values, GalridexNewsDbHelper.KEY_NEWS_URL + "=?", selectionArgs);
            if (newsId == 0) {
                values.put(GalridexNewsDbHelper.KEY_NEWS_URL, pNewsUrl);
                newsId = database.insert(GALRIDEX_NEWS_TABLE, null, values);
            }
            // Return the row id of the news item, whether updated or newly inserted
            if(newsId > 0){
            	final String[] PROJECTION = new String[]{GalridexNewsDbHelper.KEY_ID};
            	 // The _id is read back by URL, because update gives no row id. This gives the
            	 // same result whether the row was updated or inserted.
            	 Cursor c = database.query(GALRIDEX_NEWS_TABLE, PROJECTION, GalridexNewsDbHelper.KEY_NEWS_URL+"=?", selectionArgs, null, null, null);
                 if(c != null && c.getCount()>0){
                     c.moveToFirst();
                     rowInserted = c.getInt(c.getColumnIndex(GalridexNewsDbHelper.KEY_ID));
                 }
                 if (c != null)
                     c.close();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            GalridexNewsDbHelper.getInstance(pContext).closeDatabase();
        }
        return rowInserted;
    }
	
	 /**
	  * Returns every cached row in query order, with no filter or sort; an empty table gives an
	  * empty list. The offline path is pHtmlFilePath/<id>/<id>.html, so base "/news" with id 5
	  * gives "/news/5/5.html".
	  */
	 public static ArrayList<RSSItem> loadNewsFromDb(Context context,String pHtmlFilePath) {
		 
	        ArrayList<RSSItem> pArrayList = new ArrayList<RSSItem>();
	        final String[] PROJECTION = new String[] { GalridexNewsDbHelper.KEY_ID,GalridexNewsDbHelper.KEY_NEWS_TITLE, GalridexNewsDbHelper.KEY_NEWS_DATE,GalridexNewsDbHelper.KEY_NEWS_DESCRIPTION,GalridexNewsDbHelper.KEY_NEWS_URL,GalridexNewsDbHelper.KEY_NEWS_CLEAN_REGEX };			
	        SQLiteDatabase database = GalridexNewsDbHelper.getInstance(context).openDatabase();
	        Cursor cursor = database.query(GalridexNewsDbHelper.GALRIDEX_NEWS_TABLE, PROJECTION,null, null, null, null, null);
	        if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    RSSItem item = new RSSItem();
                    item.setDescription(cursor.getString(cursor.getColumnIndex(GalridexNewsDbHelper.KEY_NEWS_DESCRIPTION)));
                    item.setPubdate(cursor.getString(cursor.getColumnIndex(GalridexNewsDbHelper.KEY_NEWS_DATE)));
                    item.setTitle(cursor.getString(cursor.getColumnIndex(GalridexNewsDbHelper.KEY_NEWS_TITLE)));
                    item.setLink(cursor.getString(cursor.getColumnIndex(GalridexNewsDbHelper.KEY_NEWS_URL)));
                    item.setCleanRegex(cursor.getString(cursor.getColumnIndex(GalridexNewsDbHelper.KEY_NEWS_CLEAN_REGEX)));
                    int newsId = cursor.getInt(cursor.getColumnIndex(GalridexNewsDbHelper.KEY_ID));
                    item.setOfflineUri(pHtmlFilePath+"/"+newsId+"/"+newsId+".html");
                    pArrayList.add(item);
                    cursor.moveToNext();
                }
	        }
	        if (cursor != null)
	            cursor.close();
	        GalridexNewsDbHelper.getInstance(context).closeDatabase();
	        return pArrayList;
	 }

	 /**
	  * Deletes by _id. Returns true only when a row was actually removed, unlike
	  * deleteBookDataRow, which reports success even when nothing matched.
	  */
	 public static boolean deleteNewsItem(String newsId,Context context) {
	  
	        boolean status = false;
	        SQLiteDatabase database = GalridexNewsDbHelper.getInstance(context).openDatabase();
	        try {
	            
	            database.beginTransaction();
	            int rows = database.delete(GALRIDEX_NEWS_TABLE, KEY_ID + " = ?",
	                    new String[] { newsId });
	            if(rows > 0)
	            	status = true;
	            database.setTransactionSuccessful();            
	        } catch (Exception pEx) {
	            pEx.printStackTrace();
	        } finally {
	        	database.endTransaction();
	        	GalridexNewsDbHelper.getInstance(context).closeDatabase();
	        }
	 
	        return status;
	}
	 
	 /**
	  * Returns the _id of a row with this URL as a string (for example "12"), or "" when the URL
	  * is not cached. The limit of "1" stops the query after the first match.
	  */
	 public static String CheckIsNewsAlreadyInDBorNot(Context context, String newsUrl) {
		    final SQLiteDatabase sqldb = getInstance(context).openDatabase();
			final String[] columns = new String[] {KEY_ID, KEY_NEWS_URL};
			String table = GALRIDEX_NEWS_TABLE;
			String selection = KEY_NEWS_URL + " =?";
			String[] selectionArgs = new String[] {newsUrl };
			String limit = "1";
			Cursor cursor = sqldb.query(table, columns, selection, selectionArgs,
					null, null, null, limit);
			String newsId = "";
			// -1 means not found, because SQLite AUTOINCREMENT ids start at 1.
			int id = -1;
			if (cursor.getCount() > 0) {
				// get the news id from the database row matching the news url
				cursor.moveToFirst();
				id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
			}
			if (id != -1)
				newsId = "" + id;
			cursor.close();
			getInstance(context).closeDatabase();
			return newsId;
		}
}
