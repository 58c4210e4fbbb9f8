/*
 * Part of the backend stand-in: a stand-in for Branch's link API at https://api.branch.io/, which
 * the served Branch SDK calls to register the app's sessions and to make share links. It makes a
 * short link from each link request's data, keeps the link's data for the life of the server, and
 * gives that data back to a session that the link opened.
 */
package readerbackend;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Branch's API: v1/install and v1/open (sessions), v1/url (links); other events are accepted. */
final class BranchApi implements ReaderBackend.Area {

    static final String HOST = "api.branch.io";
    /** The domain of the links this stand-in makes (Branch gives each app one of its own). */
    static final String LINK_DOMAIN = "reader.app.link";

    /** The links made so far, each with its data. */
    private final Map<String, JSONObject> links = new LinkedHashMap<>();

    @Override
    public synchronized void reset() {
        links.clear();
    }

    @Override
    public synchronized ReaderBackend.Reply handle(ReaderBackend.Request r) throws JSONException {
        List<String> s = r.segments;
        if (s.isEmpty() || !s.get(0).equals(HOST)) {
            return null;
        }
        JSONObject request;
        try {
            request = new JSONObject(r.text);
        } catch (JSONException e) {
            request = new JSONObject();
        }
        if (!request.optString("branch_key").startsWith("key_")) {
            return ReaderBackend.Reply.json(400, new JSONObject().put("error",
                    new JSONObject().put("code", 400).put("message", "Invalid or missing branch_key")));
        }
        if (r.is("POST", HOST, "v1", "url")) {
            return ReaderBackend.Reply.json(200, new JSONObject().put("url", link(request)));
        }
        if (r.is("POST", HOST, "v1", "install") || r.is("POST", HOST, "v1", "open")) {
            return ReaderBackend.Reply.json(200, session(request, s.get(2).equals("install")));
        }
        return ReaderBackend.Reply.json(200, new JSONObject());
    }

    /**
     * POST v1/url: a link made from the request's data (its "data" and its channel, feature,
     * campaign and stage as Branch's "~" analytics fields); the same data gives the same link.
     */
    private String link(JSONObject request) throws JSONException {
        Object given = request.opt("data");
        JSONObject data = given instanceof JSONObject ? (JSONObject) given
                : given instanceof String && !((String) given).isEmpty() ? new JSONObject((String) given) : new JSONObject();
        for (String field : new String[] {"channel", "feature", "campaign", "stage"}) {
            if (!request.optString(field).isEmpty()) {
                data.put("~" + field, request.getString(field));
            }
        }
        String code = Integer.toString(data.toString().hashCode() & 0x7fffffff, 36);
        String link = "https://" + LINK_DOMAIN + "/" + code;
        links.put(link, data.put("~referring_link", link));
        return link;
    }

    /**
     * POST v1/install or v1/open: a new session; when a link of ours opened the app (sent as
     * link_identifier, android_app_link_url or external_intent_uri), its data with
     * +clicked_branch_link true.
     */
    private JSONObject session(JSONObject request, boolean install) throws JSONException {
        JSONObject data = null;
        for (String field : new String[] {"link_identifier", "android_app_link_url", "external_intent_uri"}) {
            String opened = request.optString(field).split("\\?")[0];
            if (links.containsKey(opened)) {
                data = new JSONObject(links.get(opened).toString());
            }
        }
        if (data == null) {
            data = new JSONObject();
        }
        data.put("+clicked_branch_link", data.has("~referring_link"));
        data.put("+is_first_session", install);
        String device = request.optString("hardware_id", UUID.randomUUID().toString());
        String identity = Integer.toString(device.hashCode() & 0x7fffffff, 36);
        return new JSONObject()
                .put("session_id", UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ROOT))
                .put("identity_id", identity)
                .put("device_fingerprint_id", device)
                .put("link", "https://" + LINK_DOMAIN + "/a/" + request.getString("branch_key") + "?%24identity_id=" + identity)
                .put("data", data.toString());
    }
}
