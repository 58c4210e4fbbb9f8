/*
 * Part of the backend stand-in (a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves): courses. The courses' items and content are in data/courses.json, keyed
 * by the catalogue's course ids. Per user and course it keeps each item's progress (done or not, the
 * seconds spent, a video's position, an activity's answers), seeded from the same file, and builds
 * the course report from it: the first item is open, and each next one once the one before is done.
 * It serves the covers (learn.galridex.com), a course with its report, the items (articles,
 * activities, HLS videos, YouTube links, discussion tasks, the quiz's checks), the certificate, and
 * the course download (learn.courses.example), encrypted as the app's CourseDecryptManager reads it
 * (see ContentKeys), with its device records.
 */
package readerbackend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CoursesApi implements ReaderBackend.Area {

    private static final String RESOURCE = "galridex:resource";
    private static final String ITEMS = "galridex:items";
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** The fields of an item that only the server reads. */
    private static final List<String> SERVER_FIELDS = Arrays.asList("content", "transcript", "youtubeLink", "videoType");

    private final Store store;
    private final Catalogue catalogue;
    private final Library library;
    private final DiscussionsApi discussions;
    private final AssessmentsApi assessments;
    private JSONObject courses;
    /** "userId courseId" -> {items: {itemId: progress}, preCoursePercent?, postCoursePercent?}. */
    private final Map<String, JSONObject> progress = new HashMap<>();

    CoursesApi(Store store, Catalogue catalogue, Library library, DiscussionsApi discussions, AssessmentsApi assessments)
            throws IOException {
        this.store = store;
        this.catalogue = catalogue;
        this.library = library;
        this.discussions = discussions;
        this.assessments = assessments;
        reset();
    }

    @Override
    public synchronized void reset() throws IOException {
        progress.clear();
        try {
            JSONObject data = Store.readJson(store.dataDir().resolve("courses.json"));
            courses = data.getJSONObject("courses");
            JSONObject users = data.getJSONObject("progress");
            for (Iterator<String> u = users.keys(); u.hasNext();) {
                String userId = u.next();
                for (Iterator<String> c = users.getJSONObject(userId).keys(); c.hasNext();) {
                    String courseId = c.next();
                    progress.put(userId + " " + courseId, Store.copy(users.getJSONObject(userId).getJSONObject(courseId)));
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad data file courses.json: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized ReaderBackend.Reply handle(ReaderBackend.Request r) throws JSONException, IOException {
        List<String> s = r.segments;
        String courseId = s.size() > 2 && s.get(0).equals("courses") ? s.get(1)
                : s.size() == 4 && s.get(0).equals("offline") && s.get(1).startsWith("course") ? s.get(2) : null;
        JSONObject course = courseId == null ? null : courses.optJSONObject(courseId);
        if (course == null) {
            return null;
        }
        if (r.is("GET", "courses", "*", "cover")) {
            return cover(courseId);
        }
        ReaderBackend.Reply failure = ReaderBackend.sessionFailure(store, r);
        if (failure != null) {
            return failure;
        }
        String userId = r.param("userId");
        if (!library.owns(userId, "courses", courseId)) {
            return ReaderBackend.Reply.message(403, "This course is not in your library");
        }
        if (r.is("POST", "offline", "courses", "*", "remove")) {
            return LibraryApi.removed(store, r, userId, "course", courseId);
        }
        if (validTill(courseId) <= Store.now()) {
            return ReaderBackend.Reply.message(403, "This course has expired");
        }
        List<JSONObject> items = items(course);
        JSONObject state = state(userId, courseId);
        takeInWorkDoneElsewhere(userId, courseId, items, state);
        if (r.is("GET", "courses", "*", "get")) {
            return ReaderBackend.Reply.json(200, courseJson(courseId, course).put("reports", report(items, state)));
        }
        if (r.is("GET", "courses", "*", "report", "get")) {
            return ReaderBackend.Reply.json(200, report(items, state));
        }
        if (r.is("POST", "courses", "*", "report", "update")) {
            return updateReport(r, items, state);
        }
        if (r.is("GET", "courses", "*", "certificate", "download")) {
            return certificate(userId, courseId, course, items, state);
        }
        if (r.is("GET", "offline", "course", "*", "download")) {
            if (!LibraryApi.deviceMayHold(store, userId, "course", courseId, r.param("deviceId"))) {
                return ReaderBackend.Reply.message(403, "You have exceeded the device limit for this course");
            }
            return new ReaderBackend.Reply(200, "application/octet-stream", download(courseId, courseJson(courseId, course), items));
        }
        if (r.is("POST", "offline", "courses", "*", "downloaded")) {
            return LibraryApi.downloaded(store, r, userId, "course", courseId);
        }
        boolean timeUpdate = r.is("POST", "courses", "*", "time", "update");
        String itemId = timeUpdate ? r.param("itemId") : s.size() > 3 ? s.get(3) : "";
        int index = indexOf(items, itemId);
        if (index < 0) {
            return ReaderBackend.Reply.message(404, "No item " + itemId + " in this course");
        }
        if (!enabled(items, state, index)) {
            return ReaderBackend.Reply.message(403, "This item is locked until the one before it is done");
        }
        return item(r, courseId, items.get(index), itemState(state, itemId), timeUpdate);
    }

    /** The endpoints on one open item; null (not this area's) when the path does not fit its type. */
    private ReaderBackend.Reply item(ReaderBackend.Request r, String courseId, JSONObject item, JSONObject done,
            boolean timeUpdate) throws JSONException {
        String type = item.getString("type");
        if (timeUpdate) {
            // POST courses/{id}/time/update {itemId, time}: seconds spent on the item
            done.put("totalTime", done.optLong("totalTime") + Long.parseLong(r.param("time").trim()));
            return ReaderBackend.Reply.message(200, "Time updated");
        }
        String kind = r.segments.get(2);
        String last = r.segments.get(r.segments.size() - 1);
        if (kind.equals("articles") && last.equals("get") && (type.equals("article") || type.equals("activity"))) {
            // reading an article is doing it; an activity is done when its answers are submitted
            if (type.equals("article")) {
                done.put("completed", true);
            }
            return new ReaderBackend.Reply(200, "text/html; charset=utf-8", item.getString("content"));
        }
        if (kind.equals("activities") && last.equals("submit") && type.equals("activity")) {
            JSONObject answers = ReaderBackend.parseJsonParam(r, "data");
            if (answers == null) {
                return ReaderBackend.Reply.message(400, "data must be a JSON object");
            }
            done.put("activityData", answers).put("completed", true);
            return ReaderBackend.Reply.message(200, "Activity saved");
        }
        if (kind.equals("videos") && type.equals("video")) {
            boolean upload = item.getString("videoType").equals("upload");
            if (last.equals("get") && r.segments.size() == 5) {
                JSONObject video = new JSONObject().put("galridex:type", item.getString("videoType"));
                if (!upload) {
                    // a YouTube video plays outside the app: opening it is watching it
                    video.put("galridex:youtubeLink", item.getString("youtubeLink"));
                    done.put("completed", true);
                }
                return ReaderBackend.Reply.json(200, new JSONObject().put(RESOURCE, video));
            }
            if (last.equals("update") && r.method.equals("POST")) {
                // POST courses/{id}/videos/{item}/progress/update {seekTime (ms), completed}
                done.put("seekTime", Long.parseLong(r.param("seekTime").trim()));
                if (Boolean.parseBoolean(r.param("completed"))) {
                    done.put("completed", true);
                }
                return ReaderBackend.Reply.message(200, "Progress updated");
            }
            if (upload && r.segments.size() == 5) {
                return hlsFile(r, courseId, item, last);
            }
        }
        if (kind.equals("assessments") && type.equals("assessment")) {
            if (last.equals("isValid")) {
                return ReaderBackend.Reply.json(200, new JSONObject().put("isValid", true));
            }
            if (last.equals("isAttempted")) {
                return done.optBoolean("attempted") ? ReaderBackend.Reply.json(200, new JSONObject().put("isAttempted", true))
                        : ReaderBackend.Reply.message(404, "This quiz has not been attempted");
            }
        }
        if (kind.equals(type) && last.equals("get") && type.endsWith("discussion")) {
            return ReaderBackend.Reply.json(200, Store.copy(done).put("id", item.getString("id")));
        }
        return null;
    }

    /**
     * The items done in other areas, in order: a discussion task is done by the user's post (or
     * comment) made for it; a quiz is attempted once submitted, and done once passed, or at once
     * for a pre-course quiz, whose percentage the report keeps, as it keeps a passed post-course one's.
     */
    private void takeInWorkDoneElsewhere(String userId, String courseId, List<JSONObject> items, JSONObject state)
            throws JSONException {
        for (int i = 0; i < items.size(); i++) {
            String type = items.get(i).getString("type");
            String id = items.get(i).getString("id");
            JSONObject done = itemState(state, id);
            if (!enabled(items, state, i)) {
                return;
            }
            if (type.endsWith("discussion") && !done.optBoolean("completed")) {
                JSONObject contribution = discussions.courseContribution(userId, courseId, id, type.equals("replydiscussion"));
                if (contribution != null) {
                    done.put("completed", true).put("postId", contribution.getString("postId"))
                            .put("commentId", contribution.optString("commentId"));
                }
            } else if (type.equals("assessment")) {
                JSONObject result = assessments.courseQuizResult(userId, id);
                if (result != null) {
                    boolean pre = result.getString("stage").equals("preCourse");
                    boolean passed = result.getBoolean("passed");
                    done.put("attempted", true).put("completed", done.optBoolean("completed") || pre || passed);
                    if (pre || passed && result.getString("stage").equals("postCourse")) {
                        state.put(pre ? "preCoursePercent" : "postCoursePercent", result.getInt("percent"));
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ course and report

    /** The course as the app reads it: title, items (without the server's fields), validity. */
    private JSONObject courseJson(String courseId, JSONObject course) throws JSONException {
        JSONObject resource = new JSONObject()
                .put("galridex:title", catalogue.item("courses", courseId).getJSONObject(RESOURCE).optString("galridex:title"))
                .put(ITEMS, publicItems(course.getJSONArray(ITEMS)))
                .put("galridex:validity", Math.max(0, (validTill(courseId) - Store.now()) / DAY))
                .put("galridex:courseLevel", course.getString("galridex:courseLevel"))
                .put("galridex:courseCredits", course.getString("galridex:courseCredits"));
        return new JSONObject().put("_id", courseId).put(RESOURCE, resource)
                .put("discussionCircles", course.getJSONArray("discussionCircles"));
    }

    private static JSONArray publicItems(JSONArray items) throws JSONException {
        JSONArray shown = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = Store.copy(items.getJSONObject(i));
            for (String field : SERVER_FIELDS) {
                item.remove(field);
            }
            if (item.has("items")) {
                item.put("items", publicItems(item.getJSONArray("items")));
            }
            shown.put(item);
        }
        return shown;
    }

    /**
     * The user's report of a course: per item in order {id, completed, enabled, totalTime (s), and
     * as they apply seekTime (ms), videoType, activityData, postId, commentId}; progress (per cent of
     * the items done), completed (all done), totalTime and the pre/post-course percentages.
     */
    private static JSONObject report(List<JSONObject> items, JSONObject state) throws JSONException {
        JSONArray courseItems = new JSONArray();
        long totalTime = 0;
        int done = 0;
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.get(i);
            JSONObject p = itemState(state, item.getString("id"));
            JSONObject entry = new JSONObject().put("id", item.getString("id"))
                    .put("completed", p.optBoolean("completed")).put("enabled", enabled(items, state, i))
                    .put("totalTime", p.optLong("totalTime"));
            if (item.getString("type").equals("video")) {
                entry.put("videoType", item.getString("videoType")).put("seekTime", p.optLong("seekTime"));
            }
            for (String field : new String[] {"activityData", "postId", "commentId"}) {
                if (p.has(field)) {
                    entry.put(field, p.get(field));
                }
            }
            courseItems.put(entry);
            totalTime += p.optLong("totalTime");
            done += p.optBoolean("completed") ? 1 : 0;
        }
        JSONObject report = new JSONObject().put("courseItems", courseItems).put("totalTime", totalTime)
                .put("progress", done * 100 / items.size()).put("completed", done == items.size());
        for (String field : new String[] {"preCoursePercent", "postCoursePercent"}) {
            if (state.has(field)) {
                report.put(field, state.getInt(field));
            }
        }
        return report;
    }

    /**
     * POST courses/{id}/report/update {data = JSON {totalTime, progress, completed, courseItems}}:
     * a downloaded course's report, kept on the device while offline. Per item the longer time, the
     * position and answers sent, and done when it was done there, in order.
     */
    private static ReaderBackend.Reply updateReport(ReaderBackend.Request r, List<JSONObject> items, JSONObject state)
            throws JSONException {
        JSONObject data = ReaderBackend.parseJsonParam(r, "data");
        JSONArray sent = data == null ? null : data.optJSONArray("courseItems");
        if (sent == null) {
            return ReaderBackend.Reply.message(400, "data must hold the courseItems");
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject up = null;
            for (int j = 0; j < sent.length(); j++) {
                if (sent.getJSONObject(j).optString("id").equals(items.get(i).getString("id"))) {
                    up = sent.getJSONObject(j);
                }
            }
            if (up == null) {
                continue;
            }
            JSONObject p = itemState(state, items.get(i).getString("id"));
            p.put("totalTime", Math.max(p.optLong("totalTime"), up.optLong("totalTime")));
            for (String field : new String[] {"seekTime", "activityData"}) {
                if (up.has(field)) {
                    p.put(field, up.get(field));
                }
            }
            if (up.optBoolean("completed") && enabled(items, state, i)) {
                p.put("completed", true);
            }
        }
        return ReaderBackend.Reply.json(200, report(items, state));
    }

    /** GET courses/{id}/certificate/download: a PDF for a course the user has completed. */
    private ReaderBackend.Reply certificate(String userId, String courseId, JSONObject course, List<JSONObject> items,
            JSONObject state) throws JSONException, IOException {
        if (!report(items, state).getBoolean("completed")) {
            return ReaderBackend.Reply.message(403, "The certificate comes when the course is completed");
        }
        String text = "Certificate of completion\n\n" + store.userById(userId).optString("fname") + "\nhas completed the course\n"
                + catalogue.item("courses", courseId).getJSONObject(RESOURCE).optString("galridex:title")
                + "\nand earned " + course.getString("galridex:courseCredits") + " credits.\n\n"
                + new SimpleDateFormat("dd-MM-yyyy").format(new Date(Store.now()));
        return new ReaderBackend.Reply(200, "application/pdf", LibraryApi.pdf(java.util.Collections.singletonList(text), null));
    }

    // ------------------------------------------------------------------ files

    /** GET courses/{id}/cover (learn.galridex.com): a plain cover in a colour of the course's own. */
    private static ReaderBackend.Reply cover(String courseId) throws IOException {
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((courseId.hashCode() & 0xFF) / 255f, 0.6f, 0.7f)));
        g.fillRect(0, 0, 120, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new ReaderBackend.Reply(200, "image/png", out.toByteArray());
    }

    /**
     * An uploaded video's HLS files online (learn.example): index.m3u8, whose key and segment URIs
     * carry the request's credentials, key.dat (the plain AES-128 key) and seg0.ts.
     */
    private ReaderBackend.Reply hlsFile(ReaderBackend.Request r, String courseId, JSONObject item, String name)
            throws JSONException {
        String videoId = item.getString("id");
        switch (name) {
            case "index.m3u8":
                String base = "https://learn.example/readerapi/courses/" + courseId + "/videos/" + videoId + "/";
                String query = "?authToken=" + r.param("authToken") + "&userId=" + r.param("userId") + "&orgId=" + r.param("orgId");
                return new ReaderBackend.Reply(200, "application/vnd.apple.mpegurl", playlist(base, query));
            case "key.dat":
                return new ReaderBackend.Reply(200, "application/octet-stream", hlsKey(courseId, videoId));
            case "seg0.ts":
                return new ReaderBackend.Reply(200, "video/mp2t", segment(courseId, item));
            default:
                return ReaderBackend.Reply.message(404, "No file " + name + " in this video");
        }
    }

    private static String playlist(String base, String query) {
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"" + base + "key.dat" + query + "\"\n"
                + "#EXTINF:10.0,\n" + base + "seg0.ts" + query + "\n#EXT-X-ENDLIST\n";
    }

    /** The video's AES-128 key: the first 16 bytes of a SHA-1 of the course and video ids. */
    private static byte[] hlsKey(String courseId, String videoId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(("hls/" + courseId + "/" + videoId).getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(digest, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one HLS segment: the transcript, encrypted as HLS does (AES-128-CBC, IV the sequence number 0). */
    private static byte[] segment(String courseId, JSONObject item) throws JSONException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hlsKey(courseId, item.getString("id")), "AES"),
                    new IvParameterSpec(new byte[16]));
            return cipher.doFinal(item.getString("transcript").getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * GET offline/course/{id}/download {deviceId, orgId, userId, authToken}: the course as a zip that
     * the app unpacks into its course folder: <courseId>.json (the course), <itemId>.json per article
     * or activity ({galridex:resource: {galridex:content}}), each encrypted with its name's key, and
     * per uploaded video <videoId>/index.m3u8, its key <videoId>/key.dat (encrypted) and seg0.ts.
     */
    private static byte[] download(String courseId, JSONObject course, List<JSONObject> items)
            throws JSONException, IOException {
        Map<String, byte[]> files = new java.util.LinkedHashMap<>();
        files.put(courseId + ".json", ContentKeys.encryptCourseFile(courseId, courseId + ".json", bytes(course)));
        for (JSONObject item : items) {
            String id = item.getString("id");
            if (item.has("content")) {
                JSONObject file = new JSONObject().put(RESOURCE, new JSONObject().put("galridex:content", item.getString("content")));
                files.put(id + ".json", ContentKeys.encryptCourseFile(courseId, id + ".json", bytes(file)));
            } else if (item.has("transcript")) {
                files.put(id + "/index.m3u8", playlist("", "").getBytes(StandardCharsets.UTF_8));
                files.put(id + "/key.dat", ContentKeys.encryptCourseFile(courseId, id + "/key.dat", hlsKey(courseId, id)));
                files.put(id + "/seg0.ts", segment(courseId, item));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] bytes(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ state

    private long validTill(String courseId) throws JSONException {
        return Instant.parse(catalogue.item("courses", courseId).getString("validTill")).toEpochMilli();
    }

    /** The course's items in order, each one's own items right after it. */
    private static List<JSONObject> items(JSONObject course) throws JSONException {
        List<JSONObject> flat = new ArrayList<>();
        JSONArray top = course.getJSONArray(ITEMS);
        for (int i = 0; i < top.length(); i++) {
            flat.add(top.getJSONObject(i));
            JSONArray children = top.getJSONObject(i).optJSONArray("items");
            for (int j = 0; children != null && j < children.length(); j++) {
                flat.add(children.getJSONObject(j));
            }
        }
        return flat;
    }

    private static int indexOf(List<JSONObject> items, String itemId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).optString("id").equals(itemId)) {
                return i;
            }
        }
        return -1;
    }

    /** The first item is open; another once it or the one before it is done. */
    private static boolean enabled(List<JSONObject> items, JSONObject state, int index) throws JSONException {
        return index == 0 || itemState(state, items.get(index - 1).getString("id")).optBoolean("completed")
                || itemState(state, items.get(index).getString("id")).optBoolean("completed");
    }

    private JSONObject state(String userId, String courseId) throws JSONException {
        JSONObject state = progress.get(userId + " " + courseId);
        if (state == null) {
            state = new JSONObject().put("items", new JSONObject());
            progress.put(userId + " " + courseId, state);
        }
        return state;
    }

    private static JSONObject itemState(JSONObject state, String itemId) throws JSONException {
        JSONObject items = state.getJSONObject("items");
        if (!items.has(itemId)) {
            items.put(itemId, new JSONObject());
        }
        return items.getJSONObject(itemId);
    }
}
