/*
 * Keeps the reader app's per-device state in one private SharedPreferences file: login details,
 * user and organisation JSON, reader settings, last-read positions, reading-time analytics,
 * per-course progress reports, recent books, and lists of downloaded books and courses. Most
 * values are stored as JSON text, and each update parses the stored text, changes it and writes it
 * back through one shared editor with a synchronous commit. Course methods all go through
 * getCourseJsonObjByCourseId and saveCourseReportJsonArray. Analytics sessions pair a start call
 * with a stop call for the same book id. On re-login the sync methods reconcile downloads found on
 * this device with the server's per-device download lists, deleting local copies or asking the
 * server to drop entries, and logout clears the user's keys and returns to the login screen.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance per process, obtained through getInstance. Every accessor reads the
 * preferences directly, so a value written by one caller is seen by the next without reloading.
 */
public class SessionUtility {
	// Shared Preferences
	SharedPreferences pref;

	// Editor for Shared preferences
	SharedPreferences.Editor editor;

	// Context
	private Context _context;

	// Sharedpref file name
	private static final String PREF_NAME = "DhyeyaIasPreference";

	/**
	 * Created lazily by getInstance and then reused for every later call, whatever context is
	 * passed.
	 */
	private static SessionUtility sSharedPrefs;
	
	// All Shared Preferences Keys
	private static final String IS_LOGIN = "Is_logged_in";

	public static final String KEY_PASSWORD = "password";

	public static final String KEY_DEVICE_ID = "user_device_id";
	
	public static final String KEY_RECENT_BOOKS = "recent_books";

	public static final String KEY_DOWNLOADED_BOOKS_ID_COUNT = "downloaded_books_id_count";
	
	public static final String KEY_DOWNLOADED_BOOKS_ID_LIST = "downloaded_books_id_list";
	
	public static final String KEY_DOWNLOADED_COURSES_ID_COUNT = "downloaded_courses_id_count";
	
	public static final String KEY_DOWNLOADED_COURSES_ID_LIST = "downloaded_courses_id_list";
	
	public static final String KEY_DOWNLOADED_BOOKS_BASE_PATH = "downloaded_books_base_path";

	public static final String KEY_PENDING_DOWNLOAD_ID = "pending_download_id";
	
	public static final String KEY_PENDING_COURSE_DOWNLOAD_ID = "pending_course_download_id";
	
	public static final String KEY_AUTH_TOCKEN = "session_auth_tocken";

	public static final String KEY_EMAIL = "email";

	public static final String KEY_PHONE = "phone";

	public static final String KEY_USER_ID = "user_id";

	public static final String KEY_ORGANISATION_ID = "organisation_id";

	public static final String KEY_ORG_TYPE = "organisation_type";

	public static final String KEY_ORG_NAME = "organisation_name";

	public static final String KEY_INSTITUTE_LOGIN_PUB_ID = "institute_login_pub_id";
	
	public static final String KEY_READ_ANALYTICS_JSON_ARRAY = "read_analytics_json_array";
	
	public static final String KEY_LAST_READ_LOCATION_ONLINE = "last_read_location_online";
	
	public static final String KEY_LAST_READ_LOCATION_OFFLINE = "last_read_location_offline";
	
	 private static final String IS_NEWS_UPDATE = "is_news_update"; 
	 private static final String IS_OFFERS_ON = "is_offers_on";
	 private static final String IS_FIRST_LOGIN = "Is_first_logged_in";
	 private static final String IS_USER_GUIDE_SHOWN_ON_STORE = "is_user_guide_shown_on_store";
	 private static final String IS_USER_GUIDE_SHOWN_ON_READER = "is_user_guide_shown_on_reader";
	 private static final String IS_USER_GUIDE_SHOWN_ON_COURSE = "is_user_guide_shown_on_course";
	 private static final String IS_PUBLISHER_STORE = "is_publisher_store";
	 private static final String APP_VERSION = "app_version";
	 
	public static final String KEY_ORG_JSON = "organisation_json";

	public static final String KEY_USER_JSON = "user_json";

	public static final String KEY_READER_SETTINGS = "reader_settings";

	public static final String KEY_PUSH_NOTIFICATION_ID = "push_notification_id";
	
	public static final String KEY_COURSE_REPORT_JSON_ARRAY = "course_report_json_array";
	
	// Constructor
	@SuppressWarnings("deprecation")
	private SessionUtility(Context context) {
		// getInstance always passes the application context, so the held context lives as long as
		// the process rather than one screen. logoutUser starts its activity from it.
		this._context = context;
		// PRIVATE_MODE is an instance field declared further down, but field initialisers run
		// before this constructor body. It is therefore already 0 here, the value of
		// Context.MODE_PRIVATE.
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		// One editor serves every write in the class. Any put staged on it, by whichever method,
		// is written by the next commit from any method, and commit blocks until the file is
		// written.
		editor = pref.edit();
	}

	@SuppressWarnings("deprecation")
	public static SessionUtility getInstance(Context context) {
		// Only the first call creates the instance; contexts passed on later calls are ignored.
		if (sSharedPrefs == null) {
			sSharedPrefs = new SessionUtility(context.getApplicationContext());
		}
		return sSharedPrefs;
	}

	// Shared preferences mode
	int PRIVATE_MODE = 0;
	
	public String getRecentBooks() throws JSONException {
		// Recent books are a JSON array of objects with user_id, book_id, book_json and
		// time_stamp, as written by saveRecentBooks.
		String books =  pref.getString(KEY_RECENT_BOOKS, "");
		if(books.length() > 0){
			JSONArray bookArray = new JSONArray(books);
			String userID = ApplicationLevel.getInstance().getUserId_2();
			// Only the first entry's user_id is checked, because saveRecentBooks stamps every
			// entry with the current user id. Example: if the stored entries belong to user 7 and
			// user 9 is signed in, the list is wiped and an empty string is returned. With no
			// signed-in user, the stored text is returned as is.
			if(userID != null && userID.length() > 0){
				// Recent books of another user (or an empty list) are cleared
				if(bookArray.length() <= 0 || !bookArray.getJSONObject(0).getString("user_id").equals(userID)){
					editor.putString(KEY_RECENT_BOOKS, "");
					editor.commit();
					return "";
				}
			}
		}			
		return books;
	}

	
	public void savePrePostCourseScore(String courseId , String scoreType , int score , int percentage){
		try {
			// The report is parsed fresh from preferences, so the changes below persist only
			// through the saveCourseReportJsonArray call at the end. A null report, meaning
			// nothing is stored for this course, ends the call without writing.
			JSONObject reportJsonObj = getCourseJsonObjByCourseId(courseId);
			if(reportJsonObj == null) return;
			// Keys are built from the score type, so a scoreType of pre gives preCourseScore and
			// preCoursePercent, replacing any earlier values.
			reportJsonObj.put(scoreType+"CourseScore", score);
			reportJsonObj.put(scoreType+"CoursePercent", percentage);
			// Reports are stored wrapped as {course_id, report}, the shape that
			// getCourseJsonObjByCourseId searches for.
			JSONObject dataObj = new JSONObject();
			dataObj.put("course_id", courseId);
			dataObj.put("report", reportJsonObj);
			
			saveCourseReportJsonArray(courseId, dataObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void updateCourseProgress(String courseId , String itemId , long time) {
		try {
			JSONObject reportJsonObj = getCourseJsonObjByCourseId(courseId);
			if(reportJsonObj == null) return;
			// courseItems is required. A report without it throws, and the catch below drops the
			// whole update.
			JSONArray itemsArray = reportJsonObj.getJSONArray("courseItems");
			for (byte i = 0; i<itemsArray.length(); i++){
				// Only the first item with a matching id is updated. Example: an item holding
				// totalTime 30, given a time of 15, ends with 45.
				if(itemsArray.getJSONObject(i).getString("id").equals(itemId)){
					long updatedTime = itemsArray.getJSONObject(i).getLong("totalTime");
					updatedTime = updatedTime + time;
					itemsArray.getJSONObject(i).put("totalTime", updatedTime);
					break;
				}
			}
			
			reportJsonObj.put("courseItems", itemsArray);
			// The course total is raised by the same amount even when no item id matched.
			long updatedCourseTime = reportJsonObj.getLong("totalTime");
			updatedCourseTime = updatedCourseTime +time;
			reportJsonObj.put("totalTime", updatedCourseTime);
			
			JSONObject dataObj = new JSONObject();
			dataObj.put("course_id", courseId);
			dataObj.put("report", reportJsonObj);
			
			saveCourseReportJsonArray(courseId, dataObj);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void saveCourseActivityData(String courseId, String itemId, String activityData){
		try {
			JSONObject reportJsonObj = getCourseJsonObjByCourseId(courseId);
			if(reportJsonObj == null) return;
			JSONArray itemsArray = reportJsonObj.getJSONArray("courseItems");
			for (byte i = 0; i<itemsArray.length(); i++){
				if(itemsArray.getJSONObject(i).getString("id").equals(itemId)){
					// activityData must be JSON object text. Text that fails to parse throws, and
					// nothing is saved.
					itemsArray.getJSONObject(i).put("activityData", new JSONObject(activityData));
					break;
				}
			}
			reportJsonObj.put("courseItems", itemsArray);
			JSONObject dataObj = new JSONObject();
			dataObj.put("course_id", courseId);
			dataObj.put("report", reportJsonObj);
			saveCourseReportJsonArray(courseId, dataObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	public void updateCourseVideoSeekTime(String courseId , String itemId , long seekTime){
		try {
			JSONObject reportJsonObj = getCourseJsonObjByCourseId(courseId);
			if(reportJsonObj == null) return;
			JSONArray itemsArray = reportJsonObj.getJSONArray("courseItems");
			for (byte i = 0; i<itemsArray.length(); i++){
				if(itemsArray.getJSONObject(i).getString("id").equals(itemId)){
					// The seek time replaces the stored value rather than adding to it, unlike
					// totalTime in updateCourseProgress.
					itemsArray.getJSONObject(i).put("seekTime", seekTime);
					break;
				}
			}
			reportJsonObj.put("courseItems", itemsArray);
			JSONObject dataObj = new JSONObject();
			dataObj.put("course_id", courseId);
			dataObj.put("report", reportJsonObj);
			saveCourseReportJsonArray(courseId, dataObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void enableCourseItem(String courseId , String itemId) {		
		try {
			JSONObject reportJsonObj = getCourseJsonObjByCourseId(courseId);
			if(reportJsonObj == null) return;
			JSONArray itemsArray = reportJsonObj.getJSONArray("courseItems");
			byte compleCount = 0;
			// In one pass, this marks the matched item completed, enables the item after it, and
			// counts completed items over the whole list. Each item must carry a completed flag,
			// or getBoolean throws.
			for (byte i = 0; i<itemsArray.length(); i++){
				if(itemsArray.getJSONObject(i).getString("id").equals(itemId)){
					itemsArray.getJSONObject(i).put("completed", true);
					if(i+1 < itemsArray.length()) {
						itemsArray.getJSONObject(i+1).put("enabled", true);
					}
				}
				if(itemsArray.getJSONObject(i).getBoolean("completed"))
					compleCount++;				
			}
			reportJsonObj.put("courseItems", itemsArray);
			// Integer division rounds down: 3 completed items out of 7 gives 300/7 = 42.
			int progress = (compleCount*100)/itemsArray.length();
			reportJsonObj.put("progress", progress);
			JSONObject dataObj = new JSONObject();
			dataObj.put("course_id", courseId);
			dataObj.put("report", reportJsonObj);
			saveCourseReportJsonArray(courseId, dataObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getReadAnalyticsJson() {
		// Returns the raw array text of sessions written by startReadAnalyticsSession and closed
		// by stopReadAnalyticsSession; an empty string means there are none.
		return pref.getString(KEY_READ_ANALYTICS_JSON_ARRAY,"");
	}
	
	public void clearReadAnalyticsData() {
		editor.putString(KEY_READ_ANALYTICS_JSON_ARRAY,"");
		editor.commit();
	}
	
	public void stopReadAnalyticsSession(String bookIdExist, String bookTitle) {
		GalridexLogger.info("stopReadAnalyticsSession", "stopReadAnalyticsSession");
		try {
			String oldJsonArray = pref.getString(KEY_READ_ANALYTICS_JSON_ARRAY,"");
			if(oldJsonArray.length()>0){
				JSONArray data = new JSONArray(oldJsonArray);
				for(int i = 0; i < data.length(); i++) {
					JSONObject obj = data.getJSONObject(i);
					// An open session is one whose time is still the string 0. Only the first open
					// session for this book is closed.
					if(obj.getString("existId").equals(bookIdExist) && obj.getString("time").equals("0")) {
						// date was stored as a number; getString returns it as text, so it is
						// parsed back to milliseconds.
						long date1 = Long.parseLong(obj.getString("date"));
						long date2 = System.currentTimeMillis();
						// Duration is in whole seconds. Example: a start at 1000000 ms and a stop
						// at 1065500 ms gives 65, while a stop less than a second after the start
						// gives 0.
						long time = (date2-date1)/1000;
						// A zero duration returns without saving, leaving the session open for a
						// later stop call.
						if(time <= 0) {
							return;
						}
						obj.put("time", ""+time);
						obj.put("bookTitle", bookTitle);
						data.put(i, obj);
						break;
					}
				}
				
				// The array is written back even when no open session matched, in which case its
				// content is unchanged.
				editor.putString(KEY_READ_ANALYTICS_JSON_ARRAY, data.toString());
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void startReadAnalyticsSession(String bookIdExist, String bookTitle) {
		GalridexLogger.info("startReadAnalyticsSession", bookTitle +"<< startReadAnalyticsSession >>"+ bookIdExist);
		try {
			// New sessions start with time set to the string 0, the marker
			// stopReadAnalyticsSession looks for. Each start appends a new entry, even if one for
			// the same book is still open.
			JSONObject itemAnalyticsObj = new JSONObject();
			itemAnalyticsObj.put("date", System.currentTimeMillis());
			itemAnalyticsObj.put("existId", bookIdExist);
			itemAnalyticsObj.put("bookTitle", bookTitle);
			itemAnalyticsObj.put("time", "0");
			JSONArray data;
			String oldJsonArray = pref.getString(KEY_READ_ANALYTICS_JSON_ARRAY,"");
			if(oldJsonArray.length()>0){
				data = new JSONArray(oldJsonArray);
				data.put(itemAnalyticsObj);				
			}else {
				data = new JSONArray();				
				data.put(itemAnalyticsObj);				
			}
			editor.putString(KEY_READ_ANALYTICS_JSON_ARRAY, data.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Replaces the first entry whose course_id equals courseId with newObj, or appends newObj when
	 * none matches or nothing is stored. newObj is expected in the {course_id, report} shape.
	 */
	public void saveCourseReportJsonArray(String courseId,JSONObject newObj) {	
		try {	
			String oldJsonArray = pref.getString(KEY_COURSE_REPORT_JSON_ARRAY,"");
			JSONArray data;
			boolean flag = false;
			if(oldJsonArray.length()>0){
				data = new JSONArray(oldJsonArray);
				
				for(int i = 0; i < data.length(); i++) {
					JSONObject obj = data.getJSONObject(i);
					if(obj.getString("course_id").equals(courseId)) {
						data.put(i, newObj);
						flag = true;
						break;
					}
				}
				if(!flag){
					data.put(newObj);
				}
			}else {
				data = new JSONArray();				
				data.put(newObj);				
			}		
			editor.putString(KEY_COURSE_REPORT_JSON_ARRAY, data.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the report of the first stored entry whose course_id matches, or null. When nothing
	 * is stored, the empty string fails to parse as an array and the caught JSONException leads to
	 * null as well.
	 */
	public JSONObject getCourseJsonObjByCourseId(String courseId) {
		JSONArray data;
		try {
			String oldJsonArray = pref.getString(KEY_COURSE_REPORT_JSON_ARRAY,"");
			data = new JSONArray(oldJsonArray);
			
			if(data != null && data.length() > 0) {
				for(int i = 0; i < data.length(); i++) {
					JSONObject obj = data.getJSONObject(i);
					if(obj.getString("course_id").equals(courseId)) {
						return obj.getJSONObject("report");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Keeps a single entry for bookIdExist, tagged with the current user. Any older entry for the
	 * same book is dropped, the new one is appended, and the array is passed to
	 * Utility.sortJsonArrayOnCreatedDate. getRecentBooks runs first, so a list left by another
	 * user is cleared before this one is built.
	 */
	public void saveRecentBooks(JSONObject downloadedBook , String bookIdExist , long timeStamp) throws JSONException {
		String oldRecentJson = getRecentBooks();
		JSONObject jsonObj = new JSONObject();
		JSONArray bookArray;
		JSONArray finalArray = new JSONArray();
		boolean isExist = false;
		if(oldRecentJson.length() > 0) {
			bookArray = new JSONArray(oldRecentJson);

			for(int i = 0; i < bookArray.length(); i++){
				JSONObject book = bookArray.getJSONObject(i);
				String bookId = book.getString("book_id");				
				if(!bookId.equals(bookIdExist)){
					finalArray.put(book);
				}else {
					isExist = true;
				}
			}			
			jsonObj.put("user_id", ApplicationLevel.getInstance().getUserId_2());
			jsonObj.put("book_id", bookIdExist);
			jsonObj.put("book_json", downloadedBook);
			jsonObj.put("time_stamp", timeStamp);
			// finalArray holds every entry except the old one for this book. When the book was
			// absent, bookArray already has the same content and is used as is.
			if(isExist) {
				bookArray = finalArray;
			}	
			bookArray.put(jsonObj);
			bookArray = Utility.sortJsonArrayOnCreatedDate(bookArray);
		}
		else {
			bookArray = new JSONArray();
			jsonObj.put("user_id", ApplicationLevel.getInstance().getUserId_2());
			jsonObj.put("book_id", bookIdExist);
			jsonObj.put("book_json", downloadedBook);
			jsonObj.put("time_stamp", timeStamp);
			bookArray.put(jsonObj);								
		}		
		editor.putString(KEY_RECENT_BOOKS, bookArray.toString());
		editor.commit();
	}


	public void createAppSession() {
		// Sets the flag read by isFirstTime; no method in this class clears it.
		editor.putBoolean(IS_FIRST_LOGIN, true);
		editor.commit();
	}
	
	public void updateUserGuideFlagForStore(boolean isUserGuideShown) {
		editor.putBoolean(IS_USER_GUIDE_SHOWN_ON_STORE, isUserGuideShown);
		editor.commit();
	}
	
	public void updateUserGuideFlagForReader(boolean isUserGuideShown) {
		editor.putBoolean(IS_USER_GUIDE_SHOWN_ON_READER, isUserGuideShown);
		editor.commit();
	}
	
	public void updateUserGuideFlagForCoursePlayer(boolean isUserGuideShown) {
		editor.putBoolean(IS_USER_GUIDE_SHOWN_ON_COURSE, isUserGuideShown);
		editor.commit();
	}
	
	public void saveUserInPrefs(String user) {
		editor.putString(KEY_USER_JSON, user);
		editor.commit();
	}
	
	public void savePushNotificationId(String id) {
		editor.putString(KEY_PUSH_NOTIFICATION_ID, id);
		editor.commit();
	}
	
	public String getPushNotificationId(){
		return pref.getString(KEY_PUSH_NOTIFICATION_ID, "");
	}
	
	/**
	 * Keeps a JSON object that maps user id to device id. The first id saved for a user is kept,
	 * and later calls for that user return without writing. Nothing is stored when no user is
	 * signed in.
	 */
	public void saveDeviceIdInPrefs(String deviceId) throws JSONException {
		String userId = ApplicationLevel.getInstance().getUserId_2();
		if(userId != null && !userId.equals("")) {
			String jsonObj = pref.getString(KEY_DEVICE_ID, "");
			JSONObject json;
			if(jsonObj != null && jsonObj.length() > 0){
				json = new JSONObject(jsonObj);	
				if(json.has(userId)) {
					return;
				}
				json.put(userId, deviceId);
			}else {
				json = new JSONObject();
				json.put(userId, deviceId);
			}
			editor.putString(KEY_DEVICE_ID, json.toString());
			editor.commit();	
		}		
	}
	
	public String getDeviceIdFromPrefs() throws JSONException {
		// Returns the id saved for the signed-in user, or an empty string when none is stored.
		String userId = ApplicationLevel.getInstance().getUserId_2();
		String jsonObj = pref.getString(KEY_DEVICE_ID, "");
		if(jsonObj != null && jsonObj.length() > 0){
			JSONObject json = new JSONObject(jsonObj);	
			if(json.has(userId)){
				return json.getString(userId);
			}
		}
		return "";
	}
	
	
	/**
	 * Replaces the whole online map in one write; getLastReadLocationOnLine then looks up a book
	 * id key in it.
	 */
	public void saveLastReadLoacationOnLineJson(String json) {		
		editor.putString(KEY_LAST_READ_LOCATION_ONLINE, json);
		editor.commit();
	}
	
	/**
	 * Offline locations form a JSON object from book id to section id. Saving the same book again
	 * overwrites its section.
	 */
	public void saveLastReadLoacationOffLineJson(String bookId, String sectionId) throws JSONException {
		String jsons = pref.getString(KEY_LAST_READ_LOCATION_OFFLINE, "");
		JSONObject json;
		if(jsons.length() > 0){
			json = new JSONObject(jsons);
		}else {
			json = new JSONObject();
		}
		json.put(bookId, sectionId);
		editor.putString(KEY_LAST_READ_LOCATION_OFFLINE, json.toString());
		editor.commit();
	}
	
	public String getLastReadLocationOnLine(String bookId) throws JSONException {
		String jsons = pref.getString(KEY_LAST_READ_LOCATION_ONLINE, "");
		if(jsons.length() > 0){
			JSONObject json = new JSONObject(jsons);
			// optString returns an empty string for a book without an entry.
			return json.optString(bookId, "");
		}
		return "";
	}
	
	public String getLastReadLocationOffLine(String bookId) throws JSONException {
		String jsons = pref.getString(KEY_LAST_READ_LOCATION_OFFLINE, "");
		if(jsons.length() > 0){
			JSONObject json = new JSONObject(jsons);
			return json.optString(bookId, "");
		}	
		return "";
	}
	
	public void saveReaderSettings(String settingsJson) {		
		editor.putString(KEY_READER_SETTINGS, settingsJson);
		editor.commit();
	}
	
	public String getReaderSettings(){
		return pref.getString(KEY_READER_SETTINGS, "");				
	}

	public String getPendingCourseDownloadId() {
		return pref.getString(KEY_PENDING_COURSE_DOWNLOAD_ID, "");
	}
	
	public void savePendingCourseDownloadId(String id) {
		editor.putString(KEY_PENDING_COURSE_DOWNLOAD_ID, id);
		editor.commit();
	}
	public void savePendingDownloadId(String id) {
		editor.putString(KEY_PENDING_DOWNLOAD_ID, id);
		editor.commit();
	}
	
	public String getPendingDownloadId() {
		return pref.getString(KEY_PENDING_DOWNLOAD_ID, "");
	}
	
	public void saveBookDownloadCountJson(String json) {		
		editor.putString(KEY_DOWNLOADED_BOOKS_ID_COUNT, json);
		editor.commit();
	}

	public int getBookDownloadCountByBookId(String bookId) {		
		// The count JSON is an array of objects, each with a bookId and a deviceId array. The
		// count is the size of that array for the first entry matching the book, or 0 when none
		// matches or the text fails to parse.
		String jsonArray = pref.getString(KEY_DOWNLOADED_BOOKS_ID_COUNT, "");
		if(jsonArray.length() > 0) {
			try {
				JSONArray mJsonArray = new JSONArray(jsonArray);
				for(byte i = 0; i < mJsonArray.length(); i++) {
					JSONObject jsonObj = mJsonArray.getJSONObject(i);
					if(jsonObj.getString("bookId").equals(bookId)) {
						return (byte) jsonObj.getJSONArray("deviceId").length();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return 0;
	}
	
	/**
	 * Returns true only if some entry for this book lists deviceId among its devices. Scanning
	 * continues past an entry for the same book that lacks the device.
	 */
	public boolean isBookDownloadableByDeviceId(String bookId , String deviceId){
		String jsonArray = pref.getString(KEY_DOWNLOADED_BOOKS_ID_COUNT, "");
		if(jsonArray.length() > 0) {
			try {
				JSONArray mJsonArray = new JSONArray(jsonArray);
				for(int i = 0; i < mJsonArray.length(); i++) {
					JSONObject jsonObj = mJsonArray.getJSONObject(i);
					if(jsonObj.getString("bookId").equals(bookId)) {
						JSONArray array = jsonObj.getJSONArray("deviceId");
						boolean flag =false;
						for (int j = 0; j < array.length(); j++) {
							if(array.getString(j).equals(deviceId)){
								flag =  true;
								break;
							}
						}
						if(flag)
							return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return false;
	}
	
	
	/**
	 * The whole stored value is replaced. deleteItemInBackground also writes here, using the
	 * server's latest downloadedCourses array.
	 */
	public void saveCourseDownloadCountJson(String json) {		
		editor.putString(KEY_DOWNLOADED_COURSES_ID_COUNT, json);
		editor.commit();
	}

	public int getCourseDownloadCountByCourseId(String courseId) {		
		String jsonArray = pref.getString(KEY_DOWNLOADED_COURSES_ID_COUNT, "");
		if(jsonArray.length() > 0) {
			try {
				JSONArray mJsonArray = new JSONArray(jsonArray);
				for(byte i = 0; i < mJsonArray.length(); i++) {
					JSONObject jsonObj = mJsonArray.getJSONObject(i);
					if(jsonObj.getString("courseId").equals(courseId)) {
						return (byte) jsonObj.getJSONArray("deviceId").length();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * Follows the same rule as isBookDownloadableByDeviceId, but against courseId entries; the
	 * bookId parameter holds the course id.
	 */
	public boolean isCourseDownloadableByDeviceId(String bookId , String deviceId) {
		String jsonArray = pref.getString(KEY_DOWNLOADED_COURSES_ID_COUNT, "");
		if(jsonArray.length() > 0) {
			try {
				JSONArray mJsonArray = new JSONArray(jsonArray);
				for(int i = 0; i < mJsonArray.length(); i++) {
					JSONObject jsonObj = mJsonArray.getJSONObject(i);
					if(jsonObj.getString("courseId").equals(bookId)) {
						JSONArray array = jsonObj.getJSONArray("deviceId");
						boolean flag =false;
						for (int j = 0; j < array.length(); j++) {
							if(array.getString(j).equals(deviceId)){
								flag =  true;
								break;
							}
						}
						if(flag)
							return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
		return false;
	}
	
	/**
	 * The stored list is comma-separated ids. The id is appended only when the stored text does
	 * not already contain it.
	 */
	public void updateCourseDownLoadList(String courseId) {		
		String booksList = pref.getString(KEY_DOWNLOADED_COURSES_ID_LIST, "");
		if(!booksList.contains(courseId)) {			
			if(booksList.length() > 0){
				booksList = booksList + ","+ courseId;
			}else {
				booksList = courseId;
			}
			editor.putString(KEY_DOWNLOADED_COURSES_ID_LIST, booksList);
			editor.commit();
		}
	}
	
	public String getDownloadedCoursesIdList(){
		return pref.getString(KEY_DOWNLOADED_COURSES_ID_LIST ,"");		
	}
	
	public void removeCourseFromDownloadedCourseList(String courseId){
		String booksList = pref.getString(KEY_DOWNLOADED_COURSES_ID_LIST, "");
		if(booksList.length() > 0){
			// Splitting trims spaces around each comma, so "a, b,c" gives a, b and c.
			// Arrays.asList is fixed-size, so it is copied into a LinkedList before remove, which
			// drops only the first equal element.
			List<String> downloadedBooksIdList = new LinkedList<String>(Arrays.asList(booksList.split("\\s*,\\s*")));
		    try {
		    	downloadedBooksIdList.remove(courseId);
			} catch (Exception e) {
				e.printStackTrace();
			}

		    // The remaining ids are joined again with bare commas. Removing b from a,b,c leaves
		    // a,c, and removing the only id stores an empty string.
		    booksList = "";
		    if(downloadedBooksIdList.size() > 0) {
		    	for(int i = 0; i < downloadedBooksIdList.size(); i++){
		    		if(booksList.length() > 0){
		    			booksList = booksList + ","+ downloadedBooksIdList.get(i);
		    		}else {
		    			booksList = downloadedBooksIdList.get(i);
		    		}
		    	}
		    }
		    editor.putString(KEY_DOWNLOADED_COURSES_ID_LIST , booksList);
			editor.commit();
		}	    
	}
	
	/**
	 * Rebuilds the downloaded-course list from what is on disk and what the stored server counts
	 * say about this device. Entries on disk for userId are collected first. The course named in
	 * the pending download record is then taken out of that list, so the cleanup loop below does
	 * not delete its folder.
	 */
	public void syncDownloadCourseListOnReLogin(Context mContext , String userId){
		String deviceId = Utility.getDeviceId(mContext);
		ArrayList<String> mDownloadedCourseList = getDownloadedCourseListByUserId(userId);	
		String jsonArray = pref.getString(KEY_DOWNLOADED_COURSES_ID_COUNT, "");
		String booksList = "";
		String courseId = "";
			
		if(mDownloadedCourseList.size() > 0) {
			String json = getPendingCourseDownloadId();
			if(json.length() > 0) {
				try {
					JSONObject jsonObj = new JSONObject(json);
					courseId = jsonObj.getString("course_id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(courseId.length() > 0 && mDownloadedCourseList.contains(courseId)){
					mDownloadedCourseList.remove(courseId);
				}				
			}
		}
				
		// For every server entry that lists this device, or the fixed id compared below, a course
		// found on disk is kept in the new list. A course not on disk is reported to the server
		// for removal in the background. Only the first matching device id per entry counts.
		if(jsonArray.length() > 0) {
			try {
				JSONArray mJsonArray = new JSONArray(jsonArray);
				for(int i = 0; i < mJsonArray.length(); i++) {
					JSONObject jsonObj = mJsonArray.getJSONObject(i);
					courseId = jsonObj.getString("courseId");
					JSONArray array = jsonObj.getJSONArray("deviceId");
					for (byte j = 0; j < array.length(); j++) {
						if(array.getString(j).equals(deviceId) || array.getString(j).equals("02:00:00:00:00:00")){
							if(mDownloadedCourseList.contains(courseId)){
								booksList = booksList + ","+ courseId;
								mDownloadedCourseList.remove(courseId);
							}else {
								deleteItemInBackground(courseId, mContext, true);
							}
							break;
						}
					}
				}
			} catch (JSONException e) {							
				e.printStackTrace();
			}
		}
		
		// Courses still left are on disk but not registered to this device on the server, so their
		// folders are deleted. The path uses the user id from ApplicationLevel, not the userId
		// argument.
		if(mDownloadedCourseList.size() > 0){
			for(String mcourseId : mDownloadedCourseList) {
				deleteCourseOnFileSystem(mcourseId);
			}
		}
		
		// Each kept id was added with a leading comma, so the first character is dropped: ,c1,c2
		// becomes c1,c2.
		if(booksList.length() > 0) {
			booksList = booksList.substring(1, booksList.length());
		}
		
		// The list is rewritten even when empty, replacing whatever was stored.
		editor.putString(KEY_DOWNLOADED_COURSES_ID_LIST , booksList);
		editor.commit();	
	}
	
	/**
	 * Each entry directly under basePath/userId counts as one downloaded item, named by its file
	 * or folder name. With no base path set, or no such folder, the list is empty.
	 */
	public ArrayList<String> getDownloadedCourseListByUserId(String userId){		
		ArrayList<String> mDownloadedCoursesOfUserOnDevice = new ArrayList<String>();
		String basePath = getDownloadedBooksBasePath();
		if(basePath.length() > 0){
			basePath = basePath+"/"+userId;
			File file = new File(basePath);
			File[] list  = null;
			list = file.listFiles();
			if(list != null && list.length > 0){
				for (File f : list) {
					mDownloadedCoursesOfUserOnDevice.add((f).getName());
				}
			}
		}
		return mDownloadedCoursesOfUserOnDevice;
	}	
	
	/**
	 * Deletes basePath/userId/courseId with its contents, and deleteQuietly swallows errors.
	 * Returns false if no base path is set or nothing exists at that path.
	 */
	private boolean deleteCourseOnFileSystem(String courseId) {
		String path = getDownloadedBooksBasePath();
		if(path.length() > 0){
			path = path+"/"+ApplicationLevel.getInstance().getUserId_2() + "/" + courseId;
			File f  = new File(path);
			if(f.exists()){
				FileUtils.deleteQuietly(f);
				return true;
			}
		}
		return false;
	}
	
	public void setDownloadedBooksBasePath(String basePath) {
		editor.putString(KEY_DOWNLOADED_BOOKS_BASE_PATH,basePath);
		editor.commit();
	}
	
	public String getDownloadedBooksBasePath() {
		return pref.getString(KEY_DOWNLOADED_BOOKS_BASE_PATH,"");
	}
	
	/**
	 * Performs the same reconciliation as syncDownloadCourseListOnReLogin, with three differences:
	 * the local list comes from GalridexDbUtility, the pending record's key is book_id_exist, and
	 * leftover books are cleared through removeBookData instead of a folder delete.
	 */
	public void syncDownloadBookListOnReLogin(Context mContext , String userId) {
		String deviceId = Utility.getDeviceId(mContext);
		ArrayList<String> mDownloadedBookListFromDB = GalridexDbUtility.getDownloadedBookListByUserId(userId,mContext);		
		String jsonArray = pref.getString(KEY_DOWNLOADED_BOOKS_ID_COUNT, "");
		String booksList = "";
		String bookId = "";			
		if(mDownloadedBookListFromDB.size() > 0) {
			String json = getPendingDownloadId();
			if(json.length() > 0) {
				try {
					JSONObject jsonObj = new JSONObject(json);
					bookId = jsonObj.getString("book_id_exist");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(bookId.length() > 0 && mDownloadedBookListFromDB.contains(bookId)){
					mDownloadedBookListFromDB.remove(bookId);
				}				
			}
		}
				
		if(jsonArray.length() > 0) {
			try {
				JSONArray mJsonArray = new JSONArray(jsonArray);
				for(int i = 0; i < mJsonArray.length(); i++) {
					JSONObject jsonObj = mJsonArray.getJSONObject(i);
					bookId = jsonObj.getString("bookId");
					JSONArray array = jsonObj.getJSONArray("deviceId");
					for (byte j = 0; j < array.length(); j++) {
						if(array.getString(j).equals(deviceId) || array.getString(j).equals("02:00:00:00:00:00")){
							if(mDownloadedBookListFromDB.contains(bookId)){
								booksList = booksList + ","+ bookId;
								mDownloadedBookListFromDB.remove(bookId);
							}else {
								deleteItemInBackground(bookId, mContext , false);
							}
							break;
						}
					}
				}
			} catch (JSONException e) {							
				e.printStackTrace();
			}
		}
		
		if(mDownloadedBookListFromDB.size() > 0){
			for(String mBookId : mDownloadedBookListFromDB) {
				removeBookData(mBookId, mContext);
			}
		}
		
		if(booksList.length() > 0) {
			booksList = booksList.substring(1, booksList.length());
		}
		
		editor.putString(KEY_DOWNLOADED_BOOKS_ID_LIST , booksList);
		editor.commit();	
	}

	
	/**
	 * Appends only when the id is not already contained in the stored comma-separated text.
	 */
	public void updateBookDownLoadList(String bookIdExist) {		
		String booksList = pref.getString(KEY_DOWNLOADED_BOOKS_ID_LIST, "");
		if(!booksList.contains(bookIdExist)) {			
			if(booksList.length() > 0){
				booksList = booksList + ","+ bookIdExist;
			}else {
				booksList = bookIdExist;
			}			
			editor.putString(KEY_DOWNLOADED_BOOKS_ID_LIST, booksList);
			editor.commit();
		}
		
	}
	
	public String getDownloadedBookList(){
		return pref.getString(KEY_DOWNLOADED_BOOKS_ID_LIST ,"");		
	}

	
	public void removeBookFromDownloadedBookList(String bookId){
		String booksList = pref.getString(KEY_DOWNLOADED_BOOKS_ID_LIST, "");
		if(booksList.length() > 0){
			List<String> downloadedBooksIdList = new LinkedList<String>(Arrays.asList(booksList.split("\\s*,\\s*")));
		    try {
		    	downloadedBooksIdList.remove(bookId);
			} catch (Exception e) {
				e.printStackTrace();
			}

		    booksList = "";
		    if(downloadedBooksIdList.size() > 0) {
		    	for(int i = 0; i < downloadedBooksIdList.size(); i++){
		    		if(booksList.length() > 0){
		    			booksList = booksList + ","+ downloadedBooksIdList.get(i);
		    		}else {
		    			booksList = downloadedBooksIdList.get(i);
		    		}
		    	}
		    }
		    editor.putString(KEY_DOWNLOADED_BOOKS_ID_LIST , booksList);
			editor.commit();
		}	    
	}
	
	
	/**
	 * Save password
	 * */
	public void changePaswword(String password) {
		// Storing password in pref
		editor.putString(KEY_PASSWORD, password);
		// commit changes
		editor.commit();
	}

	public String getUser() {
		return pref.getString(KEY_USER_JSON, "");
	}
	
	/**
	 * A missing key, or a user JSON that is empty or fails to parse, gives an empty string.
	 */
	public String getUserInfoByStringKey(String key) {
		try {
			JSONObject user = new JSONObject(pref.getString(KEY_USER_JSON, ""));
			return user.optString(key, "");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return "";
	}
	
	public int getUserNotificationCount() {
		try {
			JSONObject user = new JSONObject(pref.getString(KEY_USER_JSON, ""));
			return user.optInt("unseenNotificationCount", 0);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Resets the unseen count to 0 only when the key is present, but writes the user JSON back in
	 * either case.
	 */
	public void setUserNotificationCount() {
		try {
			JSONObject user = new JSONObject(pref.getString(KEY_USER_JSON, ""));
			if(user.has("unseenNotificationCount")){
				user.put("unseenNotificationCount", 0);				
			}
			editor.putString(KEY_USER_JSON, user.toString());
			editor.commit();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Drops the organisation alias plus one more character from the front of the email. Example:
	 * with alias abc, four characters are removed, so abc-reader becomes reader. An empty email is
	 * returned unchanged.
	 */
	public String getUseremailWithoutAlias() {
		String email = getUserInfoByStringKey(KEY_EMAIL);		
		int aliasLength =  getOrganizationInfoByString("alias").length() + 1;		
		if(!email.isEmpty()) {
			email = email.substring(aliasLength, email.length());			
		}
		return email;
	}
	
	
	/**
	 * The org text is parsed before anything is staged, so text that is not JSON throws and stores
	 * nothing. type must equal publisher-store to set the publisher flag. newsUpdate is read with
	 * getBoolean and must be present, while a missing store-offers counts as false.
	 */
	public void saveOrganization(String org , int version) throws JSONException {
		JSONObject json = new JSONObject(org);
		editor.putString(KEY_ORG_JSON, org);
		editor.putInt(APP_VERSION, version);
		if(json.getJSONObject("response").getString("type").equals("publisher-store")) {
			editor.putBoolean(IS_PUBLISHER_STORE, true);
		}else {
			editor.putBoolean(IS_PUBLISHER_STORE, false);
		}
		if(json.getJSONObject("response").getBoolean("newsUpdate")) {
			editor.putBoolean(IS_NEWS_UPDATE, true);
		}else {
			editor.putBoolean(IS_NEWS_UPDATE, false);
		}
		if(json.getJSONObject("response").optBoolean("store-offers")) {
			editor.putBoolean(IS_OFFERS_ON, true);
		}else {
			editor.putBoolean(IS_OFFERS_ON, false);
		}
		editor.commit();
	}
	
	/**
	 * Reads a flag from the stored organisation's response object. A missing key, a missing
	 * response or unparsable text gives false.
	 */
	public boolean getBooleanFromOrgByTag(String key) {
		try {
			JSONObject org = new JSONObject(pref.getString(KEY_ORG_JSON, ""));
			return org.getJSONObject("response").optBoolean(key, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public String getOrganizationInfoByString(String key){
		try {
			JSONObject org = new JSONObject(pref.getString(KEY_ORG_JSON, ""));
			return org.getJSONObject("response").optString(key, "");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return "";
	}
	
	public String getOrganization(){
		return pref.getString(KEY_ORG_JSON, "");
	}
	
	public int getAppVersion(){
		// Returns 1 until saveOrganization has stored a version.
		return pref.getInt(APP_VERSION, 1);
	}
	
	public boolean isOffersOn() {
		return pref.getBoolean(IS_OFFERS_ON, false);
	}
	
	public boolean isNewsUpdate() {
		return pref.getBoolean(IS_NEWS_UPDATE, false);
	}
	
	public boolean isPublisherStore() {
		return pref.getBoolean(IS_PUBLISHER_STORE, false);
	}
	
	public boolean isFirstTime() {
		return pref.getBoolean(IS_FIRST_LOGIN, false);
	}
	
	public boolean isUserGuideShownOnStore() {
		return pref.getBoolean(IS_USER_GUIDE_SHOWN_ON_STORE, false);
	}
	
	public boolean isUserGuideShownOnReader() {
		return pref.getBoolean(IS_USER_GUIDE_SHOWN_ON_READER, false);
	}
	
	public boolean isUserGuideShownOnCoursePlayer() {
		return pref.getBoolean(IS_USER_GUIDE_SHOWN_ON_COURSE, false);
	}
	
	/**
	 * Gives generic access to any string key in the same file, including the named keys above.
	 */
	public String getPrefValueByKey(String key) {
		return pref.getString(key, "");
	}
	
	public void setPrefValueByKey(String key, String value) {
		editor.putString(key, value);			
		editor.commit();
	}
	
	public String getInstituteLoginPubId() {
		return pref.getString(KEY_INSTITUTE_LOGIN_PUB_ID, "");
	}
	
	/**
	 * Create login session
	 * */
	public void createLoginSession(String userName, String password,
			String phone, String organaisation_id, String org_name,
			String instituteLoginPubId, String userType, String theme, String alias, String user_id, String authtocken) {
		// Storing login value as TRUE
		editor.putBoolean(IS_LOGIN, true);
		// Storing password in pref
		editor.putString(KEY_PASSWORD, password);
		// Storing email in pref
		editor.putString(KEY_EMAIL, userName);
		// Storing organisation_id in pref
		editor.putString(KEY_ORGANISATION_ID, organaisation_id);
		// Storing organisation_name in pref
		editor.putString(KEY_ORG_NAME, org_name);
		// Storing phone in pref
		editor.putString(KEY_PHONE, phone);
		// Storing org_type in pref
		editor.putString(KEY_ORG_TYPE, userType);
		// Storing user_id in pref
		editor.putString(KEY_USER_ID, user_id);

		// Every field is staged on the shared editor and written together by the single commit
		// below, so readers see either the old login or the new one, never a mix.
		editor.putString(KEY_INSTITUTE_LOGIN_PUB_ID, instituteLoginPubId);

		editor.putString(KEY_AUTH_TOCKEN, authtocken);
		// commit changes
		editor.commit();

	}

	/**
	 * Get stored session data
	 * */
	public HashMap<String, String> getUserDetails() {
		// Keys never written map to null, because null is the default passed to each getString.
		HashMap<String, String> user = new HashMap<String, String>();
		// user password
		user.put(KEY_PASSWORD, pref.getString(KEY_PASSWORD, null));

		// user email id
		user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));

		user.put(KEY_AUTH_TOCKEN, pref.getString(KEY_AUTH_TOCKEN, null));

		user.put(KEY_PHONE, pref.getString(KEY_PHONE, null));

		user.put(KEY_USER_ID, pref.getString(KEY_USER_ID, null));

		user.put(KEY_ORGANISATION_ID,
				pref.getString(KEY_ORGANISATION_ID, null));

		// return user
		return user;
	}

	/**
	 * Clear session details
	 * */

	public void logoutUser(String errorMessage) {

		// The server sign-out request starts before the local state is cleared and runs on its own
		// thread; its result is not checked.
		String userId = "";
		ApplicationLevel mApp = ApplicationLevel.getInstance();

		if (mApp.getUserId_2() != null && mApp.getUserId_2().length() > 0) {
			userId = mApp.getUserId_2();
			new userSignOutTask().execute(userId);
		}

		// Putting a null string removes the key, so getUserDetails reports null for these keys
		// afterwards. Organisation data, reader settings, recent books, analytics, last-read
		// locations, the base path and the device id map are not cleared here.
		editor.putString(KEY_PASSWORD, null);
		editor.putString(KEY_EMAIL, null);
		editor.putString(KEY_AUTH_TOCKEN, null);
		editor.putString(KEY_USER_ID, null);
		editor.putBoolean(IS_LOGIN, false);
		editor.putString(KEY_PHONE, null);
		editor.putString(KEY_USER_JSON, "");	
		editor.putString(KEY_DOWNLOADED_BOOKS_ID_COUNT, "");
		editor.putString(KEY_DOWNLOADED_COURSES_ID_COUNT, "");
		editor.putString(KEY_DOWNLOADED_BOOKS_ID_LIST, "");
		editor.putString(KEY_DOWNLOADED_COURSES_ID_LIST, "");		
		editor.commit();

		mApp.setUserId("");
		mApp.setSessionId("");

		// After logout redirect user to Loing Activity
		Intent i = new Intent(_context, LoginScreenActivity.class);
		// NEW_TASK is needed because the held context is the application context, not an activity.
		// CLEAR_TOP drops activities above an existing login screen.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("IS_CART_READY", "false");

		// An empty message adds no extra.
		if (errorMessage.length() > 0) {
			i.putExtra("ERROR_MESSAGE", errorMessage);
		}
		_context.startActivity(i);
	}

	/**
	 * Quick check for login
	 * */
	// Get Login State

	public boolean isLoggedIn() {
		return pref.getBoolean(IS_LOGIN, false);

	}
	
	/**
	 * Books are stored as basePath/userId/bookIdExist.spk. The result says whether that file
	 * existed, not whether the delete succeeded.
	 */
	private boolean deleteBookOnFileSystem(String bookIdExist) {
		boolean isDeleted = false;
		String path = getDownloadedBooksBasePath();
		if(path.length() > 0){
			path = path+"/"+ApplicationLevel.getInstance().getUserId_2() + "/" + bookIdExist + ".spk";
			File f  = new File(path);
			if(f.exists()){
				f.delete();
				isDeleted = true;
			}
		}
		return isDeleted;
	}
	
	/**
	 * A book either has its .spk file, which is deleted, or keeps its content in the database as a
	 * TOC row, a CSS row and one row per id in the TOC's chapterIds array. Returns false when
	 * neither is found or the TOC fails to parse. A TOC parse failure deletes nothing, while a bad
	 * chapter id stops partway with earlier rows already deleted.
	 */
	private boolean removeBookData(String mBookId, Context mContext) {
		if(deleteBookOnFileSystem(mBookId)) {
			return true;
		}else {
			String bookToc = GalridexDbUtility.loadBookTocFromDb(mBookId, mContext);
			JSONArray sectionIdsArray;
			if(bookToc.length() > 0){	
				try {
					JSONObject mJsonObject = new JSONObject(bookToc);
					sectionIdsArray = mJsonObject.getJSONArray("chapterIds");	
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}				
				GalridexDbUtility.deleteBookDataRow(mBookId + "_toc", mContext);
				GalridexDbUtility.deleteBookDataRow(mBookId + "_css", mContext);
				for(int i = 0; i < sectionIdsArray.length(); i++){
					String sectionId;
					try {
						sectionId = sectionIdsArray.getString(i);
					} catch (JSONException e) {
						e.printStackTrace();
						return false;
					}					
					GalridexDbUtility.deleteBookDataRow(sectionId, mContext);						
				}
				return true;
			}
		}
		return false;
	}
	
	private class userSignOutTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			Map<String, String> inputMap = new HashMap<String, String>();		
			// The request body is an empty map; the user id appears only in the path.
			String url = "/users/" + params[0] + "/logout";
			try {
				ApiClient.doPostRequest(url, inputMap);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Tells the server this device no longer holds the item, then stores the server's returned
	 * download list as the new count JSON. Requests for courses also send studentUserId.
	 */
	private void deleteItemInBackground(final String itemId , final Context context , final boolean isCourse) {		
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String UserDownloadedItemsJsonArray = "";
				// The initial response carries Utility.NULL_STATUS_CODE, so a request that throws
				// skips the parse step and yields an empty string.
				ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
				Map<String, String> inputMap = new HashMap<String, String>();
				inputMap.put("deviceId", Utility.getDeviceId(context));		
				String url;
				if(isCourse) {
					url = "/offline/courses/" + itemId + "/remove";
					inputMap.put("studentUserId", ApplicationLevel.getInstance().getUserId_2());
				}else {
					url = "/offline/bookId/" + itemId + "/remove";
				}				
				try {
					response = ApiClient.doPostRequest(url, inputMap);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Only a 200 reply is parsed. A body without the expected array also leaves the
				// result empty.
				if(response.getStatusCode() == 200) {
					try {
						if(isCourse) {
							UserDownloadedItemsJsonArray = new JSONObject(response.getResponse()).getJSONArray("downloadedCourses").toString();
						}else {
							UserDownloadedItemsJsonArray = new JSONObject(response.getResponse()).getJSONArray("downloadedBooks").toString();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}			
				return UserDownloadedItemsJsonArray;
			}

			@Override
			protected void onPostExecute(String res) {
				super.onPostExecute(res);
				// onPostExecute runs on the main thread. An empty result leaves the stored count
				// JSON untouched, and a non-empty one replaces it whole.
				if(res.length() > 0) {
					if(isCourse) {
						saveCourseDownloadCountJson(res);
					}else {
						saveBookDownloadCountJson(res);
					}
				}
			}
		}.execute(null, null, null);
		
	}
}
