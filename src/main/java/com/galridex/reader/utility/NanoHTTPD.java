package com.galridex.reader.utility;

import java.io.InputStream;

/**
 * Small HTTP server that the reflowable reader uses to stream a downloaded book's decrypted audio
 * and video to its WebView (with Range support), and the video player a downloaded course's HLS
 * video to the platform player. The server itself is the NanoHTTPD library
 * (org.nanohttpd:nanohttpd 2.3.1, package fi.iki.elonen); this class keeps it under the app's own
 * name and makes the Response constructor public, which the reader's WebServer calls directly.
 * Requests reach the 5-argument serve method with lower-cased header names.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(int port) {
        super(port);
    }

    /** Listens on that host name's address only; port 0 takes a free port (getListeningPort). */
    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }

    /**
     * A reply with a status, a MIME type, a body stream (null for none) and the body length.
     */
    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

        public Response(Status status, String mimeType, InputStream data, long totalBytes) {
            super(status, mimeType, data, totalBytes);
        }
    }
}
