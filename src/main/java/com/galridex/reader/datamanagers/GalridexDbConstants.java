/*
 * Holds the database file name, schema version, and the table and column names that
 * GalridexDbHelper and GalridexDbUtility build their queries from. The SQL in GalridexDbUtility
 * joins these strings into selections, so changing a value here changes which table or column
 * those queries address.
 */
package com.galridex.reader.datamanagers;

public class GalridexDbConstants {
	
	/**
	 * GalridexDbHelper passes this file name to SQLiteOpenHelper, so it names the on-device
	 * database file.
	 */
	public static String GALRIDEX_DATABASE_NAME = "GalridexDb";
	/**
	 * If this is raised above the version stored on a device, SQLiteOpenHelper calls onUpgrade the
	 * next time the database opens.
	 */
	public static final int GALRIDEX_DATABASE_VERSION = 1;
	
	public static final String GALRIDEX_BOOKSHELF_TABLE = "GalridexBookshelfTable";
	public static final String KEY_ID = "_id";
	public static final String KEY_BOOK_ID = "book_id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_BOOK_TITLE = "bookshelf_book_title";
	public static final String KEY_BOOK_AUTHOR = "bookshelf_book_author";
	public static final String KEY_BOOK_DESCRIPTION = "bookshelf_book_description";
	public static final String KEY_BOOK_THUMBNAIL_URL = "bookshelf_book_thumbnail_url";

    /*
     * Database tables start here
     */

    public static final String GALRIDEX_MY_COURSES_TABLE = "GalridexMyCoursesTable";
    public static final String GALRIDEX_BOOK_CONTENT_TABLE = "GalridexBookContentTable";
    public static final String GALRIDEX_LIBRARY_BOOKS_TABLE = "GalridexLibraryBooksTable";
    public static final String GALRIDEX_LIBRARY_ASSESSMENTS_TABLE = "GalridexLibraryAssessmentsTable";
    public static final String GALRIDEX_SUBJECTWISE_BOOKS_TABLE = "GalridexSubjectWiseBooksTable";

    /*
     * Column Names start here
     */

    public static final String KEY_MY_COURSES_JSON = "my_courses_json";
    /**
     * Content ids take several forms in GalridexDbUtility: bookId + "_css", bookId + "_toc", or a
     * bare section URL. One book can therefore span several rows.
     */
    public static final String KEY_BOOK_CONTENT_ID = "book_content_id";
    public static final String KEY_BOOK_CONTENT_JSON = "book_content_json";
    public static final String KEY_LIBRARY_BOOK_JSON = "library_book_json";
    public static final String KEY_LIBRARY_ASSESSMENT_JSON = "library_assessment_json";
    /**
     * Lookups always pair this column with KEY_USER_ID, so the cached data is per user and per
     * subject.
     */
    public static final String KEY_SUBJECT_NAME = "subject_name";
    public static final String KEY_SUBJECT_BOOKS_JSON = "subject_json";
}
