/*
 * Sends HTTPS requests to a fixed API base address and wraps each reply body and status in a
 * ServiceResponse. There are variants for form POST, multipart upload, query GET, raw bytes and a
 * plain stream. doPostRequestWithMultiPart, doPostRequest, doGetByteRequest and the two-argument
 * doGetRequest write the org id, user id, session token, a mobile flag and the app version from
 * ApplicationLevel into the caller's map. When doPostRequest, doPaytmPostRequest or the
 * two-argument doGetRequest gets exactly the body "Session time out", it calls doLoginTask, which
 * posts the stored credentials through doPostRequest, and then sends the request once more. A
 * shared flag lets doGetRequest with isLoginRequired wait for a login already running instead of
 * starting another.
 */
package com.galridex.reader.network;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Volatile static flag shared by all callers. doLoginTask sets it, and doGetRequest reads it to
     * wait for a running login instead of starting another.
     */
    private static volatile boolean isLoginTaskInProgress = false;

    /**
     * Check and set happen under the class lock. When several threads call this while the flag is
     * false, exactly one gets true and the rest get false until the flag is cleared.
     */
    private static synchronized boolean tryStartLogin() {
        if (isLoginTaskInProgress) {
            return false;
        }
        isLoginTaskInProgress = true;
        return true;
    }

    /**
     * Uploads one file as the single part of a multipart POST body, while the session values and
     * the caller's params travel in the query string. The caller's map must accept put, because
     * session keys are written into it. The status and body are returned with no session time-out
     * retry.
     */
    public static ServiceResponse doPostRequestWithMultiPart(final String URL, final Map<String, String> params, byte[] fileData, String fileName, String contentType) throws IOException {

        ApplicationLevel mApp = ApplicationLevel.getInstance();

        // CRLF line ends and the fixed boundary "*****" form the part delimiter "--*****" and the
        // closing "--*****--".
        String crlf = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        // These keys overwrite any entries of the same name the caller put in params.
        params.put("orgId", mApp.getOrgId());
        params.put("userId", mApp.getUserId_2());
        params.put("authToken", mApp.getSessionId());
        params.put("mobile", "mobile");
        params.put("version", mApp.getAppVersion());


        // Each entry becomes key=value& with only the value URL-encoded, so {"a":"x y"} gives
        // "...?a=x+y&" and the query always ends in "&". The one-argument encode uses the platform
        // default charset.
        StringBuilder getUrl = new StringBuilder("https://reader.example/readerapi/" + URL).append("?");

        // Logged before the loop runs, so this line shows only the base address, path and "?", not
        // the parameters.
        GalridexLogger.info("URL=======", getUrl.toString());

        for (Map.Entry<String, String> entry : params.entrySet()) {
            getUrl.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
        }

        URL obj = new URL(getUrl.toString());

        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

        con.setUseCaches(false);
        con.setDoOutput(true);

        // Accepts the session only when the given host name is contained in the fixed base address
        // string and the platform's default verifier also accepts it.
        con.setHostnameVerifier(new HostnameVerifier() {

            @Override
            public boolean verify(String URL, SSLSession session) {

                if ("https://reader.example/readerapi/".contains(URL)
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(URL, session)) {
                    return true;
                }
                return false;
            }
        });

        con.setRequestMethod("POST");

        con.setRequestProperty("Connection", "Keep-Alive");
        con.setRequestProperty("Cache-Control", "no-cache");
        con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        // Opening the output stream connects, so the method and every request property must be set
        // before this call.
        DataOutputStream request = new DataOutputStream(con.getOutputStream());

        // The body is "--*****", the part headers for field "file" with the given filename and
        // content type, an empty line, the raw bytes, a CRLF, and then "--*****--". For fileName
        // "a.pdf" the disposition line ends with name="file";filename="a.pdf".
        request.writeBytes(twoHyphens + boundary + crlf);
        request.writeBytes("Content-Disposition: form-data; name=\"file\";filename=" + "\"" + fileName + "\"" + crlf);
        request.writeBytes("Content-Type:" + contentType + crlf);
        request.writeBytes(crlf);

        request.write(fileData);
        request.writeBytes(crlf);
        request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
        request.flush();
        request.close();

        BufferedReader rd;


        // getResponseCode sends the request. A status below 400 is read from the input stream; an
        // error status reads the error stream, which may be absent.
        int responStatus = con.getResponseCode();

        if (responStatus < HttpURLConnection.HTTP_BAD_REQUEST) {
            rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        } else if (con.getErrorStream() != null) {
            rd = new BufferedReader(new InputStreamReader(con.getErrorStream(), "UTF-8"));
        } else {
            // With no error stream, the message is the empty string, paired with the error status.
            rd = new BufferedReader(new StringReader(""));
        }

        String message = IOUtils.toString(rd);

        return new ServiceResponse(message, responStatus);
    }

    /**
     * Sends params as a form-encoded body without adding any session keys, then handles a "Session
     * time out" reply the way doPostRequest does. The caller's map gains an authToken entry only
     * on that retry.
     */
    public static ServiceResponse doPaytmPostRequest(final String URL, final Map<String, String> params) throws IOException {
        ApplicationLevel mApp = ApplicationLevel.getInstance();

        StringBuilder param = new StringBuilder();
        // Builds key=value& pairs for the body, so {"amount":"10"} gives "amount=10&".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            param.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
        }

        GalridexLogger.info("URL=======", "https://reader.example/readerapi/" + URL);

        URL obj = new URL("https://reader.example/readerapi/" + URL);

        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        con.setDoInput(true);
        con.setDoOutput(true);

        con.setHostnameVerifier(new HostnameVerifier() {

            @Override
            public boolean verify(String URL, SSLSession session) {

                if ("https://reader.example/readerapi/".contains(URL)
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(URL, session)) {
                    return true;
                }

                return false;
            }
        });

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
        try {
            outputStreamWriter.write(param.toString());
            outputStreamWriter.flush();
        } finally {
            outputStreamWriter.close();
        }

        BufferedReader rd;


        int responStatus = con.getResponseCode();

        // Only status 200 reads the input stream. Any other status, including other 2xx codes,
        // reads the error stream.
        if (responStatus == HttpURLConnection.HTTP_OK) {
            rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        } else {
            rd = new BufferedReader(new InputStreamReader(con.getErrorStream(), "UTF-8"));
        }

        String message = IOUtils.toString(rd);

        ServiceResponse response;

        // The match is exact and case-sensitive on the whole body. The retry runs once, and its
        // reply is returned whatever it holds, even a second time-out.
        if (message.equals("Session time out")) {

            try {
                // A JSONException from the login is printed and dropped, so the retry still goes
                // out. doLoginTask clears the session id before logging in, so a failed login
                // makes the retry carry an empty authToken.
                doLoginTask();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only authToken is refreshed here; every other entry keeps the value it had on the
            // first attempt.
            params.put("authToken", mApp.getSessionId());

            StringBuilder param1 = new StringBuilder();

            for (Map.Entry<String, String> entry : params.entrySet()) {
                param1.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
            }

            // A new connection is opened from the same URL, because the first one has already sent
            // its request and read its reply.
            HttpsURLConnection con1 = (HttpsURLConnection) obj.openConnection();

            con1.setRequestMethod("POST");
            con1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
            con1.setDoInput(true);
            con1.setDoOutput(true);

            con1.setHostnameVerifier(new HostnameVerifier() {

                @Override
                public boolean verify(String URL, SSLSession session) {

                    if ("https://reader.example/readerapi/".contains(URL)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(URL, session)) {
                        return true;
                    }

                    return false;
                }
            });

            OutputStreamWriter outputStreamWriter1 = new OutputStreamWriter(con1.getOutputStream(), "UTF-8");
            try {
                outputStreamWriter1.write(param1.toString());
                outputStreamWriter1.flush();
            } finally {
                outputStreamWriter1.close();
            }

            BufferedReader rd1;

            int responStatus1 = con1.getResponseCode();

            if (responStatus1 == HttpURLConnection.HTTP_OK) {
                rd1 = new BufferedReader(new InputStreamReader(con1.getInputStream(), "UTF-8"));
            } else {
                rd1 = new BufferedReader(new InputStreamReader(con1.getErrorStream(), "UTF-8"));
            }

            message = IOUtils.toString(rd1);

            response = new ServiceResponse(message, responStatus1);
        } else {
            response = new ServiceResponse(message, responStatus);
        }

        return response;
    }

    /**
     * Adds the session keys to the caller's map, POSTs the map as a form-encoded body, and on an
     * exact "Session time out" body logs in and resends once. doLoginTask sends its own login
     * request through this method, so the login form carries these session keys too.
     */
    public static ServiceResponse doPostRequest(final String URL, final Map<String, String> params) throws IOException {

        ApplicationLevel mApp = ApplicationLevel.getInstance();

        params.put("orgId", mApp.getOrgId());
        params.put("userId", mApp.getUserId_2());
        params.put("authToken", mApp.getSessionId());
        params.put("mobile", "mobile");
        params.put("version", mApp.getAppVersion());


        StringBuilder param = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            param.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
        }

        GalridexLogger.info("URL=======", "https://reader.example/readerapi/" + URL);

        URL obj = new URL("https://reader.example/readerapi/" + URL);

        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        con.setDoInput(true);
        con.setDoOutput(true);

        con.setHostnameVerifier(new HostnameVerifier() {

            @Override
            public boolean verify(String URL, SSLSession session) {

                if ("https://reader.example/readerapi/".contains(URL)
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(URL, session)) {
                    return true;
                }

                return false;
            }
        });

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
        try {
            outputStreamWriter.write(param.toString());
            outputStreamWriter.flush();
        } finally {
            outputStreamWriter.close();
        }

        BufferedReader rd;


        int responStatus = con.getResponseCode();

        if (responStatus == HttpURLConnection.HTTP_OK) {
            rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        } else {
            rd = new BufferedReader(new InputStreamReader(con.getErrorStream(), "UTF-8"));
        }

        String message = IOUtils.toString(rd);

        ServiceResponse response;

        if (message.equals("Session time out")) {

            try {
                doLoginTask();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The retry carries the refreshed authToken but the orgId and userId of the first
            // attempt, although doLoginTask also stores new values for them.
            params.put("authToken", mApp.getSessionId());

            StringBuilder param1 = new StringBuilder();

            for (Map.Entry<String, String> entry : params.entrySet()) {
                param1.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
            }

            HttpsURLConnection con1 = (HttpsURLConnection) obj.openConnection();

            con1.setRequestMethod("POST");
            con1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
            con1.setDoInput(true);
            con1.setDoOutput(true);

            con1.setHostnameVerifier(new HostnameVerifier() {

                @Override
                public boolean verify(String URL, SSLSession session) {

                    if ("https://reader.example/readerapi/".contains(URL)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(URL, session)) {
                        return true;
                    }

                    return false;
                }
            });

            OutputStreamWriter outputStreamWriter1 = new OutputStreamWriter(con1.getOutputStream(), "UTF-8");
            try {
                outputStreamWriter1.write(param1.toString());
                outputStreamWriter1.flush();
            } finally {
                outputStreamWriter1.close();
            }

            BufferedReader rd1;

            int responStatus1 = con1.getResponseCode();

            if (responStatus1 == HttpURLConnection.HTTP_OK) {
                rd1 = new BufferedReader(new InputStreamReader(con1.getInputStream(), "UTF-8"));
            } else {
                rd1 = new BufferedReader(new InputStreamReader(con1.getErrorStream(), "UTF-8"));
            }

            message = IOUtils.toString(rd1);

            response = new ServiceResponse(message, responStatus1);
        } else {
            response = new ServiceResponse(message, responStatus);
        }

        return response;
    }

    /**
     * Goes straight to the two-argument overload when isLoginRequired is false or both ids are
     * present. Otherwise the caller that wins tryStartLogin runs doLoginTask, and any other caller
     * polls until that login finishes before sending.
     */
    public static ServiceResponse doGetRequest(String URL, Map<String, String> params, boolean isLoginRequired) throws IOException {
        ApplicationLevel mApp = ApplicationLevel.getInstance();

        if (isLoginRequired) {
            // An empty user id or an empty session id counts as logged out; both must be non-empty
            // to skip the login.
            if (mApp.getUserId_2().equals("") || mApp.getSessionId().equals("")) {
                if (!tryStartLogin()) {
                    // another thread is logging in; wait until it has finished or set a session id
                    while (isLoginTaskInProgress && mApp.getSessionId().equals("")) {
                        try {
                            // Polls every 2 s until the running login ends or stores a non-empty
                            // session id.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            // Restores the interrupt status and reports the interruption as an
                            // InterruptedIOException, so callers only deal with IOException.
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException();
                        }
                    }

                    isLoginTaskInProgress = false;

                    // The overload reads the session values when it sends, so a session id stored
                    // by the other thread's login is used here.
                    return ApiClient.doGetRequest(URL, params);
                }

                try {
                    // Login failures are printed and dropped, and the request below is sent either
                    // way. The two-argument overload can still log in again if the reply is
                    // "Session time out".
                    doLoginTask();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return ApiClient.doGetRequest(URL, params);
    }

    /**
     * Opens a GET on the given URL without adding session parameters and returns the response
     * stream, which the caller must close. This verifier also accepts a second fixed storage host.
     * No status is checked here, and for a status of 400 or more HttpURLConnection's
     * getInputStream throws an IOException.
     */
    public static InputStream doGetInputStream(URL obj) throws IOException {
        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Accept-Charset", "UTF-8");
        con.setHostnameVerifier(new HostnameVerifier() {

            @Override
            public boolean verify(String URL, SSLSession session) {

                String s3Url = "https://s3-ap-southeast-1.amazonaws.com";

                if (("https://reader.example/readerapi/".contains(URL) || s3Url.contains(URL))
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(URL, session)) {
                    return true;
                }
                return false;
            }
        });

        return con.getInputStream();

    }

    /**
     * Adds the session keys and sends every entry as a query parameter on a GET. It retries once
     * after a login when the body is exactly "Session time out".
     */
    public static ServiceResponse doGetRequest(String URL, Map<String, String> params) throws IOException {

        ApplicationLevel mApp = ApplicationLevel.getInstance();

        params.put("orgId", mApp.getOrgId());
        params.put("userId", mApp.getUserId_2());
        params.put("authToken", mApp.getSessionId());
        params.put("mobile", "mobile");
        params.put("version", mApp.getAppVersion());


        StringBuilder getUrl = new StringBuilder("https://reader.example/readerapi/" + URL).append("?");

        for (Map.Entry<String, String> entry : params.entrySet()) {
            getUrl.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
        }

        // Logs only the base and path, not the query string built above.
        GalridexLogger.info("URL=======", "https://reader.example/readerapi/" + URL);

        URL obj = new URL(getUrl.toString());

        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Accept-Charset", "UTF-8");

        con.setHostnameVerifier(new HostnameVerifier() {

            @Override
            public boolean verify(String URL, SSLSession session) {

                if ("https://reader.example/readerapi/".contains(URL)
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(URL, session)) {
                    return true;
                }
                return false;
            }
        });

        BufferedReader rd;

        int responStatus = con.getResponseCode();

        // The first attempt reads the input stream only for 200; the retry below uses a wider
        // rule.
        if (responStatus == HttpURLConnection.HTTP_OK) {
            rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        } else {
            rd = new BufferedReader(new InputStreamReader(con.getErrorStream(), "UTF-8"));
        }

        String message = IOUtils.toString(rd);

        ServiceResponse response;

        if (message.equals("Session time out")) {

            try {
                doLoginTask();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // authToken and userId are read again from ApplicationLevel, while orgId, mobile and
            // version keep the values of the first attempt.
            params.put("authToken", mApp.getSessionId());
            params.put("userId", mApp.getUserId_2());

            // The query string is rebuilt from scratch from the updated map, because the first URL
            // object cannot be changed.
            getUrl = new StringBuilder("https://reader.example/readerapi/" + URL).append("?");

            for (Map.Entry<String, String> entry : params.entrySet()) {
                getUrl.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
            }

            URL obj1 = new URL(getUrl.toString());

            HttpsURLConnection con1 = (HttpsURLConnection) obj1.openConnection();
            con1.setRequestMethod("GET");
            con1.setRequestProperty("Accept-Charset", "UTF-8");

            con1.setHostnameVerifier(new HostnameVerifier() {

                @Override
                public boolean verify(String URL, SSLSession session) {

                    if ("https://reader.example/readerapi/".contains(URL)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(URL, session)) {
                        return true;
                    }
                    return false;
                }
            });

            int responStatus1 = con1.getResponseCode();

            // The retry reads the input stream below 400 and the error stream for 4xx and 5xx
            // replies.
            BufferedReader rd1;
            if (responStatus1 < HttpURLConnection.HTTP_BAD_REQUEST) {
                rd1 = new BufferedReader(new InputStreamReader(con1.getInputStream(), "UTF-8"));
            } else {
                rd1 = new BufferedReader(new InputStreamReader(con1.getErrorStream(), "UTF-8"));
            }

            message = IOUtils.toString(rd1);

            response = new ServiceResponse(message, responStatus1);
        } else {
            response = new ServiceResponse(message, responStatus);
        }

        return response;
    }

    /**
     * Adds the session keys, GETs the path and returns the body as bytes. The status is not
     * returned, so an error body comes back just like a successful one, and there is no time-out
     * retry.
     */
    public static byte[] doGetByteRequest(String URL, Map<String, String> params) throws IOException {

        ApplicationLevel mApp = ApplicationLevel.getInstance();

        params.put("orgId", mApp.getOrgId());
        params.put("userId", mApp.getUserId_2());
        params.put("authToken", mApp.getSessionId());
        params.put("mobile", "mobile");
        params.put("version", mApp.getAppVersion());


        StringBuilder getUrl = new StringBuilder("https://reader.example/readerapi/" + URL).append("?");

        for (Map.Entry<String, String> entry : params.entrySet()) {
            getUrl.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
        }

        GalridexLogger.info("URL=======", "https://reader.example/readerapi/" + URL);

        URL obj = new URL(getUrl.toString());

        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Accept-Charset", "UTF-8");

        con.setHostnameVerifier(new HostnameVerifier() {

            @Override
            public boolean verify(String URL, SSLSession session) {

                if ("https://reader.example/readerapi/".contains(URL)
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(URL, session)) {
                    return true;
                }
                return false;
            }
        });

        byte[] data;

        int responStatus = con.getResponseCode();

        if (responStatus == HttpURLConnection.HTTP_OK) {
            data = IOUtils.toByteArray(con.getInputStream());
        } else {
            data = IOUtils.toByteArray(con.getErrorStream());
        }

        return data;

    }

    /**
     * Takes a complete URL instead of a path under the fixed base, adds no session keys and leaves
     * the caller's map unchanged. It sends one GET with no retry and uses the verifier that also
     * accepts the storage host.
     */
    public static ServiceResponse doGetRequestFromUrl(final String URL, final Map<String, String> params) throws IOException {

        StringBuilder getUrl = new StringBuilder(URL).append("?");

        for (Map.Entry<String, String> entry : params.entrySet()) {
            getUrl.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
        }

        URL obj = new URL(getUrl.toString());

        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Accept-Charset", "UTF-8");

        con.setHostnameVerifier(new HostnameVerifier() {

            @Override
            public boolean verify(String URL, SSLSession session) {

                String s3Url = "https://s3-ap-southeast-1.amazonaws.com";

                if (("https://reader.example/readerapi/".contains(URL) || s3Url.contains(URL))
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(URL, session)) {
                    return true;
                }
                return false;
            }
        });

        BufferedReader rd;

        int responStatus = con.getResponseCode();

        if (responStatus == HttpURLConnection.HTTP_OK) {
            rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        } else {
            rd = new BufferedReader(new InputStreamReader(con.getErrorStream(), "UTF-8"));
        }

        String message = IOUtils.toString(rd);

        return new ServiceResponse(message, responStatus);
    }

    /**
     * Logs in with the credentials stored by SessionUtility and, on a 200 reply, stores the
     * returned org id, user id and session token in ApplicationLevel. The shared flag is set at
     * the start and cleared once the reply has been handled, even when parsing throws.
     */
    private static void doLoginTask() throws JSONException {

        isLoginTaskInProgress = true;
        // Placeholder reply with an empty body, so an IOException from the post below leaves this
        // status in place.
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        ApplicationLevel mApp = ApplicationLevel.getInstance();

        SessionUtility session = SessionUtility.getInstance(mApp.getApplicationContext());

        HashMap<String, String> userData = session.getUserDetails();

        Map<String, String> inputMap = new HashMap<>();

        // The id is cleared before the post. Threads polling in doGetRequest keep waiting until a
        // new id is stored or the flag drops, and the login form itself goes out with an empty
        // authToken.
        mApp.setSessionId("");

        inputMap.put("email", userData.get("email"));
        inputMap.put("password", userData.get("password"));
        inputMap.put("app", "android");
        inputMap.put("deviceId", Utility.getDeviceId(mApp.getApplicationContext()));
        inputMap.put("model", mApp.getDeviceName());
        inputMap.put("osversion", mApp.getOsVersion());

        // pubId is sent only when a non-empty institute id is stored.
        if (session.getInstituteLoginPubId().length() > 0) {
            inputMap.put("pubId", session.getInstituteLoginPubId());
        }

        try {
            response = doPostRequest("login", inputMap);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A 200 body must be JSON holding _id, userId and authToken. A missing key throws
        // JSONException, and the finally block below still resets the flag.
        try {
            // Any status other than 200 leaves the session id empty.
            if (response.getStatusCode() == 200) {
                JSONObject jsonObject = new JSONObject(response.getResponse());
                mApp.setOrgId(jsonObject.getString("_id"));
                mApp.setUserId(jsonObject.getString("userId"));
                mApp.setSessionId(jsonObject.getString("authToken"));
            }
        } finally {
            isLoginTaskInProgress = false;
        }
    }
}
