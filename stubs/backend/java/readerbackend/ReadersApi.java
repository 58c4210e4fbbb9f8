/*
 * Part of the backend stand-in (a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves): the readers area. A store book's sample, whose sections are those the
 * catalogue item's sampleSectionIds name (free/books/{id}/{section}, and for a PDF book
 * free/pdf/books/{id}/{page}, made from data/books/<bookId>/documents as LibraryApi makes its
 * pages), and the last read location that a reader reports for a book of the user's library.
 */
package readerbackend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReadersApi implements ReaderBackend.Area {

    private final Store store;
    private final Catalogue catalogue;
    private final Library library;

    ReadersApi(Store store, Catalogue catalogue, Library library) {
        this.store = store;
        this.catalogue = catalogue;
        this.library = library;
    }

    /** The last read locations live with the users in Store; the area keeps no state. */
    @Override
    public void reset() {
    }

    @Override
    public ReaderBackend.Reply handle(ReaderBackend.Request r) throws JSONException, IOException {
        if (r.is("GET", "free", "books", "*", "*")) {
            Path document = sampleDocument(r.segments.get(2), r.segments.get(3), "xml");
            return document == null ? notInSample(r)
                    : ReaderBackend.Reply.json(200, new JSONObject().put("content", read(document)));
        }
        if (r.is("GET", "free", "pdf", "books", "*", "*")) {
            Path document = sampleDocument(r.segments.get(3), r.segments.get(4), "txt");
            return document == null ? notInSample(r) : new ReaderBackend.Reply(200, "application/pdf",
                    LibraryApi.pdf(Collections.singletonList(read(document)), null));
        }
        if (r.is("POST", "users", "*", "books", "*", "lastreadlocation", "update")) {
            return lastReadLocation(r);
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

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
