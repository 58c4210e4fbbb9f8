/*
 * Calls ApiClient directly against ReaderBackend. setUp stores a login session holding the email
 * and password, which is what a call that needs a login reads when it logs in by itself. One test
 * checks a successful login and a 403 with errorCode 100 for a wrong password. The other two check
 * that a user/get call still answers 200 and leaves a session id in ApplicationLevel, both after
 * the session has expired and when there was none.
 */
package com.galridex.reader.network;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.TestSupport;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import readerbackend.ReaderBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** ApiClient against the backend stand-in: the login call and the re-login rules. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private static final String EMAIL = "dhyeyaias-" + TestSupport.STUDENT_EMAIL;
    private ApplicationLevel mApp;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        mApp = ApplicationLevel.getInstance();
        // what a login leaves behind: the stored credentials that a re-login reads
        SessionUtility.getInstance(mApp).createLoginSession(EMAIL, TestSupport.STUDENT_PASSWORD, "", "", "",
                "", "", "theme", "dhyeyaias", "", "");
    }

    /**
     * A login is a POST to "login" with form fields email, password, app and deviceId. Only the
     * password varies between calls.
     */
    private ServiceResponse login(String password) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", EMAIL);
        params.put("password", password);
        params.put("app", "android");
        params.put("deviceId", "device-1");
        return ApiClient.doPostRequest("login", params);
    }

    @Test
    public void loginReturnsTheUserAndAWrongPasswordIsRefused() throws Exception {
        ServiceResponse ok = login(TestSupport.STUDENT_PASSWORD);
        assertEquals(200, ok.getStatusCode());
        JSONObject user = new JSONObject(ok.getResponse());
        assertEquals(EMAIL, user.getString("userEmail"));

        ServiceResponse refused = login("wrong");
        assertEquals(403, refused.getStatusCode());
        assertEquals(100, new JSONObject(refused.getResponse()).getInt("errorCode"));
    }

    @Test
    public void anExpiredSessionLogsInAgainAndRetriesOnce() throws Exception {
        JSONObject first = new JSONObject(login(TestSupport.STUDENT_PASSWORD).getResponse());
        // The first login's userId and authToken are copied into ApplicationLevel, as the app
        // keeps them after a login. expireSessions then makes the server refuse that token.
        mApp.setUserId(first.getString("userId"));
        mApp.setSessionId(first.getString("authToken"));
        ReaderBackend.expireSessions();

        Map<String, String> params = new HashMap<String, String>();
        params.put("email", EMAIL);
        // With the third argument true, the test expects the refused call to log in again from the
        // stored session and repeat the request. The 200 and the changed session id show that both
        // steps happened.
        ServiceResponse response = ApiClient.doGetRequest("user/get", params, true);

        assertEquals(200, response.getStatusCode());
        assertEquals(EMAIL, new JSONObject(response.getResponse()).getString("email"));
        assertNotEquals(first.getString("authToken"), mApp.getSessionId());
    }

    @Test
    public void aRequestThatNeedsLoginLogsInFirstWithoutASession() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", EMAIL);
        ServiceResponse response = ApiClient.doGetRequest("user/get", params, true);

        assertEquals(200, response.getStatusCode());
        // No session was set before this call, so a non-empty id afterwards shows that a login ran
        // first.
        assertNotEquals("", mApp.getSessionId());
    }
}
