/*
 * Static helpers for an Android reader app. They cover device and network checks, parsing of store
 * JSON into BookEntity, CourseItemEntity and StoreHomeEntity objects, turning store links into
 * query filters, file and download handling, relative-time text, and gating of ads and Localytics
 * events. Nothing is instantiated. The shared state is a few public mutable static flags, the
 * dialog-showing flag, the order-id counter, and the device id that getDeviceId caches through
 * SessionUtility. Parsing methods catch JSONException themselves, so a failure returns a partly
 * filled entity rather than throwing.
 */
package com.galridex.reader.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.CourseItemEntity;
import com.galridex.reader.entities.PackageEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.network.ApiClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
	/**
	 * Public, mutable statics shared by the whole process; their starting values apply until some
	 * caller reassigns them.
	 */
	public static int NULL_STATUS_CODE = 0;
	public static boolean offLineMode = false;
	public static boolean mRestartHomeScreen = false;
	public static boolean mIsForceUpdate = true;

	/**
	 * Kept only between calls to alertdialog; isAlertDialogShowing goes true when a dialog is
	 * shown and false only when its Ok button is pressed.
	 */
	private static AlertDialog.Builder alertDialogBuilder;
	private static boolean isAlertDialogShowing = false;

	/**
	 * Request codes passed with runtime permission requests so the result callback can tell which
	 * request it answers.
	 */
	public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
	public static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 2;

	/**
	 * Product type strings used to choose parsing branches in parseProductResponse; that method
	 * compares them case-insensitively when picking fields but exactly when picking the cart type.
	 */
	public static final String ITEM_TYPE_BOOK = "eBooks";
	public static final String ITEM_TYPE_ASSESSMENT = "assessments";
	public static final String ITEM_TYPE_VIDEO = "videos";
	public static final String ITEM_TYPE_PACKAGE = "packages";
	public static final String ITEM_TYPE_NEWS = "news";
	public static final String ITEM_TYPE_COURSES = "courses";

	public static final int NOTIFICATION_ID = 1;

	/**
	 * Empty or null input returns false before the platform email pattern is tried.
	 */
	public static boolean isValidEmail(CharSequence emailId) {
		if (!TextUtils.isEmpty(emailId)
				&& Patterns.EMAIL_ADDRESS.matcher(emailId)
						.matches()) {
			return true;
		}
		return false;
	}

	/**
	 * The dialog cannot be dismissed by back or outside taps, so the Ok button is the only path
	 * that clears the showing flag.
	 */
	public static void alertdialog(Context mContext, String title,
			String Message) {
		alertDialogBuilder = new AlertDialog.Builder(mContext).setTitle(title)
				.setMessage(Message).setCancelable(false)
				.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						isAlertDialogShowing = false;
					}
				});

		alertDialogBuilder.show();
		isAlertDialogShowing = true;

	}

	/**
	 * Returns true without checking anything below API 23 or when context or permissions is null;
	 * otherwise a single denied permission makes it false.
	 */
	public static boolean hasPermissions(Context context,
			String... permissions) {
		if (android.os.Build.VERSION.SDK_INT >= 23 && context != null
				&& permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isAlertDialogShowing() {
		return isAlertDialogShowing;
	}

	/**
	 * Counts only a network in the CONNECTED state; connecting or suspended networks return false.
	 */
	public static boolean isInternetConnected(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = conMan.getActiveNetworkInfo();
		if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED)
			return true;

		return false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void startLoginActivity(Context mContext) {
		Toast.makeText(
				mContext,
				mContext.getResources().getString(
						R.string.second_login_message), Toast.LENGTH_LONG)
				.show();
		Intent i = new Intent(mContext, LoginScreenActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("IS_CART_READY", "false");
		mContext.startActivity(i);
	}

	/**
	 * From API 23 the id comes from getMacAddr. Earlier versions use the Wi-Fi MAC and fall back
	 * to the Bluetooth adapter address when Wi-Fi gives null.
	 */
	private static String generateDeviceId(Context context)
	{
		String id;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			GalridexLogger.info("DEVICE ID ANDROID M", getMacAddr());
			id = getMacAddr();
		}else{
			WifiManager m_wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			id = m_wm.getConnectionInfo().getMacAddress();
			if (id == null) {
				BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				id = m_BluetoothAdapter.getAddress();
			}
		}
		return id;
	}


	/**
	 * Generates an id only when none is stored, then saves it, so later calls return the cached
	 * value. A JSONException from the prefs leaves the result as the value read so far, or "".
	 */
	public static String getDeviceId(Context context) {
		SessionUtility prefs = SessionUtility.getInstance(context);
		String deviceId = "";
		try {
			deviceId = prefs.getDeviceIdFromPrefs();
			if (deviceId == null || deviceId.length() <= 0) {
				deviceId = generateDeviceId(context);
				prefs.saveDeviceIdInPrefs(deviceId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return deviceId;
	}
	// Reads the hardware address of the wlan0 interface, used from Android M on
	public static String getMacAddr() {
		// Default returned when no interface named wlan0 exists or enumeration throws.
		String s = "02:00:00:00:00:00";
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (nif.getName().equalsIgnoreCase("wlan0"))
				{ byte[] macBytes = nif.getHardwareAddress();
					// An interface found without a hardware address gives "", not the default.
					if (macBytes == null) {
						return "";
					}

					StringBuilder res1 = new StringBuilder();
					for (byte b : macBytes) {
						// Each byte is masked to 0 to 255 and written in hex without zero padding,
						// so bytes 0x0A and 0x1B give "a:1b" once the trailing colon is removed.
						res1.append(Integer.toHexString(b & 0xFF) + ":");
					}

					if (res1.length() > 0) {
						res1.deleteCharAt(res1.length() - 1);
					}
					s=  res1.toString();
					break;
				}
			}
		} catch (Exception ex) {
		}
		return s;
	}
	/**
	 * Returns the first account of type com.google. If there is none it returns the name of the
	 * last account scanned, or "" when the device has no accounts.
	 */
	public static String getRegisteredEmailId(Context mContext){
		AccountManager manager = AccountManager.get(mContext);
		Account[] accounts = manager.getAccounts();
		String possibleEmail = "";
		String mGmailId = "";
		for (Account account : accounts) {
			possibleEmail = account.name;
			if (account.type.equals("com.google")) {
				mGmailId = possibleEmail;
				GalridexLogger.error("", "Emails: "+mGmailId);
				break;
			}
		}
		System.out.println(mGmailId+" : possibleEmail = "+possibleEmail);
		if (mGmailId.length() <=0){
			mGmailId = possibleEmail;
		}
		return mGmailId;
	}

	/**
	 * Returns -1, 0 or 1. Example: "1.10" against "1.9" stops at index 1 and compares 10 with 9
	 * numerically, giving 1. "1.2" against "1.2.0" gives -1 because only the lengths differ. A
	 * non-numeric part at the first differing index throws NumberFormatException.
	 */
	public static Integer versionCompare(String str1, String str2) {
		String[] vals1 = str1.split("\\.");
		String[] vals2 = str2.split("\\.");
		int i = 0;
		// set index to first non-equal ordinal or length of shortest version
		// string
		while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
			i++;
		}
		// compare first non-equal ordinal number
		if (i < vals1.length && i < vals2.length) {
			int diff = Integer.valueOf(vals1[i]).compareTo(
					Integer.valueOf(vals2[i]));
			return Integer.signum(diff);
		}
		// the strings are equal or one string is a substring of the other
		// e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
		else {
			return Integer.signum(vals1.length - vals2.length);
		}
	}
	/**
	 * Shared across threads; getAndIncrement gives each order id in this process a distinct suffix
	 * even within one millisecond.
	 */
	private static AtomicLong idCounter = new AtomicLong();

	/**
	 * Builds five random letters, then the current epoch milliseconds, then the counter, for
	 * example letters + "1700000000000" + "0".
	 */
	public static String createOrderID() {
		Calendar cal = Calendar.getInstance();
		String orderId = RandomStringUtils.randomAlphabetic(5)
				+ cal.getTimeInMillis()
				+ String.valueOf(idCounter.getAndIncrement());
		return orderId;
	}

	/**
	 * Copies package fields into a BookEntity so packages can use book-based screens. The package
	 * id goes into the book id, and thumbnail and author are blank.
	 */
	public static BookEntity packageEntityToBookEntity(PackageEntity pe) {
		BookEntity be = new BookEntity();

		be.setProductType(ITEM_TYPE_PACKAGE);
		be.setTitle(pe.getPackageTitle());
		be.setPrice(pe.getPrice());
		be.setMrp(pe.getMrp());
		be.setPublisher(pe.getPublisher());
		be.setDescription(pe.getDescription());
		be.setDiscount(pe.getDiscount());
		be.setBookId(pe.getPackageId());
		be.setThumbnailUrl("");
		be.setAuthor("");
		be.setBookJsonObject(pe.getPackageObject());
		be.setWebUrlId(pe.getWebUrlId());
		return be;
	}
	/**
	 * Only "id" is required; a missing id throws inside the try, and the entity is returned with
	 * no fields set. The other fields fall back to "" or 0, and the item is always marked
	 * unlocked.
	 */
	public static CourseItemEntity parseCourseDetailResponse(JSONObject itemObj)
	{
		CourseItemEntity item = new CourseItemEntity();
		try {
			item.setCourseItemId(itemObj.getString("id"));
			item.setTitle(itemObj.optString("title",""));
			item.setType(itemObj.optString("type",""));
			item.setSubject(itemObj.optString("language",""));
			item.setVideoDuration(itemObj.optInt("duration", 0));
			item.setQuestionsCount(itemObj.optInt("questionsCount",0));
			item.setIsLocked(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}
	/**
	 * Reads the item's fields from the nested resource object and the _id from the parent.
	 * Type-specific fields are set first, common fields next, then authors and the cart JSON. A
	 * JSONException at any point stops the rest, so the returned entity may be partly filled.
	 */
	public static BookEntity parseProductResponse(JSONObject itemObjParent,
			String type) {
		BookEntity be = new BookEntity();
		JSONObject itemJson = new JSONObject();
		try {
			JSONObject itemObj = itemObjParent.getJSONObject("galridex:resource");

			be.setProductType(type);
			// Book branch: cover path from the resource id, language code turned into a display
			// name through Locale, and optional download size.
			if (type.equalsIgnoreCase(ITEM_TYPE_BOOK)) {
				be.setThumbnailUrl("https://store.example/readerapi/books/"
						+ itemObj.getString("id") + "/cover");
				be.setBookIdExist(itemObj.getString("id"));
				Locale locale = new Locale(itemObj.optString(
						"galridex:language", ""), "");
				be.setDisplayLanguage(locale.getDisplayLanguage());
				be.setBookType(itemObj.optString("galridex:format", ""));
				be.setWebUrlId(itemObj.optString("galridex:bookUrl", ""));
				be.setIsSample(itemObjParent.optBoolean("sampleAvailable", false));
				if (itemObj.has("galridex:downloadSize")) {
					DecimalFormat numberFormat = new DecimalFormat("#.0");
					// Bytes divided by 1,024,000. For example 5242880 gives 5.12, which the "#.0"
					// pattern prints as "5.1MB".
					Double size = (itemObj.getDouble("galridex:downloadSize")) / (1024 * 1000.0);
					be.setSizeInMb(numberFormat.format(size) + "MB");
				}
			} else if (type.equalsIgnoreCase(ITEM_TYPE_PACKAGE)) {
				be.setThumbnailUrl("https://store.example/readerapi/packages/"
						+ itemObjParent.getString("_id") + "/cover");
				be.setBookId("");
				be.setWebUrlId(itemObj.optString("galridex:packageUrl", ""));

			} else if (type.equalsIgnoreCase(ITEM_TYPE_ASSESSMENT)) {
				be.setThumbnailUrl("https://store.example/readerapi/assessments/"
						+ itemObjParent.getString("_id") + "/cover");
				be.setBookId("");
				be.setWebUrlId(itemObj.optString("galridex:assessmentUrl", ""));
			} else if (type.equalsIgnoreCase(ITEM_TYPE_VIDEO)) {
				// The title read here must exist for videos, and it is set again below from the
				// same key with an empty default.
				be.setTitle(itemObj.getString("galridex:title"));
				be.setWebUrlId(itemObj.optString("galridex:videoUrl", ""));
				// A YouTube link takes priority for the thumbnail and playback URL; the
				// uploaded-video paths are used only when there is no link and the upload thumb
				// key is present.
				if (itemObj.has("galridex:youtubeLink")) {
					be.setThumbnailUrl(youtubeUrlToThumbnailUrl(itemObj
							.getString("galridex:youtubeLink")));
					be.setVideoUrl(itemObj.optString("galridex:youtubeLink"));
				} else if (itemObj.has("galridex:uploadVideoThumb")) {
					be.setThumbnailUrl("https://store.example/readerapi/videos/"
							+ itemObjParent.getString("_id") + "/cover");
					be.setVideoUrl("https://store.example/readerapi/videos/"
							+ itemObjParent.getString("_id") + "/index.m3u8");
				}
				be.setSubject(itemObj.optString("galridex:subject-category", ""));
				be.setVideoDuration(itemObj.optInt("galridex:duration", 0));
				be.setDisplayLanguage(itemObj.optString("galridex:language", ""));

			} else if (type.equalsIgnoreCase(ITEM_TYPE_COURSES)) {
				be.setThumbnailUrl("https://store.example/readerapi/courses/"
						+ itemObjParent.getString("_id") + "/cover");
				be.setWebUrlId(itemObj.optString("galridex:courseUrl", ""));
			}

			if (type.equalsIgnoreCase(ITEM_TYPE_ASSESSMENT))
				be.setTotalQuestionCount(itemObj.getString("galridex:totalQuestions"));
			be.setTitle(itemObj.optString("galridex:title", ""));
			be.setPrice(itemObj.optString("galridex:price", ""));
			be.setMrp(itemObj.optString("galridex:mrp", ""));
			be.setPublisher(itemObj.optString("galridex:publisher", ""));
			be.setDescription(itemObj.optString("galridex:description", ""));
			be.setBookId(itemObjParent.getString("_id"));
			Double discount = 0d;
			// Discount is the percent off MRP. Price 150 and MRP 200 give 100 - 15000/200 = 25.0,
			// stored as "25.0". An MRP of zero raises ArithmeticException on purpose, and discount
			// stays 0.0.
			if (itemObj.has("galridex:price") && itemObj.has("galridex:mrp")) {
				try {
					double mrpValue = Double.parseDouble(itemObj.getString("galridex:mrp"));
					if (mrpValue == 0)
						throw new ArithmeticException();
					discount = (100.0 - (Double.parseDouble(itemObj
							.getString("galridex:price")) * 100.0) / mrpValue);
				} catch (ArithmeticException ae) {
					System.out.println("Division by zero not Possible!");
				}
			}
			be.setDiscount("" + discount);

			String authors = "";
			// Authors are only read for books and assessments, and those types must have an
			// authors object; a missing one throws.
			if (type.equalsIgnoreCase(ITEM_TYPE_BOOK) || type.equalsIgnoreCase(ITEM_TYPE_ASSESSMENT)) {
				if (itemObj.getJSONObject("galridex:authors")
						.has("galridex:author")) {
					JSONArray authorsArray;
					// galridex:author may be one string or an array. A single string is wrapped in
					// an array so both shapes share the join below.
					if (itemObj.getJSONObject("galridex:authors").get(
							"galridex:author") instanceof JSONArray) {
						authorsArray = itemObj.getJSONObject("galridex:authors")
								.getJSONArray("galridex:author");
					} else {
						authorsArray = new JSONArray();
						authorsArray
								.put(itemObj.getJSONObject("galridex:authors")
										.getString("galridex:author"));
					}
					// Each name is prefixed with a comma and the first comma is cut off, so ["A",
					// "B"] becomes "A,B".
					for (byte j = 0; j < authorsArray.length(); j++) {
						authors += "," + authorsArray.getString(j);
					}
					authors = authors.substring(1, authors.length());
				}

			}
			be.setAuthor(authors);

			// Unlike the branches above, these comparisons are case-sensitive, so a type in
			// different case gets no "type" key in the cart JSON.
			if(type.equals(ITEM_TYPE_BOOK))
			{
				itemJson.put("type", "book");
				itemJson.put("eid", itemObj.optString("id", ""));
			}
			else if (type.equals(ITEM_TYPE_ASSESSMENT))
			{
				itemJson.put("type", "assessment");
			}
			else if(type.equals(ITEM_TYPE_PACKAGE))
			{
				itemJson.put("type", "package");

			}
			else if(type.equals(ITEM_TYPE_VIDEO))
			{
				itemJson.put("type", "video");

			}
			else if (type.equals(ITEM_TYPE_COURSES))
			{
				itemJson.put("type", "courses");
			}

			// Every type, videos too, needs _id, galridex:title, galridex:price and galridex:mrp
			// here. A missing key throws JSONException, which skips setBookJsonObject.
			{
				itemJson.put("id", itemObjParent.getString("_id"));
				itemJson.put("title" ,itemObj.getString("galridex:title"));
				itemJson.put("quantity", "1");
				itemJson.put("price", Double.parseDouble(itemObj.getString("galridex:price")));
				itemJson.put("discount", ""+discount);
				itemJson.put("mrp", Double.parseDouble(itemObj.getString("galridex:mrp")));
				itemJson.put("pubId", itemObj.optString("galridex:pubId", ""));
				itemJson.put("pubProductId", itemObj.optString("galridex:pubProductId", ""));
			}

			be.setBookJsonObject(itemJson.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return be;
	}

	/**
	 * Subject and body are URI-encoded into a mailto link; the chooser is titled with the given
	 * title.
	 */
	public static void createEmailIntent(Context context, String toEmail,
			String subject, String message, String title) {
		Intent send = new Intent(Intent.ACTION_SENDTO);
		String uriText = "mailto:" + Uri.encode(toEmail) + "?subject="
				+ Uri.encode(subject) + "&body=" + Uri.encode(message);
		Uri uri = Uri.parse(uriText);
		send.setData(uri);
		context.startActivity(Intent.createChooser(send, title));
	}

	/**
	 * Multiplies by screen density and rounds half up, so 10 at density 2.0 gives 20.
	 */
	public static int pixelsToDip(Context mContext, int pixels) {

		final float scale = mContext.getResources().getDisplayMetrics().density;
		int pixel = (int) (pixels * scale + 0.5f);
		return pixel;

	}

	/**
	 * Uses the platform dp conversion with no rounding; 10 at density 1.5 gives 15.0f.
	 */
	public static float dipToPixels(Context context, float dipValue) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	/**
	 * The extension is taken from the URL text only, so a URL without a recognizable extension
	 * gives a null type.
	 */
	public static String getMimeType(String fileUrl) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		return mime.getMimeTypeFromExtension(extension);
	}

	/**
	 * An empty path returns false without touching the file system; a null path throws.
	 */
	public static boolean isNewDownload(String path) {
		boolean isExists = false;
		if (path.length() > 0) {
			File file = new File(path);
			isExists = file.exists();
		}
		return isExists;
	}

	public static String getOsVersion() {
		return "" + android.os.Build.VERSION.SDK_INT;
	}

	public static String getAppVersion(Context context) {
		String versionName = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Avoids repeating the maker when the model name already starts with it, so "Pixel" by
	 * "Google" stays "Google Pixel" while "Samsung SM-G" gives "Samsung SM-G".
	 */
	public static String getDeviceName() {
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Only the first character changes; the rest of the string is left as it is.
	 */
	public static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Group 1 is the 11-character id taken from a youtu.be or youtube.com link; no match gives "".
	 */
	public static String youtubeUrlToVideoId(String url) {
		String videoId = "";
		Pattern compiledPattern = Pattern
				.compile(
						"https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*",
						Pattern.CASE_INSENSITIVE);
		Matcher matcher = compiledPattern.matcher(url);

		if (matcher.find()) {
			videoId = matcher.group(1);
		}
		return videoId;
	}

	/**
	 * No check on the id, so an empty id still produces a thumbnail URL.
	 */
	public static String youtubeVideoIdToThumbnailUrl(String videoId) {
		return "http://i1.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
	}

	public static String youtubeUrlToThumbnailUrl(String url) {
		return youtubeVideoIdToThumbnailUrl(youtubeUrlToVideoId(url));
	}

	@SuppressWarnings("deprecation")
	public static boolean isLastActivityInStack(Context context) {
		ActivityManager mngr = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = mngr
				.getRunningTasks(10);
		boolean flag = false;
		if (taskList.get(0).numActivities == 1
				&& taskList.get(0).topActivity.getClassName().equals(
						context.getClass().getName())) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Checks run from the coarsest unit down. 45 days gives "1 month(s) ago", 36 hours gives "1
	 * day(s) ago" because days is 1 and hours exceeds 24, and 90 minutes gives "1 hour(s) ago". A
	 * date that fails to parse gives "".
	 */
	public static String getTimeDifferenceFromDate(String date,
			SimpleDateFormat format) {

		Date startDate = null;
		try {
			startDate = format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (startDate == null)
			return "";

		long endDate = System.currentTimeMillis();
		long duration = endDate - startDate.getTime();
		long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(duration);
		long diffInHours = TimeUnit.MILLISECONDS.toHours(duration);
		long diffInDays = TimeUnit.MILLISECONDS.toDays(duration);

		if (diffInDays > 30) {
			return (int) (diffInDays / 30) + " month(s) ago";
		}
		if (diffInDays > 1) {
			return diffInDays + " day(s) ago";
		}
		if (diffInHours > 24) {
			return (int) (diffInHours / 24) + " day(s) ago";
		}
		if (diffInHours > 1) {
			return diffInHours + " hour(s) ago";
		}
		if (diffInMinutes > 60) {
			return (int) (diffInMinutes / 60) + " hour(s) ago";
		}
		if (diffInMinutes > 1) {
			return diffInMinutes + " minute(s) ago";
		}
		return "Few seconds ago";

	}

	/**
	 * Formats the epoch milliseconds in the device's default time zone and locale with the given
	 * pattern.
	 */
	public static String getDateFromTimeInMillies(long milliSeconds,
			String dateFormat) {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}

	/**
	 * Each array element contributes only its first key, and that key's value must be a JSONArray.
	 * Lookup uses the trimmed key but stores the key untrimmed.
	 */
	public static JSONObject toJSONObject(JSONArray jsonArray)
			throws JSONException {
		JSONObject jsonObjectAnswer = new JSONObject();
		for (int i = 0; i < jsonArray.length(); i++) {
			Iterator<String> iterator = jsonArray.getJSONObject(i).keys();
			String key = iterator.next();
			jsonObjectAnswer.put(key, jsonArray.getJSONObject(i)
					.getJSONArray(key.trim()));
		}
		return jsonObjectAnswer;
	}

	/**
	 * Compares elements by their string form and removes every match. [1,2,2,3] minus [2] gives
	 * ["1","3"] as strings. A null answer with nothing to remove becomes an empty array.
	 */
	public static JSONArray removeAllFromJsonArray(JSONArray answer,
			JSONArray actualAnswer) {
		int len;
		try {
			ArrayList<String> answerList = new ArrayList<String>();
			if (answer != null) {
				len = answer.length();

				for (int i = 0; i < len; i++) {
					answerList.add(answer.get(i).toString());
				}
			}
			ArrayList<String> actualAnswerList = new ArrayList<String>();
			if (actualAnswer != null) {
				for (int i = 0; i < actualAnswer.length(); i++) {
					actualAnswerList.add(actualAnswer.get(i).toString());
				}
			}
			answerList.removeAll(actualAnswerList);
			answer = new JSONArray(answerList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return answer;
	}

	/**
	 * Copies in 2048-byte chunks until end of stream. Errors end the copy silently, and neither
	 * stream is closed here.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 2048;
		try {
			byte[] bytes = new byte[buffer_size];
			while (true) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Paths ending in .spk are reported as zip without reading. Other files are sniffed from their
	 * leading bytes, which can give null when the content is not recognized.
	 */
	public static String getDownloadedFileType(String path) {
		String type = "";
		if (path.endsWith(".spk")) {
			type = "application/zip";
		} else {
			File f = new File(path);
			InputStream is = null;
			try {
				is = new BufferedInputStream(new FileInputStream(f));
				type = URLConnection.guessContentTypeFromStream(is);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return type;
	}

	/**
	 * dId must parse as a long or NumberFormatException is thrown. The result is the download's
	 * local URI string, or "" when no row matches.
	 */
	public static String getBookPathFromDownloadManager(Context context,
			String dId) {
		String filepath = "";
		DownloadManager dm = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		long downloadId = Long.parseLong(dId);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor c = dm.query(query);
		try {
			if (c.moveToFirst()) {
				filepath = c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			}
		} finally {
			c.close();
		}
		return filepath;
	}

	/**
	 * Only the part after the first "?" is read. Pairs without "=" are dropped, and a repeated key
	 * keeps its last value. "a=1&b&c=x%20y" gives {a=1, c=x y}.
	 */
	public static HashMap<String, String> getQueryParams(String url) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			String[] urlParts = url.split("\\?");
			if (urlParts.length > 1) {
				String query = urlParts[1];
				for (String param : query.split("&")) {
					String[] pair = param.split("=");
					String key = URLDecoder.decode(pair[0], "UTF-8");
					if (pair.length > 1) {
						String value = URLDecoder.decode(pair[1], "UTF-8");
						params.put(key, value);
					}
				}
			}
			return params;
		} catch (UnsupportedEncodingException ex) {
			throw new AssertionError(ex);
		}
	}

	public static StoreHomeEntity parseStoreUrl(String url, String host) {
		StoreHomeEntity item = new StoreHomeEntity();
		try {
			// Query params are read from the raw URL before it is decoded, so encoded separators
			// inside values stay intact.
			HashMap<String, String> params = Utility.getQueryParams(url);
			String requestUrl = url;
			requestUrl = java.net.URLDecoder.decode(url, "UTF-8");
			String[] urlParts = requestUrl.split("\\?");
			if (urlParts.length > 1) {
				requestUrl = urlParts[0];
			}

			if (requestUrl.startsWith("learn://" + host)) {
				requestUrl = requestUrl.replace("learn://" + host, "");
			} else if (requestUrl.startsWith("https://" + host)) {
				requestUrl = requestUrl.replace("https://" + host, "");
			} else if (requestUrl.startsWith("http://" + host)) {
				requestUrl = requestUrl.replace("http://" + host, "");
			} else if (requestUrl.startsWith(host)) {
				requestUrl = requestUrl.replace(host, "");
			}

			requestUrl = requestUrl.replace("/store/content/", "");
			String[] requestParts = requestUrl.split("/");
			item.setTitle(requestParts[0]);
			item.setType(requestParts[0]);
			JSONObject queryData = new JSONObject();
			int level = 0;
			// Every path segment after the type becomes a numbered filter, and level ends as the
			// count of those segments, or 0 when there are none.
			for (byte b = 1; b < requestParts.length; b++) {
				level = b;
				queryData.put("galridex:resource.galridex:filter" + b,
						requestParts[b]);
			}
			String sortBy = "createdDate";
			String sortDir = "-1";
			String filtersLabel = "";
			Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
			// HashMap order decides the order of the filter labels, so for the same link the label
			// sequence is not fixed.
			while (it.hasNext()) {
				Map.Entry<String, String> pair = it.next();
				JSONArray jsonArray = new JSONArray(new ArrayList<String>());
				if (pair.getKey().equals("lang")) {
					queryData.put("galridex:resource.galridex:language",
							jsonArray.put(pair.getValue().toString()));
					filtersLabel += ", Lang";
				}
				JSONArray jsonArray1 = new JSONArray(new ArrayList<String>());
				if (pair.getKey().equals("author")) {
					queryData.put("galridex:resource.galridex:authors.galridex:author",
							jsonArray1.put(pair.getValue().toString()));
					filtersLabel += ", Author";
				}
				JSONArray jsonArray2 = new JSONArray(new ArrayList<String>());
				if (pair.getKey().equals("publisher")) {
					queryData.put("galridex:resource.galridex:publisher",
							jsonArray2.put(pair.getValue().toString()));
					filtersLabel += ", Publisher";
				}
				if (pair.getKey().equals("price")) {
					queryData.put("galridex:resource.galridex:price", pair.getValue().toString().replaceAll("\\s+",""));
					filtersLabel += ", Price";
				}
				if (pair.getKey().equals("sortBy")) {
					// The sort direction starts at "-1" (descending) and is switched to "1" only
					// for lowprice and title.
					switch (pair.getValue().toString()) {
					case "recommended":
						sortBy = "galridex:resource.galridex:recommendLevel";
						break;
					case "newlyadded":
						sortBy = "createdDate";
						break;
					case "lowprice":
						sortBy = "galridex:resource.galridex:price";
						sortDir = "1";
						break;
					case "highprice":
						sortBy = "galridex:resource.galridex:price";
						break;
					case "title":
						sortBy = "galridex:resource.galridex:title";
						sortDir = "1";
						break;
					default:
						sortBy = "createdDate";
						break;
					}
				}

			}
			if (filtersLabel.length() > 0) {
				// Removes the leading comma but keeps the space after it, so ", Lang, Author"
				// becomes " Lang, Author".
				filtersLabel = filtersLabel.substring(1, filtersLabel.length());
			}
			item.setQueryData(queryData.toString());
			item.setLevel(level);
			item.setSortBy(sortBy);
			item.setFilterLabel(filtersLabel);
			item.setSortDir(sortDir);
			item.setItemList(new ArrayList<>());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Same filter and sort parsing as the string overload, but the title comes from "label", the
	 * type is passed in, no host is stripped, and paging starts at skip -12 with loading off.
	 */
	public static StoreHomeEntity parseStoreUrl(JSONObject obj, String type) {
		StoreHomeEntity item = new StoreHomeEntity();
		try {
			item.setTitle(obj.getString("label"));
			item.setType(type);
			String url = obj.getString("url");
			HashMap<String, String> params = Utility.getQueryParams(url);
			url = java.net.URLDecoder.decode(url, "UTF-8");
			String requestUrl;
			String[] urlParts = url.split("\\?");
			if (urlParts.length > 1) {
				requestUrl = urlParts[0];
			} else {
				requestUrl = url;
			}
			requestUrl = requestUrl.replace("/store/content/", "");
			String[] requestParts = requestUrl.split("/");
			JSONObject queryData = new JSONObject();
			int level = 0;
			for (byte b = 1; b < requestParts.length; b++) {
				level = b;
				queryData.put("galridex:resource.galridex:filter" + b,
						requestParts[b]);
			}
			String sortBy = "createdDate";
			String sortDir = "-1";
			String filtersLabel = "";
			Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pair = it.next();
				JSONArray jsonArray = new JSONArray(new ArrayList<String>());
				if (pair.getKey().equals("lang")) {
					queryData.put("galridex:resource.galridex:language",
							jsonArray.put(pair.getValue().toString()));
					filtersLabel += ", Lang";
				}
				JSONArray jsonArray1 = new JSONArray(new ArrayList<String>());
				if (pair.getKey().equals("author")) {
					queryData.put("galridex:resource.galridex:authors.galridex:author",
							jsonArray1.put(pair.getValue().toString()));
					filtersLabel += ", Author";
				}
				JSONArray jsonArray2 = new JSONArray(new ArrayList<String>());
				if (pair.getKey().equals("publisher")) {
					queryData.put("galridex:resource.galridex:publisher",
							jsonArray2.put(pair.getValue().toString()));
					filtersLabel += ", Publisher";
				}
				if (pair.getKey().equals("price")) {
					queryData.put("galridex:resource.galridex:price", pair.getValue().toString().replaceAll("\\s+",""));
					filtersLabel += ", Price";
				}
				if (pair.getKey().equals("sortBy")) {
					switch (pair.getValue().toString()) {
					case "recommended":
						sortBy = "galridex:resource.galridex:recommendLevel";
						break;
					case "newlyadded":
						sortBy = "createdDate";
						break;
					case "lowprice":
						sortBy = "galridex:resource.galridex:price";
						sortDir = "1";
						break;
					case "highprice":
						sortBy = "galridex:resource.galridex:price";
						break;
					case "title":
						sortBy = "galridex:resource.galridex:title";
						sortDir = "1";
						break;
					default:
						sortBy = "createdDate";
						break;
					}
				}
			}
			if (filtersLabel.length() > 0) {
				filtersLabel = filtersLabel.substring(1, filtersLabel.length());
			}
			item.setFilterLabel(filtersLabel);
			item.setQueryData(queryData.toString());
			item.setLevel(level);
			item.setSortBy(sortBy);
			item.setSortDir(sortDir);
			item.setItemList(new ArrayList<>());
			item.setSkip(-12);
			item.setIsLoading(false);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * True only when the stored organization JSON has a non-empty offerFields array under
	 * "response"; bad JSON gives false.
	 */
	public static boolean hasOfersImages(SessionUtility prefs) {
		boolean hasImages = false;
		String orgJson = prefs.getOrganization();
		try {
			JSONObject orgJsonObj = new JSONObject(orgJson)
					.getJSONObject("response");
			if (orgJsonObj.has("offerFields")) {
				if (orgJsonObj.getJSONArray("offerFields").length() > 0)
					hasImages = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hasImages;
	}

	/**
	 * Returns null, not an empty array, when offerFields is missing or empty or the JSON cannot be
	 * parsed.
	 */
	public static JSONArray getStoreOffersImages(SessionUtility prefs) {
		JSONArray array = null;
		String orgJson = prefs.getOrganization();
		try {
			JSONObject orgJsonObj = new JSONObject(orgJson)
					.getJSONObject("response");
			if (orgJsonObj.has("offerFields")) {
				if (orgJsonObj.getJSONArray("offerFields").length() > 0)
					array = orgJsonObj.getJSONArray("offerFields");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}

	/**
	 * Reads with the platform default charset and adds a newline after every line, including the
	 * last. The reader is closed only on success.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	public static String getStringFromFile(URI uri) throws Exception {
		File fl = new File(uri.getPath());
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		// Make sure you close all streams.
		fin.close();
		return ret;
	}

	/**
	 * Writes to a per-news folder under the app's external pictures directory and creates the
	 * folder when needed. The text is encoded with the default charset, and the result is true
	 * only when the write completes.
	 */
	public static boolean saveNewsHtml(Context ctx, String html, String newsId) {

		boolean result = false;
		File file = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"GalridexNews/" + newsId);

		if (file.exists() || file.mkdirs()) {

			File f = new File(file, newsId + ".html");
			try {
				FileOutputStream out = new FileOutputStream(f);
				byte[] data = html.getBytes();
				out.write(data);
				out.close();
				result = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Downloads the image into the same per-news folder used by saveNewsHtml. Any failure is
	 * swallowed, so callers get no signal.
	 */
	public static void saveNewsImages(Context ctx, String imgPath,
			String imgName, String newsId) {
		File file = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"GalridexNews/" + newsId);
		if (file.exists() || file.mkdirs()) {
			try {
				InputStream input = ApiClient
						.doGetInputStream(new URL(imgPath));
				OutputStream output = new FileOutputStream(new File(file,
						imgName));
				try {
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
						output.write(buffer, 0, bytesRead);
					}
				} finally {
					output.close();
					input.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Sorts newest first by time_stamp and keeps at most six entries. A missing or non-numeric
	 * time_stamp makes that comparison 0.
	 */
	public static JSONArray sortJsonArrayOnCreatedDate(JSONArray array)
			throws JSONException {

		List<JSONObject> jsons = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			jsons.add(array.getJSONObject(i));
		}
		Collections.sort(jsons, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				int ret = 0;
				try {
					Long lvalue = lhs.getLong("time_stamp");
					Long rvalue = rhs.getLong("time_stamp");
					ret = rvalue.compareTo(lvalue);
				} catch (Exception ex) {
				}
				return ret;
			}
		});
		JSONArray finalArray = new JSONArray();
		for (int b = 0; b < jsons.size(); b++) {
			if (b < 6)
				finalArray.put(jsons.get(b));
		}
		return finalArray;

	}

	/**
	 * Events are sent only when isLocalyticsEnabled accepts the app's packageName string.
	 */
	public static void tagLocalystEvent(Context context, String eventTag, HashMap<String, String> attributes) {

		if(isLocalyticsEnabled(context))
		Localytics.tagEvent(eventTag, attributes);
	}

	/**
	 * A null context disables news ads, while the two store checks below default to showing ads.
	 */
	public static boolean isAdOnNews(Context context) {
		if(context == null)
			return false;
		return SessionUtility.getInstance(context).getBooleanFromOrgByTag("showAdsNews");
	}
	public static boolean isAdOnStore(Context context) {
		if(context == null)
			return true;
		return SessionUtility.getInstance(context).getBooleanFromOrgByTag("showAdsDescription");
	}
	public static boolean isAdOnStoreHome(Context context) {
		if(context == null)
			return true;
		return SessionUtility.getInstance(context).getBooleanFromOrgByTag("showAdsStoreHome");
	}

	/**
	 * True only when the packageName string resource equals one of the two listed package names; a
	 * null context gives false.
	 */
	public static boolean isLocalyticsEnabled(Context context) {
		if (null == context)
			return false;
		return context.getResources().getString(R.string.packageName).equals("com.galridex.learn.reader") ||
				context.getResources().getString(R.string.packageName).equals("com.galridex.teststore.reader");
	}
}
