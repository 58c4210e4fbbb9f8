/*
 * Part of the backend stand-in (a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves): the library area. The user's items by kind (circleData), the subjects
 * of the user's books, the book downloads from learn.vendor.example (each book encrypted with the
 * keys of the hello-jni stand-in, see ContentKeys) and the device records of those downloads, and
 * the book pages read online. The books' content is in data/books/<bookId>/: meta.json, toc.json and
 * documents/<id>.xml (reflowable and fixed-format books) or documents/<id>.txt (the pages of a PDF
 * book, made into a password-protected PDF when it is downloaded), and assets/<name> (pictures).
 */
package readerbackend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LibraryApi implements ReaderBackend.Area {

    private static final String RESOURCE = "galridex:resource";
    private static final String SUBJECT = "galridex:subject-category";

    private final Store store;
    private final Catalogue catalogue;
    private final Library library;

    LibraryApi(Store store, Catalogue catalogue, Library library) {
        this.store = store;
        this.catalogue = catalogue;
        this.library = library;
    }

    /** The area keeps no state of its own: the download records live with the users in Store. */
    @Override
    public void reset() {
    }

    @Override
    public ReaderBackend.Reply handle(ReaderBackend.Request r) throws JSONException, IOException {
        boolean mine = r.is("GET", "v1", "users", "circleData", "get")
                || r.is("GET", "v1", "users", "books", "circles")
                || r.is("GET", "books", "subjects", "*")
                || r.is("GET", "v3", "offline", "book", "*", "download")
                || r.is("POST", "offline", "bookId", "*", "downloaded")
                || r.is("POST", "offline", "bookId", "*", "remove")
                || r.is("GET", "books", "exist", "*", "meta")
                || (r.is("GET", "books", "*", "*") && Files.isRegularFile(document(r.segments.get(1), r.segments.get(2), "xml")))
                || r.is("GET", "books", "*", "mob", "assets", "*");
        if (!mine) {
            return null;
        }
        ReaderBackend.Reply failure = ReaderBackend.sessionFailure(store, r);
        if (failure != null) {
            return failure;
        }
        String userId = r.param("userId");
        if (r.segments.get(0).equals("v1")) {
            return r.segments.get(2).equals("circleData") ? circleData(r, userId) : bookSubjects(userId);
        }
        if (r.segments.get(1).equals("subjects")) {
            return booksOfSubject(r, userId);
        }
        String bookId = r.segments.get(0).equals("v3") ? r.segments.get(3)
                : r.segments.get(0).equals("offline") || r.segments.get(1).equals("exist") ? r.segments.get(2)
                : r.segments.get(1);
        if (!library.owns(userId, "books", bookId)) {
            return ReaderBackend.Reply.message(403, "This book is not in your library");
        }
        switch (r.segments.get(r.segments.size() - 1)) {
            case "download":
                return download(r, userId, bookId);
            case "downloaded":
                return downloaded(store, r, userId, "book", bookId);
            case "remove":
                return removed(store, r, userId, "book", bookId);
            case "meta":
                return ReaderBackend.Reply.json(200, Store.readJson(bookDir(bookId).resolve("meta.json")));
            default:
                if (r.segments.size() == 6) {
                    Path asset = asset(bookId, r.segments.get(5));
                    return Files.isRegularFile(asset) ? new ReaderBackend.Reply(200, String.valueOf(URLConnection.guessContentTypeFromName(asset.toString())), Files.readAllBytes(asset))
                            : ReaderBackend.Reply.message(404, "No asset " + r.segments.get(5));
                }
                JSONObject page = new JSONObject();
                page.put("content", Store.readText(document(bookId, r.segments.get(2), "xml")));
                return ReaderBackend.Reply.json(200, page);
        }
    }

    // ------------------------------------------------------------------ lists

    /**
     * GET v1/users/circleData/get {type, queryData, categoryLevel, isVerticalFilters, limit, skip}:
     * the user's items of that kind whose fields match queryData ({"galridex:resource.<field>":
     * value}), as {data: {data: [item]}}; with isVerticalFilters, also the next category level's
     * values with their counts: verticalFilters [{_id: {"galridex:resource.galridex:filter<N+1>":
     * value}, count}]. A course also carries isValid and validTill (millis).
     */
    private ReaderBackend.Reply circleData(ReaderBackend.Request r, String userId) throws JSONException {
        JSONObject query = ReaderBackend.parseJsonParam(r, "queryData");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : ownedItems(userId, r.param("type"))) {
            if (query == null || matches(item, query)) {
                items.add(item);
            }
        }
        JSONObject reply = new JSONObject();
        if ("true".equals(r.param("isVerticalFilters"))) {
            String field = RESOURCE + ".galridex:filter" + (intParam(r, "categoryLevel", 0) + 1);
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JSONObject item : items) {
                String value = item.getJSONObject(RESOURCE).optString(field.substring(RESOURCE.length() + 1));
                if (!value.isEmpty()) {
                    counts.put(value, counts.containsKey(value) ? counts.get(value) + 1 : 1);
                }
            }
            JSONArray filters = new JSONArray();
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                filters.put(new JSONObject().put("_id", new JSONObject().put(field, e.getKey())).put("count", e.getValue()));
            }
            reply.put("verticalFilters", filters);
        }
        reply.put("data", new JSONObject().put("data", page(items, r)).put("count", items.size()));
        return ReaderBackend.Reply.json(200, reply);
    }

    /** GET v1/users/books/circles: the subjects of the user's books, [{_id: {subject}}]. */
    private ReaderBackend.Reply bookSubjects(String userId) throws JSONException {
        List<String> subjects = new ArrayList<>();
        for (JSONObject book : ownedItems(userId, "books")) {
            String subject = book.getJSONObject(RESOURCE).optString(SUBJECT);
            if (!subject.isEmpty() && !subjects.contains(subject)) {
                subjects.add(subject);
            }
        }
        JSONArray reply = new JSONArray();
        for (String subject : subjects) {
            reply.put(new JSONObject().put("_id", new JSONObject().put("subject", subject)));
        }
        return ReaderBackend.Reply.json(200, reply);
    }

    /** GET books/subjects/{subject} {limit, skip}: the user's books of that subject, {data: [book]}. */
    private ReaderBackend.Reply booksOfSubject(ReaderBackend.Request r, String userId) throws JSONException {
        List<JSONObject> books = new ArrayList<>();
        for (JSONObject book : ownedItems(userId, "books")) {
            if (book.getJSONObject(RESOURCE).optString(SUBJECT).equals(r.segments.get(2))) {
                books.add(book);
            }
        }
        return ReaderBackend.Reply.json(200, new JSONObject().put("data", page(books, r)));
    }

    /** Copies of the catalogue items of a kind that the user owns, in the order they were added. */
    private List<JSONObject> ownedItems(String userId, String kind) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (String id : library.owned(userId, kind)) {
            JSONObject item = catalogue.item(kind, id);
            if (item == null) {
                continue;
            }
            item = Store.copy(item);
            if (item.has("validTill")) {
                long validTill = Instant.parse(item.getString("validTill")).toEpochMilli();
                item.put("validTill", validTill);
                item.put("isValid", validTill > Store.now());
            }
            items.add(item);
        }
        return items;
    }

    private static boolean matches(JSONObject item, JSONObject query) throws JSONException {
        Iterator<String> keys = query.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = key.startsWith(RESOURCE + ".")
                    ? item.getJSONObject(RESOURCE).opt(key.substring(RESOURCE.length() + 1)) : item.opt(key);
            if (value == null || !String.valueOf(value).equals(query.optString(key))) {
                return false;
            }
        }
        return true;
    }

    private static JSONArray page(List<JSONObject> items, ReaderBackend.Request r) {
        int skip = intParam(r, "skip", 0);
        int limit = intParam(r, "limit", items.size());
        JSONArray page = new JSONArray();
        for (int i = skip; i < items.size() && i < skip + limit; i++) {
            page.put(items.get(i));
        }
        return page;
    }

    private static int intParam(ReaderBackend.Request r, String name, int otherwise) {
        try {
            return Integer.parseInt(r.param(name).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    // ------------------------------------------------------------------ downloads

    /**
     * GET v3/offline/book/{id}/download {deviceId, orgId, userId, authToken} (learn.vendor.example):
     * the book as the app stores it (.spk), for a device that holds one of the book's
     * downloadsPerBook places or while one is free. A PDF book comes in the PDF form: its pages as
     * one password-protected documents/book.pdf, beside each page as documents/<id>.pdf.
     */
    private ReaderBackend.Reply download(ReaderBackend.Request r, String userId, String bookId)
            throws JSONException, IOException {
        if (!deviceMayHold(store, userId, "book", bookId, r.param("deviceId"))) {
            return ReaderBackend.Reply.message(403, "You have exceeded the device limit for this book");
        }
        JSONObject meta = Store.readJson(bookDir(bookId).resolve("meta.json"));
        JSONArray documents = meta.getJSONObject(RESOURCE).getJSONObject("galridex:documents").getJSONArray("galridex:document");
        boolean pdf = "pdf".equals(catalogue.item("books", bookId).getJSONObject(RESOURCE).optString("galridex:format"));
        Map<String, byte[]> encrypted = new LinkedHashMap<>();
        Map<String, byte[]> stored = new LinkedHashMap<>();
        List<String> pages = new ArrayList<>();
        encrypted.put("meta.json", meta.toString().getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < documents.length(); i++) {
            String id = documents.getJSONObject(i).getString("id");
            if (pdf) {
                String text = Store.readText(document(bookId, id, "txt"));
                pages.add(text);
                encrypted.put("documents/" + id + ".pdf", pdf(Collections.singletonList(text), null));
            } else {
                encrypted.put("documents/" + id + ".xml", Files.readAllBytes(document(bookId, id, "xml")));
            }
        }
        try (DirectoryStream<Path> assets = Files.newDirectoryStream(bookDir(bookId).resolve("assets"))) {
            for (Path asset : assets) {
                encrypted.put("assets/" + asset.getFileName(), Files.readAllBytes(asset));
            }
        } catch (NoSuchFileException e) {
            // a book without pictures
        }
        // the same table of contents as the store's (books/{id}/toc), as the bare array a download holds
        JSONArray toc = Store.readJson(bookDir(bookId).resolve("toc.json")).getJSONArray("toc");
        encrypted.put("toc.json", toc.toString().getBytes(StandardCharsets.UTF_8));
        if (pdf) {
            stored.put("documents/book.pdf", pdf(pages, ContentKeys.pdfPassword(bookId)));
        }
        return new ReaderBackend.Reply(200, "application/octet-stream", ContentKeys.bookContainer(bookId, encrypted, stored));
    }

    /**
     * POST offline/bookId/{id}/downloaded {deviceId, model}, and offline/courses/{id}/downloaded for
     * kind "course": records the device, {downloadedBooks} or {downloadedCourses}.
     */
    static ReaderBackend.Reply downloaded(Store store, ReaderBackend.Request r, String userId, String kind, String itemId)
            throws JSONException {
        String deviceId = r.param("deviceId");
        if (!deviceMayHold(store, userId, kind, itemId, deviceId)) {
            return ReaderBackend.Reply.message(403, "You have exceeded the device limit for this " + kind);
        }
        JSONArray devices = devicesOf(store, userId, kind, itemId, true);
        if (!contains(devices, deviceId)) {
            devices.put(deviceId);
        }
        return downloadedItems(store, userId, kind);
    }

    /** POST offline/bookId/{id}/remove {deviceId} (or offline/courses/...): frees the device's place. */
    static ReaderBackend.Reply removed(Store store, ReaderBackend.Request r, String userId, String kind, String itemId)
            throws JSONException {
        JSONArray devices = devicesOf(store, userId, kind, itemId, false);
        if (devices != null) {
            for (int i = devices.length() - 1; i >= 0; i--) {
                if (devices.getString(i).equals(r.param("deviceId"))) {
                    devices.remove(i);
                }
            }
        }
        return downloadedItems(store, userId, kind);
    }

    /**
     * True when the device holds one of the item's places, or fewer than the organisation's
     * downloadsPerBook (downloadsPerCourse) are taken.
     */
    static boolean deviceMayHold(Store store, String userId, String kind, String itemId, String deviceId)
            throws JSONException {
        JSONArray devices = devicesOf(store, userId, kind, itemId, false);
        if (devices == null || contains(devices, deviceId)) {
            return true;
        }
        JSONObject org = store.orgById(store.userById(userId).optString("orgId"));
        return devices.length() < Integer.parseInt(org.optString("downloadsPer" + capitalized(kind), "1"));
    }

    /**
     * The device ids of the user's downloads of the item: its entry {bookId|courseId, deviceId} in
     * the user's downloadedBooks or downloadedCourses, which the login returns.
     */
    private static JSONArray devicesOf(Store store, String userId, String kind, String itemId, boolean create)
            throws JSONException {
        synchronized (store) {
            JSONObject user = store.userById(userId);
            JSONArray items = user.optJSONArray("downloaded" + capitalized(kind) + "s");
            if (items == null) {
                items = new JSONArray();
                user.put("downloaded" + capitalized(kind) + "s", items);
            }
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).optString(kind + "Id").equals(itemId)) {
                    return items.getJSONObject(i).getJSONArray("deviceId");
                }
            }
            if (!create) {
                return null;
            }
            JSONObject entry = new JSONObject().put(kind + "Id", itemId).put("deviceId", new JSONArray());
            items.put(entry);
            return entry.getJSONArray("deviceId");
        }
    }

    private static ReaderBackend.Reply downloadedItems(Store store, String userId, String kind) throws JSONException {
        synchronized (store) {
            String field = "downloaded" + capitalized(kind) + "s";
            JSONArray items = store.userById(userId).optJSONArray(field);
            return ReaderBackend.Reply.json(200, new JSONObject().put(field, new JSONArray(String.valueOf(items))));
        }
    }

    private static String capitalized(String kind) {
        return Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** A PDF of one page per text (its first line as a heading), protected by password unless null. */
    static byte[] pdf(List<String> pages, String password) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage(PDRectangle.A5);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    content.setLeading(16);
                    content.newLineAtOffset(36, 540);
                    for (String line : text.split("\n")) {
                        content.showText(line);
                        content.newLine();
                    }
                    content.endText();
                }
            }
            if (password != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy(password + "/owner", password, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    // ------------------------------------------------------------------ content files

    private Path bookDir(String bookId) {
        return store.dataDir().resolve("books").resolve(bookId);
    }

    /** data/books/<bookId>/documents/<id>.<ext>, or a path that is no file for a name that leaves it. */
    private Path document(String bookId, String id, String ext) {
        Path documents = bookDir(bookId).resolve("documents");
        Path file = documents.resolve(id + "." + ext).normalize();
        return file.startsWith(documents) && !bookId.contains("..") ? file : documents.resolve(".none");
    }

    /** data/books/<bookId>/assets/<name> (the pictures the documents name as ../assets/<name>). */
    private Path asset(String bookId, String name) {
        Path assets = bookDir(bookId).resolve("assets");
        Path file = assets.resolve(name).normalize();
        return file.startsWith(assets) && !bookId.contains("..") ? file : assets.resolve(".none");
    }
}
