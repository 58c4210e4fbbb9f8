/*
 * Shared string constants: the reader API root URL and the store's free-price label.
 */
package com.galridex.reader.utility;

public class GalridexConstants {
	public static final String GALRIDEX_CONTEXT_URL_ROOT = "https://learn.example/readerapi/";
	public static final String STORE_FREE_LABEL = "Free";
}
