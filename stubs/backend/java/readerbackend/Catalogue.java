/*
 * Part of the backend stand-in (a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves): the catalogue of items that the organisation sells or gives away,
 * loaded from data/catalogue.json. The areas that list, sell or serve items read it from here.
 */
package readerbackend;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The items of the catalogue by kind ("books", "assessments", "videos", "packages", "courses"),
 * each a JSON object with its "_id". Items are shared, read-only data; callers copy before they
 * change one.
 */
final class Catalogue implements ReaderBackend.Area {

    private final Path dataDir;
    private final Map<String, List<JSONObject>> itemsByKind = new LinkedHashMap<>();

    Catalogue(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        reset();
    }

    @Override
    public synchronized void reset() throws IOException {
        itemsByKind.clear();
        try {
            JSONObject data = Store.readJson(dataDir.resolve("catalogue.json"));
            Iterator<String> kinds = data.keys();
            while (kinds.hasNext()) {
                String kind = kinds.next();
                JSONArray array = data.optJSONArray(kind);
                if (array == null) {
                    continue;
                }
                List<JSONObject> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    items.add(array.getJSONObject(i));
                }
                itemsByKind.put(kind, items);
            }
        } catch (JSONException e) {
            throw new IOException("bad data file catalogue.json: " + e.getMessage(), e);
        }
    }

    /** The catalogue answers no path itself; the areas that use it do. */
    @Override
    public ReaderBackend.Reply handle(ReaderBackend.Request r) {
        return null;
    }

    /** The items of one kind, in the order of the data file. */
    synchronized List<JSONObject> items(String kind) {
        List<JSONObject> items = itemsByKind.get(kind);
        return items == null ? new ArrayList<JSONObject>() : new ArrayList<>(items);
    }

    /** The item of this kind with this id, or null. */
    synchronized JSONObject item(String kind, String id) {
        for (JSONObject item : items(kind)) {
            if (item.optString("_id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** The kind of the item with this id, or null when no kind holds it. */
    synchronized String kindOf(String id) {
        for (Map.Entry<String, List<JSONObject>> e : itemsByKind.entrySet()) {
            for (JSONObject item : e.getValue()) {
                if (item.optString("_id").equals(id)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }
}
