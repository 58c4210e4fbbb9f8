/*
 * Part of the backend stand-in (a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves): each user's library, the items a user owns, seeded from
 * data/library.json and kept in memory. A paid or free order adds to it; the library screens list it.
 */
package readerbackend;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per user, per kind ("books", "assessments", "videos", "packages", "courses"), the ids of the
 * catalogue items the user owns, in the order they were added.
 */
final class Library implements ReaderBackend.Area {

    private final Path dataDir;
    private final Map<String, Map<String, List<String>>> owned = new HashMap<>();

    Library(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        reset();
    }

    @Override
    public synchronized void reset() throws IOException {
        owned.clear();
        try {
            JSONObject users = Store.readJson(dataDir.resolve("library.json")).getJSONObject("libraries");
            Iterator<String> userIds = users.keys();
            while (userIds.hasNext()) {
                String userId = userIds.next();
                JSONObject kinds = users.getJSONObject(userId);
                Iterator<String> kindNames = kinds.keys();
                while (kindNames.hasNext()) {
                    String kind = kindNames.next();
                    JSONArray ids = kinds.getJSONArray(kind);
                    for (int i = 0; i < ids.length(); i++) {
                        add(userId, kind, ids.getString(i));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad data file library.json: " + e.getMessage(), e);
        }
    }

    /** The library answers no path itself; the areas that use it do. */
    @Override
    public ReaderBackend.Reply handle(ReaderBackend.Request r) {
        return null;
    }

    /** The ids of the items of one kind that the user owns. */
    synchronized List<String> owned(String userId, String kind) {
        Map<String, List<String>> kinds = owned.get(userId);
        List<String> ids = kinds == null ? null : kinds.get(kind);
        return ids == null ? new ArrayList<String>() : new ArrayList<>(ids);
    }

    synchronized boolean owns(String userId, String kind, String itemId) {
        return owned(userId, kind).contains(itemId);
    }

    /** Adds an item to the user's library; false when the user owns it already. */
    synchronized boolean add(String userId, String kind, String itemId) {
        Map<String, List<String>> kinds = owned.get(userId);
        if (kinds == null) {
            kinds = new LinkedHashMap<>();
            owned.put(userId, kinds);
        }
        List<String> ids = kinds.get(kind);
        if (ids == null) {
            ids = new ArrayList<>();
            kinds.put(kind, ids);
        }
        if (ids.contains(itemId)) {
            return false;
        }
        ids.add(itemId);
        return true;
    }
}
