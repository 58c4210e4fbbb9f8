/*
 * Part of the backend stand-in (a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves): discussions. The circles and seeded posts come from
 * data/discussions.json; posts, comments and hash tags that users add are kept in memory per
 * organisation and circle, and every list is computed from that state.
 */
package readerbackend;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The endpoints of the discussion screens, all for a logged-in user, who sees the posts of the
 * circles with discussions enabled that the user belongs to. A post is
 * {_id, post-html-text, ownerId, owner-info{_id, fname}, createdDate{$date}, tagged-circles,
 * hash-tags, tagged-users, comments[{_id, userId, comment-html-text, createdDate{$date},
 * comment-owner-info{_id, fname}}]}; the app takes comment-owner-info._id for the id that it deletes
 * the comment by, so it carries the comment's id.
 */
final class DiscussionsApi implements ReaderBackend.Area {

    private final Store store;
    private JSONArray circles;
    /** The posts of each organisation, oldest first. */
    private final Map<String, List<JSONObject>> postsByOrg = new LinkedHashMap<>();

    DiscussionsApi(Store store) throws IOException {
        this.store = store;
        reset();
    }

    @Override
    public synchronized void reset() throws IOException {
        postsByOrg.clear();
        try {
            JSONObject data = Store.readJson(store.dataDir().resolve("discussions.json"));
            circles = data.getJSONArray("circles");
            JSONArray posts = data.getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                JSONObject owner = store.userById(post.getString("ownerId"));
                orgPosts(owner.getString("orgId")).add(post);
            }
        } catch (JSONException | NullPointerException e) {
            throw new IOException("bad data file discussions.json: " + e, e);
        }
    }

    private List<JSONObject> orgPosts(String orgId) {
        List<JSONObject> posts = postsByOrg.get(orgId);
        if (posts == null) {
            posts = new ArrayList<>();
            postsByOrg.put(orgId, posts);
        }
        return posts;
    }

    @Override
    public synchronized ReaderBackend.Reply handle(ReaderBackend.Request r) throws JSONException {
        boolean mine = r.is("GET", "circles", "discussions", "enabled", "get") || r.is("GET", "activities", "organization", "*")
                || r.is("GET", "userfeed", "get") || r.is("GET", "commentedUserfeed", "get") || r.is("GET", "taggedUserfeed", "get")
                || r.is("GET", "userfeed", "*", "get") || r.is("GET", "activities", "users", "suggestions")
                || r.is("GET", "*", "trendinghashtags") || r.is("GET", "*", "hashtagfeed") || r.is("POST", "activities")
                || r.is("POST", "activities", "*", "addComment") || r.is("POST", "activities", "*", "delete")
                || r.is("POST", "comments", "*", "delete");
        if (!mine) {
            return null;
        }
        ReaderBackend.Reply failure = ReaderBackend.sessionFailure(store, r);
        if (failure != null) {
            return failure;
        }
        JSONObject user = store.userById(r.param("userId"));
        List<String> myCircles = circlesOf(user);
        List<JSONObject> visible = new ArrayList<>();
        for (JSONObject post : orgPosts(user.getString("orgId"))) {
            if (inAny(post.getJSONArray("tagged-circles"), myCircles) || post.getString("ownerId").equals(user.getString("_id"))) {
                visible.add(0, post);
            }
        }

        if (r.is("GET", "circles", "discussions", "enabled", "get")) {
            JSONArray data = new JSONArray();
            for (int i = 0; i < circles.length(); i++) {
                JSONObject circle = circles.getJSONObject(i);
                if (myCircles.contains(circle.getString("_id"))) {
                    data.put(new JSONObject().put("_id", circle.getString("_id")).put("name", circle.getString("name")));
                }
            }
            return ReaderBackend.Reply.json(200, new JSONObject().put("data", data));
        }
        if (r.is("GET", "activities", "organization", "*")) {
            if (!r.segments.get(2).equals(user.getString("orgId"))) {
                return ReaderBackend.Reply.message(403, "Not a member of this organization");
            }
            String circleId = r.param("circleId");
            if (!circleId.isEmpty() && !myCircles.contains(circleId)) {
                return ReaderBackend.Reply.message(403, "Not a member of circle " + circleId);
            }
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject post : visible) {
                if (circleId.isEmpty() || inAny(post.getJSONArray("tagged-circles"), java.util.Collections.singletonList(circleId))) {
                    list.add(post);
                }
            }
            return page(r, list);
        }
        if (r.is("GET", "userfeed", "get") || r.is("GET", "commentedUserfeed", "get") || r.is("GET", "taggedUserfeed", "get")) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject post : visible) {
                boolean commented = false;
                JSONArray comments = post.getJSONArray("comments");
                for (int i = 0; i < comments.length(); i++) {
                    commented |= comments.getJSONObject(i).getString("userId").equals(user.getString("_id"));
                }
                if (r.segments.get(0).equals("userfeed") ? post.getString("ownerId").equals(user.getString("_id"))
                        : r.segments.get(0).equals("commentedUserfeed") ? commented
                        : inAny(post.getJSONArray("tagged-users"), java.util.Collections.singletonList(user.getString("_id")))) {
                    list.add(post);
                }
            }
            return page(r, list);
        }
        if (r.is("GET", "*", "hashtagfeed")) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject post : visible) {
                if (hasTag(post, r.segments.get(0))) {
                    list.add(post);
                }
            }
            return page(r, list);
        }
        if (r.is("GET", "*", "trendinghashtags")) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JSONObject post : visible) {
                JSONArray tags = post.getJSONArray("hash-tags");
                for (int i = 0; i < tags.length(); i++) {
                    String tag = tags.getString(i).toLowerCase(Locale.ROOT);
                    counts.put(tag, counts.containsKey(tag) ? counts.get(tag) + 1 : 1);
                }
            }
            List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
            entries.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareTo(b.getKey()) : b.getValue() - a.getValue());
            JSONArray data = new JSONArray();
            int skip = number(r.param("skip"), 0);
            for (int i = skip; i < Math.min(entries.size(), skip + number(r.param("limit"), 100)); i++) {
                data.put(new JSONObject().put("_id", entries.get(i).getKey()).put("count", entries.get(i).getValue()));
            }
            return ReaderBackend.Reply.json(200, data);
        }
        if (r.is("GET", "activities", "users", "suggestions")) {
            String prefix = r.param("name").toLowerCase(Locale.ROOT);
            List<String> seen = new ArrayList<>();
            JSONArray data = new JSONArray();
            for (int i = 0; i < circles.length(); i++) {
                JSONObject circle = circles.getJSONObject(i);
                if (!myCircles.contains(circle.getString("_id"))) {
                    continue;
                }
                JSONArray members = circle.getJSONArray("members");
                for (int j = 0; j < members.length(); j++) {
                    JSONObject member = store.userById(members.getString(j));
                    String fname = member == null ? "" : member.optString("fname").toLowerCase(Locale.ROOT);
                    if (member != null && !seen.contains(member.getString("_id")) && !member.getString("_id").equals(user.getString("_id"))
                            && !prefix.isEmpty() && (fname.startsWith(prefix) || fname.contains(" " + prefix))) {
                        seen.add(member.getString("_id"));
                        data.put(new JSONObject().put("_id", member.getString("_id")).put("fname", member.optString("fname")));
                    }
                }
            }
            return ReaderBackend.Reply.json(200, new JSONObject().put("data", data));
        }
        if (r.is("POST", "activities")) {
            return post(r, user, myCircles);
        }

        // the endpoints on one post
        JSONObject post = null;
        String postId = r.segments.get(0).equals("comments") ? r.param("activityId") : r.segments.get(1);
        for (JSONObject p : visible) {
            if (p.getString("_id").equals(postId)) {
                post = p;
            }
        }
        if (post == null) {
            // another kind of activity (a reader's bookmark) is another area's to delete
            return r.is("POST", "activities", "*", "delete") ? null : ReaderBackend.Reply.message(404, "No discussion " + postId);
        }
        if (r.is("GET", "userfeed", "*", "get")) {
            return ReaderBackend.Reply.json(200, new JSONObject().put("data", new JSONArray().put(view(post))));
        }
        if (r.is("POST", "activities", "*", "delete")) {
            if (!post.getString("ownerId").equals(user.getString("_id"))) {
                return ReaderBackend.Reply.message(403, "Only its author can delete a discussion");
            }
            orgPosts(user.getString("orgId")).remove(post);
            return ReaderBackend.Reply.message(200, "Discussion deleted");
        }
        JSONArray comments = post.getJSONArray("comments");
        if (r.is("POST", "activities", "*", "addComment")) {
            if (r.param("commentHtml").trim().isEmpty()) {
                return ReaderBackend.Reply.message(400, "commentHtml is required");
            }
            JSONObject comment = new JSONObject().put("_id", store.newId()).put("userId", user.getString("_id"))
                    .put("comment-html-text", r.param("commentHtml")).put("createdDate", now());
            if (!r.param("courseId").isEmpty()) {
                comment.put("courseId", r.param("courseId")).put("courseItemId", r.param("courseItemId"));
            }
            comments.put(comment);
            return ReaderBackend.Reply.json(200, view(post));
        }
        // POST comments/{id}/delete {activityId}
        for (int i = 0; i < comments.length(); i++) {
            JSONObject comment = comments.getJSONObject(i);
            if (comment.getString("_id").equals(r.segments.get(1))) {
                if (!comment.getString("userId").equals(user.getString("_id"))) {
                    return ReaderBackend.Reply.message(403, "Only its author can delete a comment");
                }
                comments.remove(i);
                return ReaderBackend.Reply.message(200, "Comment deleted");
            }
        }
        return ReaderBackend.Reply.message(404, "No comment " + r.segments.get(1));
    }

    /** POST activities {postHtml, activityData = JSON, courseId?, courseItemId?}: a new discussion. */
    private ReaderBackend.Reply post(ReaderBackend.Request r, JSONObject user, List<String> myCircles) throws JSONException {
        JSONObject activity = ReaderBackend.parseJsonParam(r, "activityData");
        if (r.param("postHtml").replaceAll("<[^>]*>|&nbsp;", "").trim().isEmpty()) {
            return ReaderBackend.Reply.message(400, "postHtml is required");
        }
        if (activity == null || !"discussion".equals(activity.optString("activity-type"))) {
            return ReaderBackend.Reply.message(400, "activityData must be a discussion");
        }
        JSONArray tagged = activity.optJSONArray("tagged-circles");
        if (tagged == null || tagged.length() == 0) {
            return ReaderBackend.Reply.message(400, "tagged-circles is required");
        }
        for (int i = 0; i < tagged.length(); i++) {
            if (!myCircles.contains(tagged.getString(i))) {
                return ReaderBackend.Reply.message(403, "Not a member of circle " + tagged.getString(i));
            }
        }
        JSONObject post = new JSONObject().put("_id", store.newId()).put("ownerId", user.getString("_id"))
                .put("tagged-circles", tagged).put("post-html-text", r.param("postHtml"))
                .put("hash-tags", activity.has("hash-tags") ? activity.getJSONArray("hash-tags") : new JSONArray())
                .put("tagged-users", activity.has("tagged-users") ? activity.getJSONArray("tagged-users") : new JSONArray())
                .put("createdDate", now()).put("comments", new JSONArray());
        if (!r.param("courseId").isEmpty()) {
            post.put("courseId", r.param("courseId")).put("courseItemId", r.param("courseItemId"));
        }
        orgPosts(user.getString("orgId")).add(post);
        return ReaderBackend.Reply.json(200, view(post));
    }

    /**
     * The user's post (or, with comment, comment) made for a course's item, {postId, commentId?},
     * or null: the courses area counts the item done by it.
     */
    synchronized JSONObject courseContribution(String userId, String courseId, String itemId, boolean comment)
            throws JSONException {
        for (JSONObject post : orgPosts(store.userById(userId).getString("orgId"))) {
            JSONArray comments = post.getJSONArray("comments");
            for (int i = -1; i < comments.length(); i++) {
                JSONObject o = i < 0 ? post : comments.getJSONObject(i);
                if ((i >= 0) == comment && courseId.equals(o.optString("courseId")) && itemId.equals(o.optString("courseItemId"))
                        && userId.equals(o.optString(i < 0 ? "ownerId" : "userId"))) {
                    JSONObject found = new JSONObject().put("postId", post.getString("_id"));
                    return i < 0 ? found : found.put("commentId", o.getString("_id"));
                }
            }
        }
        return null;
    }

    /** The ids of the circles with discussions enabled that the user is a member of. */
    private List<String> circlesOf(JSONObject user) throws JSONException {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < circles.length(); i++) {
            JSONObject circle = circles.getJSONObject(i);
            if (circle.getString("orgId").equals(user.getString("orgId")) && circle.optBoolean("discussionsEnabled")
                    && inAny(circle.getJSONArray("members"), java.util.Collections.singletonList(user.getString("_id")))) {
                ids.add(circle.getString("_id"));
            }
        }
        return ids;
    }

    private static boolean inAny(JSONArray ids, List<String> among) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (among.contains(ids.getString(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTag(JSONObject post, String tag) throws JSONException {
        JSONArray tags = post.getJSONArray("hash-tags");
        for (int i = 0; i < tags.length(); i++) {
            if (tags.getString(i).equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    /** {"data": the list's page from skip, limit long}. */
    private ReaderBackend.Reply page(ReaderBackend.Request r, List<JSONObject> list) throws JSONException {
        JSONArray data = new JSONArray();
        int skip = number(r.param("skip"), 0);
        for (int i = skip; i < Math.min(list.size(), skip + number(r.param("limit"), 12)); i++) {
            data.put(view(list.get(i)));
        }
        return ReaderBackend.Reply.json(200, new JSONObject().put("data", data));
    }

    private static int number(String text, int otherwise) {
        try {
            return Math.max(0, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** The post as the app reads it: dates as {$date}, each author's name beside the ids. */
    private JSONObject view(JSONObject post) throws JSONException {
        JSONObject v = new JSONObject(post.toString());
        v.put("owner-info", info(post.getString("ownerId"), post.getString("ownerId")));
        v.put("createdDate", new JSONObject().put("$date", post.getString("createdDate")));
        JSONArray comments = v.getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            JSONObject c = comments.getJSONObject(i);
            c.put("comment-owner-info", info(c.getString("userId"), c.getString("_id")));
            c.put("createdDate", new JSONObject().put("$date", c.getString("createdDate")));
        }
        return v;
    }

    private JSONObject info(String userId, String id) throws JSONException {
        JSONObject user = store.userById(userId);
        return new JSONObject().put("_id", id).put("fname", user == null ? "" : user.optString("fname"));
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(Store.now()));
    }
}
