/*
 * Part of the backend stand-in (a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves): the readers area. A store book's sample, whose sections are those the
 * catalogue item's sampleSectionIds name (free/books/{id}/{section}, and for a PDF book
 * free/pdf/books/{id}/{page}, made from data/books/<bookId>/documents as LibraryApi makes its
 * pages), the last read location that a reader reports for a book of the user's library, the
 * user's bookmarks (seeded in data/readers.json, kept in memory as they are deleted) and the
 * resources attached to a document.
 */
package readerbackend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReadersApi implements ReaderBackend.Area {

    private final Store store;
    private final Catalogue catalogue;
    private final Library library;
    /** data/readers.json: bookmarks {userId: {bookId: [bookmark]}} and resources {documentId: [resource]}. */
    private JSONObject data;

    ReadersApi(Store store, Catalogue catalogue, Library library) throws IOException {
        this.store = store;
        this.catalogue = catalogue;
        this.library = library;
        reset();
    }

    /** Reloads the bookmarks and resources (the last read locations live with the users in Store). */
    @Override
    public synchronized void reset() throws IOException {
        try {
            data = Store.readJson(store.dataDir().resolve("readers.json"));
        } catch (JSONException e) {
            throw new IOException("bad data file readers.json: " + e, e);
        }
    }

    @Override
    public synchronized ReaderBackend.Reply handle(ReaderBackend.Request r) throws JSONException, IOException {
        if (r.is("GET", "free", "books", "*", "*")) {
            Path document = sampleDocument(r.segments.get(2), r.segments.get(3), "xml");
            return document == null ? notInSample(r)
                    : ReaderBackend.Reply.json(200, new JSONObject().put("content", Store.readText(document)));
        }
        if (r.is("GET", "free", "pdf", "books", "*", "*")) {
            Path document = sampleDocument(r.segments.get(3), r.segments.get(4), "txt");
            return document == null ? notInSample(r) : new ReaderBackend.Reply(200, "application/pdf",
                    LibraryApi.pdf(Collections.singletonList(Store.readText(document)), null));
        }
        if (r.is("POST", "users", "*", "books", "*", "lastreadlocation", "update")) {
            return lastReadLocation(r);
        }
        if (r.is("GET", "users", "*", "books", "*", "bookmarks") || r.is("POST", "activities", "*", "delete")
                || r.is("GET", "resources")) {
            ReaderBackend.Reply failure = ReaderBackend.sessionFailure(store, r);
            if (failure != null) {
                return failure;
            }
            if (r.is("GET", "resources")) {
                JSONArray resources = data.getJSONObject("resources").optJSONArray(r.param("documentId"));
                return ReaderBackend.Reply.json(200, resources == null ? new JSONArray() : resources);
            }
            JSONObject books = data.getJSONObject("bookmarks").optJSONObject(r.param("userId"));
            if (r.segments.get(0).equals("activities")) {
                return deleteBookmark(books, r.segments.get(1));
            }
            if (!r.segments.get(1).equals(r.param("userId")) || !library.owns(r.param("userId"), "books", r.segments.get(3))) {
                return ReaderBackend.Reply.message(403, "This book is not in your library");
            }
            JSONArray bookmarks = books == null ? null : books.optJSONArray(r.segments.get(3));
            return ReaderBackend.Reply.json(200, new JSONObject().put("data", bookmarks == null ? new JSONArray() : bookmarks));
        }
        return null;
    }

    /**
     * POST activities/{id}/delete for one of the user's bookmarks (the discussions answer the same
     * path for their posts); null for another id, which no area then knows.
     */
    private static ReaderBackend.Reply deleteBookmark(JSONObject books, String id) throws JSONException {
        Iterator<String> bookIds = books == null ? Collections.<String>emptyIterator() : books.keys();
        while (bookIds.hasNext()) {
            JSONArray bookmarks = books.getJSONArray(bookIds.next());
            for (int i = 0; i < bookmarks.length(); i++) {
                if (bookmarks.getJSONObject(i).getString("_id").equals(id)) {
                    bookmarks.remove(i);
                    return ReaderBackend.Reply.message(200, "Bookmark deleted");
                }
            }
        }
        return null;
    }

    /** A section of a book's sample, or null when the book offers no sample or the section is not in it. */
    private Path sampleDocument(String bookId, String sectionId, String ext) {
        JSONObject book = catalogue.item("books", bookId);
        JSONArray sample = book == null ? null : book.optJSONArray("sampleSectionIds");
        for (int i = 0; sample != null && i < sample.length(); i++) {
            if (sample.optString(i).equals(sectionId)) {
                Path file = store.dataDir().resolve("books").resolve(bookId).resolve("documents").resolve(sectionId + "." + ext);
                return Files.isRegularFile(file) ? file : null;
            }
        }
        return null;
    }

    private static ReaderBackend.Reply notInSample(ReaderBackend.Request r) throws JSONException {
        return ReaderBackend.Reply.message(404, "Not in the sample: " + r.path());
    }

    /**
     * POST users/{userId}/books/{bookId}/lastreadlocation/update {sectionId}: keeps the section as
     * the book's entry of the user's booksLastReadLocation, which the login reply carries.
     */
    private ReaderBackend.Reply lastReadLocation(ReaderBackend.Request r) throws JSONException {
        ReaderBackend.Reply failure = ReaderBackend.sessionFailure(store, r);
        if (failure != null) {
            return failure;
        }
        String userId = r.segments.get(1);
        String bookId = r.segments.get(3);
        if (!userId.equals(r.param("userId")) || !library.owns(userId, "books", bookId)) {
            return ReaderBackend.Reply.message(403, "This book is not in your library");
        }
        if (r.param("sectionId").isEmpty()) {
            return ReaderBackend.Reply.message(400, "sectionId is required");
        }
        synchronized (store) {
            JSONObject user = store.userById(userId);
            JSONObject locations = user.optJSONObject("booksLastReadLocation");
            if (locations == null) {
                locations = new JSONObject();
                user.put("booksLastReadLocation", locations);
            }
            locations.put(bookId, r.param("sectionId"));
        }
        return ReaderBackend.Reply.message(200, "Last read location updated");
    }
}
