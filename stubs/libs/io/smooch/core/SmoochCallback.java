/*
 * Stand-in for the chat library's io.smooch.core.SmoochCallback (no registry serves the library),
 * with the members that the project's copy of Conversation.java calls.
 */
package io.smooch.core;

public interface SmoochCallback {

    void run(Response response);

    /**
     * A status code, an error text (null when none) and the resulting data.
     */
    class Response {

        private final int mStatusCode;
        private final String mError;
        private final Object mData;

        public Response(int statusCode, String error, Object data) {
            mStatusCode = statusCode;
            mError = error;
            mData = data;
        }
    }
}
