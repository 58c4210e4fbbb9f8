/*
 * Part of the backend stand-in (a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves): the user's own profile. Saving the profile's fields, uploading a
 * profile picture, and serving the picture back on the profile hosts (app.example, portal.example,
 * learn.example), also as the thumbnail that discussions show (the stand-in keeps one size).
 * Seed pictures are the files data/profile-pictures/<userId>.png; uploads are kept in memory.
 */
package readerbackend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST users/{id}/profile, POST users/{id}/uploadpic and GET profile/{id}/pic or thumb. All need the
 * session of a logged-in user; only the user may change the own profile. Any logged-in user may see
 * a picture: its URL names the viewer (DiscussionFragment, CommentDetailActivity) or the owner
 * (TrendingFeedsActivity) as userId, with the viewer's token, so the token names the viewer.
 */
final class ProfileApi implements ReaderBackend.Area {

    /** The fields every user may edit; the organisation's userProfileFields add their editable keys. */
    private static final String[] OWN_FIELDS = {"fname", "address", "phone"};
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?i)content-type:\\s*(\\S+)");

    private final Store store;
    /** Per user id: the picture's bytes and its content type. */
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Map<String, String> pictureTypes = new HashMap<>();

    ProfileApi(Store store) throws IOException {
        this.store = store;
        reset();
    }

    @Override
    public synchronized void reset() throws IOException {
        pictures.clear();
        pictureTypes.clear();
        Path dir = store.dataDir().resolve("profile-pictures");
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.png")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                String userId = name.substring(0, name.length() - ".png".length());
                pictures.put(userId, Files.readAllBytes(file));
                pictureTypes.put(userId, "image/png");
            }
        }
    }

    @Override
    public ReaderBackend.Reply handle(ReaderBackend.Request r) throws JSONException {
        boolean save = r.is("POST", "users", "*", "profile");
        boolean upload = r.is("POST", "users", "*", "uploadpic");
        boolean picture = r.is("GET", "profile", "*", "pic") || r.is("GET", "profile", "*", "thumb");
        if (!save && !upload && !picture) {
            return null;
        }
        if (picture) {
            Map<String, String> params = new HashMap<>(r.params);
            params.put("userId", store.userIdOfToken(r.param("authToken")));
            r = new ReaderBackend.Request(r.method, r.segments, params, r.body, r.contentType, r.text);
        }
        ReaderBackend.Reply failure = ReaderBackend.sessionFailure(store, r);
        if (failure != null) {
            return failure;
        }
        String userId = r.segments.get(1);
        JSONObject user = store.userById(userId);
        if (user == null) {
            return ReaderBackend.Reply.message(404, "No user with id " + userId);
        }
        if (picture) {
            return picture(userId);
        }
        if (!userId.equals(r.param("userId"))) {
            return ReaderBackend.Reply.message(403, "Not allowed to change another user's profile");
        }
        return save ? saveProfile(r, user) : uploadPicture(r, userId);
    }

    /**
     * userData = JSON of the fields to set. The user's own fields and the organisation's editable
     * profile fields are stored as strings; other keys (read-only fields the screen sends back as
     * they were) are left as they are. Replies with the user as user/get shows it.
     */
    private ReaderBackend.Reply saveProfile(ReaderBackend.Request r, JSONObject user) throws JSONException {
        JSONObject userData = ReaderBackend.parseJsonParam(r, "userData");
        if (userData == null) {
            return ReaderBackend.Reply.message(400, "userData must be a JSON object");
        }
        Set<String> editable = new HashSet<>(Arrays.asList(OWN_FIELDS));
        JSONObject org = store.orgById(user.optString("orgId"));
        JSONArray fields = org == null ? null : org.optJSONArray("userProfileFields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (field.optBoolean("isEditable")) {
                editable.add(field.optString("key"));
            }
        }
        synchronized (store) {
            Iterator<String> keys = userData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (editable.contains(key)) {
                    user.put(key, userData.optString(key).trim());
                }
            }
        }
        return ReaderBackend.Reply.json(200, store.publicUser(user));
    }

    /** A multipart body whose part "file" is the new picture. */
    private ReaderBackend.Reply uploadPicture(ReaderBackend.Request r, String userId) {
        int at = r.contentType.indexOf("boundary=");
        if (!r.contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") || at < 0) {
            return ReaderBackend.Reply.message(400, "A multipart body is required");
        }
        String boundary = r.contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
        byte[] body = new byte[r.body.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(r.body, 0, body, 2, r.body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find() && name.group(1).equals("file") && next > headersEnd + 4) {
                byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next);
                Matcher type = PART_TYPE.matcher(headers);
                synchronized (this) {
                    pictures.put(userId, data);
                    pictureTypes.put(userId, type.find() && type.group(1).startsWith("image/") ? type.group(1) : "image/png");
                }
                return ReaderBackend.Reply.message(200, "Profile picture updated");
            }
            start = next;
        }
        return ReaderBackend.Reply.message(400, "The part \"file\" with the picture is missing");
    }

    private synchronized ReaderBackend.Reply picture(String userId) {
        byte[] data = pictures.get(userId);
        if (data == null) {
            return ReaderBackend.Reply.message(404, "No profile picture");
        }
        return new ReaderBackend.Reply(200, pictureTypes.get(userId), data);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
