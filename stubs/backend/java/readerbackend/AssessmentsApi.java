/*
 * Part of the backend stand-in (a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves): tests (assessments). Their questions, answer keys, subjects, chapters and
 * time windows are in data/assessments.json, keyed by the catalogue's assessment ids; a user may take
 * the tests the Library gives him, directly or through a package, and a course's quiz within the
 * course. Per user it keeps the answers saved during an attempt and each submission; a submission
 * is scored from the key (3 marks a right answer, minus 1 a wrong one, as the app's instructions
 * say) and the reports and solutions are built from it.
 */
package readerbackend;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The tests' endpoints: My Assessments' lists, a test to take, saving and submitting, reports. */
final class AssessmentsApi implements ReaderBackend.Area {

    private static final int RIGHT_MARKS = 3;
    private static final int WRONG_MARKS = -1;
    private static final long MINUTE = 60000L;

    private final Path dataDir;
    private final Store store;
    private final Catalogue catalogue;
    private final Library library;
    private JSONObject tests;
    /** When the data were (re)loaded: the live tests' windows count from it. */
    private long loadedAt;
    /** "userId testId" -> the answers saved during the attempt in progress {selectedOptions, totalTime}. */
    private final Map<String, JSONObject> inProgress = new HashMap<>();
    /** "userId testId" -> the user's last submission {_id, selectedOptions, totalTime, submittedAt}. */
    private final Map<String, JSONObject> submissions = new LinkedHashMap<>();

    AssessmentsApi(Store store, Catalogue catalogue, Library library) throws IOException {
        this.dataDir = store.dataDir();
        this.store = store;
        this.catalogue = catalogue;
        this.library = library;
        reset();
    }

    @Override
    public synchronized void reset() throws IOException {
        inProgress.clear();
        submissions.clear();
        loadedAt = Store.now();
        try {
            JSONObject data = Store.readJson(dataDir.resolve("assessments.json"));
            tests = data.getJSONObject("tests");
            JSONObject byUser = data.getJSONObject("submissions");
            for (String userId : keys(byUser)) {
                JSONObject byTest = byUser.getJSONObject(userId);
                for (String testId : keys(byTest)) {
                    JSONObject submission = Store.copy(byTest.getJSONObject(testId));
                    submission.put("_id", store.newId());
                    submission.put("submittedAt", loadedAt);
                    submissions.put(userId + " " + testId, submission);
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad data file assessments.json: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized ReaderBackend.Reply handle(ReaderBackend.Request r) throws JSONException {
        boolean mine = r.is("GET", "v1", "users", "assessments", "subjects")
                || r.is("GET", "v1", "users", "assessments", "subjects", "*")
                || r.is("GET", "users", "assessments", "upcoming")
                || r.is("GET", "assessments", "users", "recent")
                || r.is("GET", "assessments", "goalName", "report")
                || r.is("GET", "v1", "assessments", "*")
                || r.is("POST", "assessments", "*", "questions", "attempted", "update")
                || r.is("POST", "v1", "assessments", "*", "submit")
                || r.is("GET", "v1", "assessments", "*", "users")
                || r.is("GET", "assessments", "*", "info");
        if (!mine) {
            return null;
        }
        ReaderBackend.Reply failure = ReaderBackend.sessionFailure(store, r);
        if (failure != null) {
            return failure;
        }
        String userId = r.param("userId");
        if (r.segments.get(0).equals("v1") && r.segments.get(1).equals("users")) {
            return r.segments.size() == 4 ? subjects(userId) : subject(userId, r.segments.get(4));
        }
        if (r.is("GET", "users", "assessments", "upcoming")) {
            return upcoming(userId, r);
        }
        if (r.is("GET", "assessments", "users", "recent")) {
            return recent(userId, r);
        }
        if (r.is("GET", "assessments", "goalName", "report")) {
            return goalReport(userId, r);
        }
        String testId = r.segments.get(r.segments.get(0).equals("v1") ? 2 : 1);
        if (!ownedTests(userId).contains(testId) && !(heldBy(userId, "courses").contains(testId) && tests.has(testId))) {
            return ReaderBackend.Reply.message(403, "This test is not in your library");
        }
        JSONObject test = tests.getJSONObject(testId);
        if (r.is("GET", "v1", "assessments", "*")) {
            return testToTake(userId, testId, test);
        }
        if (r.method.equals("POST")) {
            return r.segments.get(0).equals("v1") ? submit(userId, testId, test) : saveAnswers(userId, testId, test, r);
        }
        if (r.is("GET", "v1", "assessments", "*", "users")) {
            return report(userId, testId, test);
        }
        JSONObject resource = new JSONObject();
        resource.put("galridex:showResult", test.optBoolean("resultDeclared", true));
        JSONObject reply = new JSONObject();
        reply.put("_id", testId);
        reply.put("galridex:resource", resource);
        return ReaderBackend.Reply.json(200, reply);
    }

    // ------------------------------------------------------------------ My Assessments

    /** GET v1/users/assessments/subjects -> [{_id:{subject}, assessment-count, total-goals, goals-completed, chapter-names}]. */
    private ReaderBackend.Reply subjects(String userId) throws JSONException {
        Map<String, List<String>> bySubject = new LinkedHashMap<>();
        for (String id : ownedTests(userId)) {
            String subject = tests.getJSONObject(id).getString("subject");
            if (!bySubject.containsKey(subject)) {
                bySubject.put(subject, new ArrayList<String>());
            }
            bySubject.get(subject).add(id);
        }
        JSONArray reply = new JSONArray();
        for (Map.Entry<String, List<String>> e : bySubject.entrySet()) {
            Set<String> chapters = new LinkedHashSet<>();
            Set<String> goals = new HashSet<>();
            Set<String> goalsDone = new HashSet<>();
            for (String id : e.getValue()) {
                for (JSONObject chapter : chapters(tests.getJSONObject(id))) {
                    chapters.add(chapter.getString("galridex:chapter-name"));
                    goals.addAll(strings(chapter.getJSONObject("galridex:objectives").get("galridex:objective")));
                }
                if (submissions.containsKey(userId + " " + id)) {
                    for (JSONObject answer : answers(tests.getJSONObject(id))) {
                        goalsDone.add(answer.getString("goal"));
                    }
                }
            }
            JSONObject subject = new JSONObject();
            subject.put("_id", new JSONObject().put("subject", e.getKey()));
            subject.put("assessment-count", e.getValue().size());
            subject.put("total-goals", goals.size());
            subject.put("goals-completed", goalsDone.size());
            subject.put("chapter-names", new JSONArray(chapters));
            reply.put(subject);
        }
        return ReaderBackend.Reply.json(200, reply);
    }

    /** GET v1/users/assessments/subjects/{subject}: the user's tests of that subject, with their chapters. */
    private ReaderBackend.Reply subject(String userId, String name) throws JSONException {
        // the app form-encodes the name into the path, so a space arrives as '+'
        String subjectName = name.replace('+', ' ');
        JSONArray reply = new JSONArray();
        for (String id : ownedTests(userId)) {
            JSONObject test = tests.getJSONObject(id);
            if (!test.getString("subject").equals(subjectName)) {
                continue;
            }
            JSONObject resource = resource(id);
            JSONObject item = new JSONObject();
            item.put("_id", id);
            item.put("attempted", submissions.containsKey(userId + " " + id));
            item.put("title", resource.getString("galridex:title"));
            item.put("totalQuestions", answers(test).size());
            item.put("totalTime", resource.get("galridex:totaltime"));
            item.put("showResult", test.optBoolean("resultDeclared", true));
            item.put("status", status(test));
            item.put("type", resource.getString("galridex:type"));
            item.put("postInstruction", test.optString("postInstruction"));
            if (isLive(test)) {
                item.put("startTime", startTime(test));
            }
            item.put("chapter-names", test.get("chapter-names"));
            reply.put(item);
        }
        return ReaderBackend.Reply.json(200, reply);
    }

    /** GET users/assessments/upcoming {limit, skip}: the user's live tests whose window has not closed. */
    private ReaderBackend.Reply upcoming(String userId, ReaderBackend.Request r) throws JSONException {
        List<String> ids = new ArrayList<>();
        for (String id : ownedTests(userId)) {
            JSONObject test = tests.getJSONObject(id);
            if (isLive(test) && Store.now() <= endTime(test)) {
                ids.add(id);
            }
        }
        ids.sort((a, b) -> Long.compare(startTime(tests.optJSONObject(a)), startTime(tests.optJSONObject(b))));
        JSONArray data = new JSONArray();
        for (String id : page(ids, r)) {
            JSONObject test = tests.getJSONObject(id);
            JSONObject resource = resource(id);
            JSONObject item = new JSONObject();
            item.put("galridex:title", resource.getString("galridex:title"));
            item.put("galridex:subject-category", test.getString("subject"));
            item.put("galridex:totaltime", resource.get("galridex:totaltime"));
            item.put("galridex:startTime", startTime(test));
            data.put(new JSONObject().put("_id", id).put("galridex:resource", item));
        }
        return ReaderBackend.Reply.json(200, new JSONObject().put("data", data));
    }

    /** GET assessments/users/recent {skip, limit}: the user's submissions with a declared result, newest first. */
    private ReaderBackend.Reply recent(String userId, ReaderBackend.Request r) throws JSONException {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : submissions.entrySet()) {
            String testId = e.getKey().substring(e.getKey().indexOf(' ') + 1);
            if (e.getKey().startsWith(userId + " ") && tests.getJSONObject(testId).optBoolean("resultDeclared", true)) {
                keys.add(e.getKey());
            }
        }
        keys.sort((a, b) -> Long.compare(submissions.get(b).optLong("submittedAt"), submissions.get(a).optLong("submittedAt")));
        JSONArray data = new JSONArray();
        for (String key : page(keys, r)) {
            String testId = key.substring(key.indexOf(' ') + 1);
            JSONObject submission = submissions.get(key);
            JSONObject score = score(tests.getJSONObject(testId), submission);
            JSONObject item = new JSONObject();
            item.put("_id", submission.getString("_id"));
            item.put("assessmentId", testId);
            item.put("assessmentTitle", resource(testId).getString("galridex:title"));
            item.put("totalQuestions", score.getInt("totalQuestions"));
            item.put("assessmentTotalMarks", score.getInt("assessmentTotalMarks"));
            item.put("marksObtained", score.getInt("marksObtained"));
            item.put("assessmentType", resource(testId).getString("galridex:type"));
            data.put(item);
        }
        return ReaderBackend.Reply.json(200, new JSONObject().put("data", data));
    }

    /**
     * GET assessments/goalName/report {subjectName, chapterName, goalName}: the marks of the user's
     * declared submissions in that goal, over the subject's tests of that chapter: {data: [] or
     * [{marksObtained, totalMarks}]}.
     */
    private ReaderBackend.Reply goalReport(String userId, ReaderBackend.Request r) throws JSONException {
        int obtained = 0;
        int total = 0;
        for (String id : ownedTests(userId)) {
            JSONObject test = tests.getJSONObject(id);
            JSONObject submission = submissions.get(userId + " " + id);
            if (submission == null || !test.optBoolean("resultDeclared", true)
                    || !test.getString("subject").equals(r.param("subjectName")) || !hasChapter(test, r.param("chapterName"))) {
                continue;
            }
            JSONArray goals = score(test, submission).getJSONArray("userGoalLevelReport");
            for (int i = 0; i < goals.length(); i++) {
                if (goals.getJSONObject(i).getString("goalName").equals(r.param("goalName"))) {
                    obtained += goals.getJSONObject(i).getInt("marksObtained");
                    total += goals.getJSONObject(i).getInt("totalMarks");
                }
            }
        }
        JSONArray data = new JSONArray();
        if (total > 0) {
            data.put(new JSONObject().put("marksObtained", obtained).put("totalMarks", total));
        }
        return ReaderBackend.Reply.json(200, new JSONObject().put("data", data));
    }

    // ------------------------------------------------------------------ taking a test

    /**
     * GET v1/assessments/{id}: the test without its key, its status (preLive, live, postLive for a
     * live test; active otherwise), attempted, resultDeclared, and the answers saved so far
     * (incompleteAttempt {totalTime, selectedOptions}).
     */
    private ReaderBackend.Reply testToTake(String userId, String testId, JSONObject test) throws JSONException {
        JSONObject reply = document(testId, false);
        reply.put("status", status(test));
        reply.put("attempted", submissions.containsKey(userId + " " + testId));
        reply.put("resultDeclared", test.optBoolean("resultDeclared", true));
        JSONObject saved = inProgress.get(userId + " " + testId);
        if (saved != null) {
            reply.put("incompleteAttempt", Store.copy(saved));
        }
        return ReaderBackend.Reply.json(200, reply);
    }

    /** Why the user may not answer this test now, or null when he may. */
    private String closed(String userId, String testId, JSONObject test) {
        String status = status(test);
        if (status.equals("preLive") || status.equals("postLive")) {
            return "This test is not open now";
        }
        if (isLive(test) && submissions.containsKey(userId + " " + testId)) {
            return "This live test has been submitted already";
        }
        return null;
    }

    /** POST assessments/{id}/questions/attempted/update {totalTime, answers (JSON: question id -> answers)}. */
    private ReaderBackend.Reply saveAnswers(String userId, String testId, JSONObject test, ReaderBackend.Request r)
            throws JSONException {
        String closed = closed(userId, testId, test);
        if (closed != null) {
            return ReaderBackend.Reply.message(403, closed);
        }
        JSONObject answers = ReaderBackend.parseJsonParam(r, "answers");
        if (answers == null) {
            return ReaderBackend.Reply.message(400, "answers must be a JSON object");
        }
        long totalTime;
        try {
            totalTime = Long.parseLong(r.param("totalTime").trim());
        } catch (NumberFormatException e) {
            return ReaderBackend.Reply.message(400, "totalTime must be a number of milliseconds");
        }
        inProgress.put(userId + " " + testId, new JSONObject().put("selectedOptions", answers).put("totalTime", totalTime));
        return ReaderBackend.Reply.message(200, "Answers saved");
    }

    /** POST v1/assessments/{id}/submit: submits the answers saved last; replies with the attempt's score. */
    private ReaderBackend.Reply submit(String userId, String testId, JSONObject test) throws JSONException {
        String closed = closed(userId, testId, test);
        if (closed != null) {
            return ReaderBackend.Reply.message(403, closed);
        }
        JSONObject saved = inProgress.remove(userId + " " + testId);
        if (saved == null) {
            return ReaderBackend.Reply.message(400, "No answers have been saved for this test");
        }
        saved.put("_id", store.newId());
        saved.put("submittedAt", Store.now());
        submissions.put(userId + " " + testId, saved);
        JSONObject score = score(test, saved);
        score.remove("userGoalLevelReport");
        score.remove("userQuestionLevelReport");
        return ReaderBackend.Reply.json(200, score);
    }

    // ------------------------------------------------------------------ report and solutions

    /**
     * GET v1/assessments/{id}/users: the test with its key (assessment) and the report of the user's
     * submission, as liveReport (with the rank among all users) or practiceReport. Refused while the
     * result is not declared.
     */
    private ReaderBackend.Reply report(String userId, String testId, JSONObject test) throws JSONException {
        JSONObject submission = submissions.get(userId + " " + testId);
        if (submission == null) {
            return ReaderBackend.Reply.message(404, "You have not submitted this test");
        }
        if (!test.optBoolean("resultDeclared", true)) {
            return ReaderBackend.Reply.message(403, "The result has not been declared yet");
        }
        JSONObject score = score(test, submission);
        JSONObject report = new JSONObject();
        if (isLive(test)) {
            int rank = 1;
            for (Map.Entry<String, JSONObject> e : submissions.entrySet()) {
                if (e.getKey().endsWith(" " + testId)
                        && score(test, e.getValue()).getInt("marksObtained") > score.getInt("marksObtained")) {
                    rank++;
                }
            }
            report.put("rank", String.valueOf(rank));
        }
        report.put("userGoalLevelReport", score.remove("userGoalLevelReport"));
        report.put("userQuestionLevelReport", new JSONArray().put(score.remove("userQuestionLevelReport")));
        report.put("userAssessmentLevelReport", new JSONArray().put(score));
        JSONObject reply = new JSONObject();
        reply.put("assessment", document(testId, true));
        reply.put(isLive(test) ? "liveReport" : "practiceReport", report);
        return ReaderBackend.Reply.json(200, reply);
    }

    /**
     * Scores a submission from the key: {correctQuestions, incorrectQuestions, skippedQuestions,
     * totalQuestions, totalTime, marksObtained, assessmentTotalMarks, createdDate {time},
     * userGoalLevelReport [{goalName, marksObtained, totalMarks}], userQuestionLevelReport
     * {correctQuestionIds, incorrectQuestionIds, userSelectedOptions}}.
     */
    private JSONObject score(JSONObject test, JSONObject submission) throws JSONException {
        JSONObject chosen = submission.getJSONObject("selectedOptions");
        JSONArray right = new JSONArray();
        JSONArray wrong = new JSONArray();
        JSONObject selected = new JSONObject();
        Map<String, int[]> goals = new LinkedHashMap<>();
        int marks = 0;
        List<JSONObject> answers = answers(test);
        for (JSONObject answer : answers) {
            String questionId = answer.getString("questionId");
            JSONArray given = chosen.optJSONArray(questionId);
            selected.put(questionId, given == null ? new JSONArray() : given);
            if (!goals.containsKey(answer.getString("goal"))) {
                goals.put(answer.getString("goal"), new int[2]);
            }
            int[] goal = goals.get(answer.getString("goal"));
            goal[1] += RIGHT_MARKS;
            if (given == null || given.length() == 0) {
                continue;
            }
            int gained;
            if (normalised(strings(given)).equals(normalised(strings(answer.getJSONObject("correctOptions").get("option"))))) {
                right.put(questionId);
                gained = RIGHT_MARKS;
            } else {
                wrong.put(questionId);
                gained = WRONG_MARKS;
            }
            marks += gained;
            goal[0] += gained;
        }
        JSONArray goalReport = new JSONArray();
        for (Map.Entry<String, int[]> e : goals.entrySet()) {
            goalReport.put(new JSONObject().put("goalName", e.getKey())
                    .put("marksObtained", e.getValue()[0]).put("totalMarks", e.getValue()[1]));
        }
        JSONObject score = new JSONObject();
        score.put("correctQuestions", right.length());
        score.put("incorrectQuestions", wrong.length());
        score.put("skippedQuestions", answers.size() - right.length() - wrong.length());
        score.put("totalQuestions", answers.size());
        score.put("totalTime", submission.getLong("totalTime"));
        score.put("marksObtained", marks);
        score.put("assessmentTotalMarks", answers.size() * RIGHT_MARKS);
        score.put("createdDate", new JSONObject().put("time", submission.getLong("submittedAt")));
        score.put("userGoalLevelReport", goalReport);
        score.put("userQuestionLevelReport", new JSONObject().put("correctQuestionIds", right)
                .put("incorrectQuestionIds", wrong).put("userSelectedOptions", selected));
        return score;
    }

    /** Answers compared as sets, trimmed, numbers by value ("10" equals "10.0"). */
    private static Set<String> normalised(List<String> values) {
        Set<String> set = new HashSet<>();
        for (String value : values) {
            String v = value.trim();
            try {
                v = new BigDecimal(v).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                // not a number: compared as written
            }
            set.add(v);
        }
        return set;
    }

    // ------------------------------------------------------------------ data

    /** The ids of the seeded tests the user owns, directly or through an owned package. */
    private Set<String> ownedTests(String userId) throws JSONException {
        Set<String> ids = new LinkedHashSet<>(library.owned(userId, "assessments"));
        ids.addAll(heldBy(userId, "packages"));
        ids.retainAll(keys(tests));
        return ids;
    }

    /**
     * The tests that the user's packages or courses hold (their galridex:assessments); a course's
     * quizzes, which are taken within the course, only while it is valid.
     */
    private Set<String> heldBy(String userId, String kind) throws JSONException {
        Set<String> ids = new LinkedHashSet<>();
        for (String itemId : library.owned(userId, kind)) {
            JSONObject item = catalogue.item(kind, itemId);
            JSONArray held = item == null ? null : item.getJSONObject("galridex:resource").optJSONArray("galridex:assessments");
            boolean expired = item != null && item.has("validTill")
                    && Instant.parse(item.getString("validTill")).toEpochMilli() <= Store.now();
            for (int i = 0; held != null && !expired && i < held.length(); i++) {
                ids.add(held.getString(i));
            }
        }
        return ids;
    }

    /**
     * The user's result in a course's quiz, for the course's report: {percent, stage
     * (galridex:courseStage), passed (at least galridex:passingPercentage)}; null before a submission.
     */
    synchronized JSONObject courseQuizResult(String userId, String testId) throws JSONException {
        JSONObject submission = submissions.get(userId + " " + testId);
        if (submission == null || !tests.has(testId)) {
            return null;
        }
        JSONObject score = score(tests.getJSONObject(testId), submission);
        JSONObject resource = resource(testId);
        int percent = score.getInt("marksObtained") * 100 / score.getInt("assessmentTotalMarks");
        return new JSONObject().put("percent", percent).put("stage", resource.optString("galridex:courseStage"))
                .put("passed", percent >= resource.optInt("galridex:passingPercentage"));
    }

    /** The test as the server's document: {_id, galridex:resource} (catalogue fields, then the test's own). */
    private JSONObject document(String testId, boolean withKey) throws JSONException {
        JSONObject test = tests.getJSONObject(testId);
        JSONObject resource = resource(testId);
        if (!withKey) {
            resource.remove("galridex:answers");
        }
        if (isLive(test)) {
            resource.put("galridex:startTime", startTime(test));
            resource.put("galridex:endTime", endTime(test));
        }
        return new JSONObject().put("_id", testId).put("galridex:resource", resource);
    }

    private JSONObject resource(String testId) throws JSONException {
        JSONObject item = catalogue.item("assessments", testId);
        JSONObject resource = item == null ? new JSONObject() : Store.copy(item.getJSONObject("galridex:resource"));
        JSONObject own = tests.getJSONObject(testId).getJSONObject("galridex:resource");
        for (String key : keys(own)) {
            resource.put(key, new JSONObject(own.toString()).get(key));
        }
        return resource;
    }

    private boolean isLive(JSONObject test) {
        return "live".equals(test.optJSONObject("galridex:resource").optString("galridex:type"));
    }

    private long startTime(JSONObject test) {
        return loadedAt + test.optLong("startsInMinutes") * MINUTE;
    }

    private long endTime(JSONObject test) {
        return startTime(test) + test.optLong("openForMinutes") * MINUTE;
    }

    private String status(JSONObject test) {
        if (!isLive(test)) {
            return "active";
        }
        long now = Store.now();
        return now < startTime(test) ? "preLive" : now > endTime(test) ? "postLive" : "live";
    }

    private static List<JSONObject> answers(JSONObject test) throws JSONException {
        JSONArray array = test.getJSONObject("galridex:resource").getJSONObject("galridex:answers").getJSONArray("answer");
        List<JSONObject> answers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            answers.add(array.getJSONObject(i));
        }
        return answers;
    }

    /** chapter-names, which the document form gives as one object or an array of them. */
    private static List<JSONObject> chapters(JSONObject test) throws JSONException {
        List<JSONObject> chapters = new ArrayList<>();
        Object value = test.get("chapter-names");
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                chapters.add(((JSONArray) value).getJSONObject(i));
            }
        } else {
            chapters.add((JSONObject) value);
        }
        return chapters;
    }

    private static boolean hasChapter(JSONObject test, String name) throws JSONException {
        for (JSONObject chapter : chapters(test)) {
            if (chapter.getString("galridex:chapter-name").equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** A string, or an array of strings, as a list. */
    private static List<String> strings(Object value) throws JSONException {
        List<String> list = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(((JSONArray) value).getString(i));
            }
        } else {
            list.add(String.valueOf(value));
        }
        return list;
    }

    private static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }

    private static <T> List<T> page(List<T> items, ReaderBackend.Request r) {
        int skip = Math.max(0, parseInt(r.param("skip"), 0));
        int limit = Math.max(0, parseInt(r.param("limit"), items.size()));
        return items.subList(Math.min(skip, items.size()), Math.min(items.size(), skip + limit));
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
