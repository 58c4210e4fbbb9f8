/*
 * Caches JSON strings and book content in GalridexDb, keyed by user, subject or content id. Every
 * call goes through GalridexDbHelper's counted connection. Reads return "" when no row matches.
 * Writes try an update first and insert only when no row changed, which keeps one row per key.
 * getDownloadedBookListByUserId combines three sources: book ids parsed from the subject JSON
 * rows, whether book content rows exist for them, and .spk files in the user's download folder.
 */
package com.galridex.reader.datamanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galridex.reader.utility.SessionUtility;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static read and write helpers over GalridexDb. Each method opens through the shared helper and
 * calls closeDatabase before returning, which keeps the open count balanced.
 */
public class GalridexDbUtility {
  
    /**
     * Matches the content id exactly, so a bare book id does not remove its "_css" or "_toc" rows.
     * Returns true whenever no exception is thrown, even if no row matched.
     */
    public static boolean deleteBookDataRow(String pBookId,Context context) {
  
        boolean status = false;
        SQLiteDatabase database = GalridexDbHelper.getInstance(context).openDatabase();
        try {
            
            database.beginTransaction();
            database.delete(GalridexDbConstants.GALRIDEX_BOOK_CONTENT_TABLE, GalridexDbConstants.KEY_BOOK_CONTENT_ID + " = ?",
                    new String[] { pBookId });
            database.setTransactionSuccessful();
            status = true;
            
        } catch (Exception pEx) {
            pEx.printStackTrace();
        } finally {
        	// endTransaction commits only if setTransactionSuccessful ran, and rolls back
        	// otherwise. It must run before closeDatabase, while the connection is still open.
        	database.endTransaction();
        	GalridexDbHelper.getInstance(context).closeDatabase();
        }
 
        return status;
    }
    
    /**
     * Reads the row whose id is bookid + "_css" (for example, "b42" looks up "b42_css") and
     * returns its content column, or "" when there is no such row.
     */
    public static String loadBookCssFromDb(String bookid,Context pContext){
        SQLiteDatabase database = GalridexDbHelper.getInstance(pContext).openDatabase();
        String data = "";
        String[] selectionArgs = new String[]{bookid + "_css"};
        final String[] PROJECTION = new String[] {GalridexDbConstants.KEY_BOOK_CONTENT_JSON};
        Cursor cursor = database.query(GalridexDbConstants.GALRIDEX_BOOK_CONTENT_TABLE, PROJECTION, GalridexDbConstants.KEY_BOOK_CONTENT_ID+"=?", selectionArgs, null, null, null);
        if(cursor != null && cursor.getCount()>0){
            // If several rows share the id, only the first one is read.
            cursor.moveToFirst();
            data = cursor.getString(cursor.getColumnIndex(GalridexDbConstants.KEY_BOOK_CONTENT_JSON));
        }
        if(cursor != null){
            cursor.close();
        }
        // Balances the openDatabase call at the top of this method.
        GalridexDbHelper.getInstance(pContext).closeDatabase();
        return data;
    }
    
    /**
     * Same lookup as loadBookCssFromDb, but with the "_toc" suffix (for example, "b42_toc").
     */
    public static String loadBookTocFromDb(String bookid,Context pContext){
        SQLiteDatabase database = GalridexDbHelper.getInstance(pContext).openDatabase();
        String data = "";
        String[] selectionArgs = new String[]{bookid + "_toc"};
        final String[] PROJECTION = new String[] {GalridexDbConstants.KEY_BOOK_CONTENT_JSON};
        Cursor cursor = database.query(GalridexDbConstants.GALRIDEX_BOOK_CONTENT_TABLE, PROJECTION, GalridexDbConstants.KEY_BOOK_CONTENT_ID+"=?", selectionArgs, null, null, null);
        if(cursor != null && cursor.getCount()>0){
            cursor.moveToFirst();
            data = cursor.getString(cursor.getColumnIndex(GalridexDbConstants.KEY_BOOK_CONTENT_JSON));
        }
        if(cursor != null){
            cursor.close();
        }
        GalridexDbHelper.getInstance(pContext).closeDatabase();
        return data;
    }
    
    /**
     * The section URL itself is the content id, with no suffix added.
     */
    public static String loadBookSectionFromDb(String sectionUrl,Context pContext){
        SQLiteDatabase database = GalridexDbHelper.getInstance(pContext).openDatabase();
        String data = "";
        String[] selectionArgs = new String[]{sectionUrl};
        final String[] PROJECTION = new String[] {GalridexDbConstants.KEY_BOOK_CONTENT_JSON};
        Cursor cursor = database.query(GalridexDbConstants.GALRIDEX_BOOK_CONTENT_TABLE, PROJECTION, GalridexDbConstants.KEY_BOOK_CONTENT_ID+"=?", selectionArgs, null, null, null);
        if(cursor != null && cursor.getCount()>0){
            cursor.moveToFirst();
            data = cursor.getString(cursor.getColumnIndex(GalridexDbConstants.KEY_BOOK_CONTENT_JSON));
        }
        if(cursor != null){
            cursor.close();
        }
        GalridexDbHelper.getInstance(pContext).closeDatabase();
        return data;
    }
  
  /*
   * My COurses Apis DBUtility
   */
  
  public static String getMyCoursesJsonFromDb(String userId,Context context){
      // Returns the cached courses JSON for userId, or "" when the user has no row.
      SQLiteDatabase database = GalridexDbHelper.getInstance(context).openDatabase();
      final String[] selectionArgs = new String[]{userId};
      String myCourseData = "";
      final String[] PROJECTION = new String[] {GalridexDbConstants.KEY_MY_COURSES_JSON};
      Cursor cursor = database.query(GalridexDbConstants.GALRIDEX_MY_COURSES_TABLE, PROJECTION, GalridexDbConstants.KEY_USER_ID+"=?", selectionArgs, null, null, null);
      if(cursor != null && cursor.getCount()>0){
          cursor.moveToFirst();
          myCourseData = cursor.getString(cursor.getColumnIndex(GalridexDbConstants.KEY_MY_COURSES_JSON));
      }
      if(cursor != null){
          cursor.close();
      }
      GalridexDbHelper.getInstance(context).closeDatabase();
      return myCourseData;
  }
  
  /**
   * Upsert keyed by user_id. The result is the number of rows updated, or the new row id when an
   * insert happened. It is -1 if the insert failed or an exception occurred. For example, an
   * existing user gives 1 and a new user gives their new row id, so a return of 1 alone does not
   * tell which path ran.
   */
  public static long insertUpdateMyCoursesTable(String userId,Context context,String jsonData){
      long rowinserted = -1;
      SQLiteDatabase database = GalridexDbHelper.getInstance(context).openDatabase();
      String[] selectionArgs = new String[]{userId};
      ContentValues values = new ContentValues();
      values.put(GalridexDbConstants.KEY_MY_COURSES_JSON, jsonData);
      try{
          database.beginTransaction();
          rowinserted = database.update(GalridexDbConstants.GALRIDEX_MY_COURSES_TABLE, values, GalridexDbConstants.KEY_USER_ID+"=?", selectionArgs);
          // user_id is added only for the insert, because the update already selects on it.
          if(rowinserted == 0){
              values.put(GalridexDbConstants.KEY_USER_ID, userId);
              rowinserted=database.insert(GalridexDbConstants.GALRIDEX_MY_COURSES_TABLE, null, values);
          }
          database.setTransactionSuccessful();
      }catch(Exception e){
          e.printStackTrace();
      }finally{
          database.endTransaction();
          GalridexDbHelper.getInstance(context).closeDatabase();
      }
      return rowinserted;
  }
  
  
  /*
   * Library APIs DBUtility 
   */
  
  public static String getLibraryBooksDataFromDb(String userId,Context context) {
      // Returns the cached library books JSON for userId, or "" when there is no row.
      SQLiteDatabase database = GalridexDbHelper.getInstance(context).openDatabase();
      final String[] selectionArgs = new String[]{userId};
      String libraryBooksData = "";
      final String[] PROJECTION = new String[] {GalridexDbConstants.KEY_LIBRARY_BOOK_JSON};
      Cursor cursor = database.query(GalridexDbConstants.GALRIDEX_LIBRARY_BOOKS_TABLE, PROJECTION, GalridexDbConstants.KEY_USER_ID+"=?", selectionArgs, null, null, null);
      if(cursor != null && cursor.getCount()>0){
          cursor.moveToFirst();
          libraryBooksData = cursor.getString(cursor.getColumnIndex(GalridexDbConstants.KEY_LIBRARY_BOOK_JSON));
      }
      if(cursor != null){
          cursor.close();
      }
      GalridexDbHelper.getInstance(context).closeDatabase();
      return libraryBooksData;
  }
  
  /**
   * Same update-then-insert flow and return values as insertUpdateMyCoursesTable, applied to the
   * library books table.
   */
  public static long insertUpdateLibraryBooksTable(String userId,Context context,String jsonData){
      long rowinserted = -1;
      SQLiteDatabase database = GalridexDbHelper.getInstance(context).openDatabase();
      String[] selectionArgs = new String[]{userId};
      ContentValues values = new ContentValues();
      values.put(GalridexDbConstants.KEY_LIBRARY_BOOK_JSON, jsonData);
      try{
          database.beginTransaction();
          rowinserted = database.update(GalridexDbConstants.GALRIDEX_LIBRARY_BOOKS_TABLE, values, GalridexDbConstants.KEY_USER_ID+"=?", selectionArgs);
          if(rowinserted == 0){
              values.put(GalridexDbConstants.KEY_USER_ID, userId);
              rowinserted=database.insert(GalridexDbConstants.GALRIDEX_LIBRARY_BOOKS_TABLE, null, values);
          }
          database.setTransactionSuccessful();
      }catch(Exception e){
          e.printStackTrace();
      }finally{
          database.endTransaction();
          GalridexDbHelper.getInstance(context).closeDatabase();
      }
      return rowinserted;
  }
  
  /*
   * End of Library APIs
   */
  
  
  /*
   * Library>Subjectwise books APIs DBUtility
   */
  
  public static String getSubjectWiseBooksDataFromDb(String userId,Context context,String subjectName){
      // Both the user and the subject must match, so each user keeps one cached JSON per subject
      // name.
      SQLiteDatabase database = GalridexDbHelper.getInstance(context).openDatabase();
      final String[] selectionArgs = new String[]{userId,subjectName};
      String subjectwiseBooksData = "";
      final String[] PROJECTION = new String[] {GalridexDbConstants.KEY_SUBJECT_BOOKS_JSON};
      Cursor cursor = database.query(GalridexDbConstants.GALRIDEX_SUBJECTWISE_BOOKS_TABLE, PROJECTION, GalridexDbConstants.KEY_USER_ID+"=?"+" AND "+GalridexDbConstants.KEY_SUBJECT_NAME+"=?", selectionArgs, null, null, null);
      if(cursor != null && cursor.getCount()>0){
          cursor.moveToFirst();
          subjectwiseBooksData = cursor.getString(cursor.getColumnIndex(GalridexDbConstants.KEY_SUBJECT_BOOKS_JSON));
      }
      if(cursor != null){
          cursor.close();
      }
      GalridexDbHelper.getInstance(context).closeDatabase();
      return subjectwiseBooksData;
  }
  
  /**
   * A book counts as downloaded if its id appears in any of this user's subject JSON and it has a
   * "_css" content row, or if a matching .spk file exists on disk. Ids are not de-duplicated, so a
   * book found in several subjects, or both in the database and on disk, appears more than once.
   */
  public static ArrayList<String> getDownloadedBookListByUserId(String userId,Context context){
      ArrayList<String> mDownloadedBooksOfUserOnDevice;
      SQLiteDatabase database = GalridexDbHelper.getInstance(context).openDatabase();
      final String[] selectionArgs = new String[]{userId};
      final String[] PROJECTION = new String[] {GalridexDbConstants.KEY_SUBJECT_BOOKS_JSON};
      // Reads every subject row for this user, whatever the subject.
      Cursor cursor = database.query(GalridexDbConstants.GALRIDEX_SUBJECTWISE_BOOKS_TABLE, PROJECTION, GalridexDbConstants.KEY_USER_ID+"=?", selectionArgs, null, null, null);
      ArrayList<String> mTotalBooksOfUserOnDevice =new ArrayList<String>();
      mDownloadedBooksOfUserOnDevice=new ArrayList<String>();
      if(cursor != null && cursor.getCount()>0){
          // The cursor starts before the first row, so moveToNext visits each row, starting with
          // the first.
          while(cursor.moveToNext()){
              String subjectWiseBookData = cursor.getString(cursor.getColumnIndex(GalridexDbConstants.KEY_SUBJECT_BOOKS_JSON));
              // Empty JSON strings are skipped without being parsed.
              if(subjectWiseBookData.length()>0){
                  mTotalBooksOfUserOnDevice.addAll(getBookIdFromSubjectWiseBooksJson(subjectWiseBookData));
              }
          }
      }
      if(cursor != null){
          cursor.close();
      }
      if(mTotalBooksOfUserOnDevice.size()>0){
          final String[] PROJECTION1 = new String[] {GalridexDbConstants.KEY_BOOK_CONTENT_ID};
          for(int i=0;i<mTotalBooksOfUserOnDevice.size();i++){
              // A book counts as downloaded when its stylesheet row exists
              String[] selectionArgsarray = new String[]{mTotalBooksOfUserOnDevice.get(i)+"_css"};
              // Only whether a row exists matters; the projected id is never read.
              Cursor cusrsor1 = database.query(GalridexDbConstants.GALRIDEX_BOOK_CONTENT_TABLE, PROJECTION1, GalridexDbConstants.KEY_BOOK_CONTENT_ID+"=?", selectionArgsarray, null, null, null);
              if(cusrsor1 != null && cusrsor1.getCount()>0){
                  mDownloadedBooksOfUserOnDevice.add(mTotalBooksOfUserOnDevice.get(i));
              }
              if(cusrsor1 != null){
                  cusrsor1.close();
              }
          }
      }
      // The connection is released here because the disk scan that follows doesn't use it.
      GalridexDbHelper.getInstance(context).closeDatabase();
      SessionUtility mSessionUtility = SessionUtility.getInstance(context);
      String totalPath = mSessionUtility.getDownloadedBooksBasePath();
      // An empty base path skips the disk scan.
      if(totalPath.length()>0){
          totalPath = totalPath+"/"+userId;
          // listFiles returns null when the directory is missing or can't be read, and the check
          // below handles that.
          File[] files = new File(totalPath).listFiles();
          if(files != null && files.length>0){
              for(File file : files){
                  String fileName = file.getName();
                  if(fileName.endsWith(".spk")){
                      // Drops the four-character ".spk" extension, so "b42.spk" adds "b42".
                      fileName = fileName.substring(0, fileName.length()-4);
                      mDownloadedBooksOfUserOnDevice.add(fileName);
                  }
              }
          }
      }
      return mDownloadedBooksOfUserOnDevice;
  }
  
  /**
   * Expects {"data":[{"galridex:resource":{"id":...}}, ...]}. A parse error stops the loop and
   * returns the ids collected so far, so a bad entry drops itself and every entry after it.
   */
  private static ArrayList<String> getBookIdFromSubjectWiseBooksJson(String data){
      ArrayList<String> mBookId = new ArrayList<String>();
      try {
          JSONArray mJsonArray = new JSONObject(data).getJSONArray("data");
          for(int i=0;i<mJsonArray.length();i++){
              mBookId.add(mJsonArray.getJSONObject(i).getJSONObject("galridex:resource").getString("id"));
          }
      } catch (JSONException e) {
          e.printStackTrace();
      }
      return mBookId;
  }
  
  /*
   * End of Library > Subjectwise Books APIs
   */
}
