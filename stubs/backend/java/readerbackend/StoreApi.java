/*
 * Part of the backend stand-in (a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves): the store's endpoints. Categories, item lists with their filters,
 * sorting and paging, search, suggestions, item descriptions, related items, package contents,
 * book tables of contents (data/books/<bookId>/toc.json) and the book request mail, all computed
 * from the catalogue (data/catalogue.json) and the organisation.
 */
package readerbackend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store area. Queries name item fields by their dotted path in the item document
 * ("galridex:resource.galridex:filter1", "createdDate"), as the app sends them in queryData and
 * sortBy.
 */
final class StoreApi implements ReaderBackend.Area {

    private static final String RESOURCE = "galridex:resource.";
    private static final String PRICE = RESOURCE + "galridex:price";
    private static final String LANGUAGE = RESOURCE + "galridex:language";
    private static final String AUTHOR = RESOURCE + "galridex:authors.galridex:author";
    private static final String PUBLISHER = RESOURCE + "galridex:publisher";
    /** The filters the filter screen sets; the facets that it offers are counted without them. */
    private static final List<String> FACETS = Arrays.asList(PRICE, LANGUAGE, AUTHOR, PUBLISHER);
    /** The price ranges the filter screen offers, as "low-high" (both included). */
    private static final String[] PRICE_RANGES = {"0-100", "101-500", "501-1000", "1001-5000"};
    /** The field that holds each kind's web url id (the id of the description pages). */
    private static final Map<String, String> URL_FIELDS = new LinkedHashMap<>();

    static {
        URL_FIELDS.put("books", "galridex:bookUrl");
        URL_FIELDS.put("assessments", "galridex:assessmentUrl");
        URL_FIELDS.put("videos", "galridex:videoUrl");
        URL_FIELDS.put("packages", "galridex:packageUrl");
        URL_FIELDS.put("courses", "galridex:courseUrl");
    }

    private final Store store;
    private final Catalogue catalogue;

    StoreApi(Store store, Catalogue catalogue) {
        this.store = store;
        this.catalogue = catalogue;
    }

    /** The catalogue and the organisation hold all the store's data; it keeps no state. */
    @Override
    public void reset() {
    }

    @Override
    public ReaderBackend.Reply handle(ReaderBackend.Request r) throws JSONException, IOException {
        List<String> s = r.segments;
        if (s.size() >= 4 && r.method.equals("GET") && s.get(0).equals("bs") && s.get(1).equals("organizations")) {
            if (store.orgById(s.get(2)) == null) {
                return ReaderBackend.Reply.message(404, "No organization with id " + s.get(2));
            }
            if (r.is("GET", "bs", "organizations", "*", "categories", "level")
                    || r.is("GET", "bs", "organizations", "*", "categories", "level", "v2")) {
                return categories(r);
            }
            if (r.is("GET", "bs", "organizations", "*", "subFilters")
                    || r.is("GET", "bs", "organizations", "*", "subFilters", "v3")) {
                return subFilters(r);
            }
            if (r.is("GET", "bs", "organizations", "*", "suggest")) {
                return suggest(r);
            }
            if (r.is("GET", "bs", "organizations", "*", "content", "*", "related", "get")
                    || r.is("GET", "bs", "organizations", "*", "content", "*", "related", "get", "v2")) {
                return related(r);
            }
            return null;
        }
        if (r.is("GET", "*", "description", "*") && URL_FIELDS.containsKey(s.get(0))) {
            return description(s.get(0), s.get(2), "true".equals(r.param("detailed")));
        }
        if (r.is("GET", "books", "*", "toc")) {
            return toc(s.get(1));
        }
        if (r.is("GET", "packages", "*", "*") && URL_FIELDS.containsKey(s.get(2))) {
            return packageItems(s.get(1), s.get(2));
        }
        if (r.is("POST", "sendRequestMail")) {
            return sendRequestMail(r);
        }
        return null;
    }

    // ================================================================== lists

    /**
     * GET bs/organizations/{org}/categories/level(/v2) {type, queryData, level}: the values of
     * galridex:filter{level+1} among the items of that type that match queryData, with their
     * counts: [{"_id": {"galridex:resource.galridex:filterN": value}, "count"}].
     */
    private ReaderBackend.Reply categories(ReaderBackend.Request r) throws JSONException {
        String kind = kind(r.param("type"));
        if (kind == null) {
            return ReaderBackend.Reply.message(400, "Unknown type " + r.param("type"));
        }
        List<JSONObject> items = matching(kind, query(r), "");
        return ReaderBackend.Reply.json(200, groups(items, filterKey(intParam(r, "level", 0) + 1), false));
    }

    /**
     * GET bs/organizations/{org}/subFilters(/v3) {type, queryData, searchQuery?, categoryLevel,
     * sortBy, sortDir, skip, limit, isVerticalFilters}: one page of the matching items in
     * {"sub-home": {"data", "count"}}; with isVerticalFilters=true also the next level's categories
     * (verticalFilters) and the facets that the filter screen offers (authorFilters,
     * publisherFilters, langFilters, priceFilters), counted over the items of the category.
     */
    private ReaderBackend.Reply subFilters(ReaderBackend.Request r) throws JSONException {
        String kind = kind(r.param("type"));
        if (kind == null) {
            return ReaderBackend.Reply.message(400, "Unknown type " + r.param("type"));
        }
        JSONObject query = query(r);
        List<JSONObject> items = matching(kind, query, r.param("searchQuery"));
        sort(items, r.param("sortBy"), r.param("sortDir"));

        JSONObject reply = new JSONObject();
        JSONObject home = new JSONObject();
        home.put("data", new JSONArray(page(items, r)));
        home.put("count", items.size());
        reply.put("sub-home", home);
        if (Boolean.parseBoolean(r.param("isVerticalFilters"))) {
            reply.put("verticalFilters", groups(items, filterKey(intParam(r, "categoryLevel", 0) + 1), false));
            JSONObject categoryQuery = new JSONObject(query.toString());
            for (String facet : FACETS) {
                categoryQuery.remove(facet);
            }
            List<JSONObject> category = matching(kind, categoryQuery, r.param("searchQuery"));
            reply.put("authorFilters", groups(category, AUTHOR, true));
            reply.put("publisherFilters", groups(category, PUBLISHER, true));
            reply.put("langFilters", groups(category, LANGUAGE, true));
            JSONObject prices = new JSONObject();
            prices.put("_id", "price");
            for (String range : PRICE_RANGES) {
                int count = 0;
                for (JSONObject item : category) {
                    count += inRange(values(item, PRICE), range) ? 1 : 0;
                }
                prices.put(range, count);
            }
            reply.put("priceFilters", new JSONArray().put(prices));
        }
        return ReaderBackend.Reply.json(200, reply);
    }

    /** GET bs/organizations/{org}/suggest {query, type}: titles that hold the query, [{"_id"}]. */
    private ReaderBackend.Reply suggest(ReaderBackend.Request r) throws JSONException {
        String kind = kind(r.param("type"));
        if (kind == null) {
            return ReaderBackend.Reply.message(400, "Unknown type " + r.param("type"));
        }
        String text = r.param("query").trim().toLowerCase(Locale.ROOT);
        JSONArray reply = new JSONArray();
        for (JSONObject item : catalogue.items(kind)) {
            String title = item.getJSONObject("galridex:resource").optString("galridex:title");
            if (title.toLowerCase(Locale.ROOT).contains(text) && reply.length() < 10) {
                reply.put(new JSONObject().put("_id", title));
            }
        }
        return ReaderBackend.Reply.json(200, reply);
    }

    /**
     * GET bs/organizations/{org}/content/{id}/related/get(/v2) {type, skip, limit}: the other items
     * of that type in the item's top category, {"data": [...]}. Unknown item: 404.
     */
    private ReaderBackend.Reply related(ReaderBackend.Request r) throws JSONException {
        String kind = kind(r.param("type"));
        JSONObject item = kind == null ? null : catalogue.item(kind, r.segments.get(4));
        if (item == null) {
            return ReaderBackend.Reply.message(404, "No " + r.param("type") + " item with id " + r.segments.get(4));
        }
        List<String> category = values(item, filterKey(1));
        List<JSONObject> related = new ArrayList<>();
        for (JSONObject other : catalogue.items(kind)) {
            if (other != item && !Collections.disjoint(category, values(other, filterKey(1)))) {
                related.add(other);
            }
        }
        return ReaderBackend.Reply.json(200, new JSONObject().put("data", new JSONArray(page(related, r))));
    }

    // ================================================================== items

    /**
     * GET {books|assessments|videos|packages|courses}/description/{webUrl or id} -> {"data":
     * [item]}. A package also carries its galridex:books, galridex:assessments and galridex:videos
     * ids at the top of the item, where the package page counts them. With detailed=true, a book's
     * item also carries its content's galridex:assets and galridex:documents (data/books/<id>/meta.json),
     * which a sample reader reads beside the item's sampleSectionIds. Unknown: 404.
     */
    private ReaderBackend.Reply description(String kind, String id, boolean detailed) throws JSONException, IOException {
        JSONObject item = find(kind, id);
        if (item == null) {
            return ReaderBackend.Reply.message(404, "No " + kind + " item " + id);
        }
        item = Store.copy(item);
        if (kind.equals("packages")) {
            JSONObject resource = item.getJSONObject("galridex:resource");
            for (String contents : new String[] {"galridex:books", "galridex:assessments", "galridex:videos"}) {
                item.put(contents, resource.optJSONArray(contents) == null ? new JSONArray() : resource.getJSONArray(contents));
            }
        }
        JSONObject meta = kind.equals("books") && detailed ? bookMeta(item.getString("_id")) : null;
        if (meta != null) {
            for (String content : new String[] {"galridex:assets", "galridex:documents"}) {
                item.getJSONObject("galridex:resource").put(content, meta.get(content));
            }
        }
        return ReaderBackend.Reply.json(200, new JSONObject().put("data", new JSONArray().put(item)));
    }

    /** GET packages/{id}/{books|assessments|videos}: the package's items of that kind, {"data"}. */
    private ReaderBackend.Reply packageItems(String id, String kind) throws JSONException {
        JSONObject pack = find("packages", id);
        if (pack == null) {
            return ReaderBackend.Reply.message(404, "No package " + id);
        }
        JSONArray ids = pack.getJSONObject("galridex:resource").optJSONArray("galridex:" + kind);
        JSONArray data = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject item = catalogue.item(kind, ids.getString(i));
            if (item != null) {
                data.put(item);
            }
        }
        return ReaderBackend.Reply.json(200, new JSONObject().put("data", data));
    }

    /**
     * GET books/{id}/toc: the book's table of contents, data/books/{id}/toc.json, with chapterIds,
     * the ids of the book's documents in reading order (its meta.json). Unknown: 404.
     */
    private ReaderBackend.Reply toc(String bookId) throws IOException, JSONException {
        Path file = store.dataDir().resolve("books").resolve(bookId).resolve("toc.json").normalize();
        JSONObject meta = bookMeta(bookId);
        if (catalogue.item("books", bookId) == null || !Files.isRegularFile(file) || meta == null) {
            return ReaderBackend.Reply.message(404, "No table of contents for book " + bookId);
        }
        JSONObject toc = Store.readJson(file);
        JSONArray documents = meta.getJSONObject("galridex:documents").getJSONArray("galridex:document");
        JSONArray chapterIds = new JSONArray();
        for (int i = 0; i < documents.length(); i++) {
            chapterIds.put(documents.getJSONObject(i).getString("id"));
        }
        return ReaderBackend.Reply.json(200, toc.put("chapterIds", chapterIds));
    }

    /** The galridex:resource of a book's data/books/<id>/meta.json, or null when it has none. */
    private JSONObject bookMeta(String bookId) throws IOException, JSONException {
        Path file = store.dataDir().resolve("books").resolve(bookId).resolve("meta.json").normalize();
        if (!file.startsWith(store.dataDir().resolve("books")) || !Files.isRegularFile(file)) {
            return null;
        }
        return Store.readJson(file).getJSONObject("galridex:resource");
    }

    /**
     * POST sendRequestMail {message, subject, from}: mails a reader's book request to the
     * organisation's support address (see the lastMailTo test hook). Public.
     */
    private ReaderBackend.Reply sendRequestMail(ReaderBackend.Request r) {
        JSONObject org = store.orgById(r.param("orgId"));
        if (org == null) {
            return ReaderBackend.Reply.message(404, "No organization with id " + r.param("orgId"));
        }
        String from = r.param("from").trim();
        if (r.param("message").trim().isEmpty() || from.indexOf('@') <= 0) {
            return ReaderBackend.Reply.message(400, "message and a sender's email id are required");
        }
        store.sendMail(org.optString("supportEmailBCC"), r.param("subject") + "\nFrom: " + from + "\n" + r.param("message"));
        return ReaderBackend.Reply.message(200, "Your request has been sent.");
    }

    // ================================================================== matching

    /** The catalogue's kind for the app's type name (eBooks is books), or null. */
    private static String kind(String type) {
        String kind = type.equals("eBooks") ? "books" : type;
        return URL_FIELDS.containsKey(kind) ? kind : null;
    }

    private static String filterKey(int level) {
        return RESOURCE + "galridex:filter" + level;
    }

    /** The item of this kind whose web url id or _id is id, or null. */
    private JSONObject find(String kind, String id) throws JSONException {
        for (JSONObject item : catalogue.items(kind)) {
            if (item.getJSONObject("galridex:resource").optString(URL_FIELDS.get(kind)).equals(id)
                    || item.optString("_id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static JSONObject query(ReaderBackend.Request r) {
        JSONObject query = ReaderBackend.parseJsonParam(r, "queryData");
        return query == null ? new JSONObject() : query;
    }

    private static int intParam(ReaderBackend.Request r, String name, int fallback) {
        try {
            return Integer.parseInt(r.param(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The items of a kind that match every field of the query and, when search is not blank, hold
     * one of its words in their title, authors, publisher or categories. A query value that is an
     * array matches any of its values; the price takes a "low-high" range.
     */
    private List<JSONObject> matching(String kind, JSONObject query, String search) throws JSONException {
        List<String> words = new ArrayList<>();
        for (String word : search.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject item : catalogue.items(kind)) {
            boolean match = true;
            Iterator<String> keys = query.keys();
            while (match && keys.hasNext()) {
                String key = keys.next();
                Object wanted = query.get(key);
                List<String> have = values(item, key);
                if (key.equals(PRICE)) {
                    match = inRange(have, String.valueOf(wanted));
                } else if (wanted instanceof JSONArray) {
                    JSONArray any = (JSONArray) wanted;
                    match = false;
                    for (int i = 0; i < any.length(); i++) {
                        match |= have.contains(any.getString(i));
                    }
                } else {
                    match = have.contains(String.valueOf(wanted));
                }
            }
            if (match && !words.isEmpty()) {
                List<String> text = new ArrayList<>();
                for (String path : new String[] {RESOURCE + "galridex:title", AUTHOR, PUBLISHER, filterKey(1), filterKey(2)}) {
                    text.addAll(values(item, path));
                }
                String searched = String.join(" ", text).toLowerCase(Locale.ROOT);
                match = false;
                for (String word : words) {
                    match |= searched.contains(word);
                }
            }
            if (match) {
                result.add(item);
            }
        }
        return result;
    }

    /** The values at a dotted path of an item, as strings; an array gives each of its values. */
    private static List<String> values(JSONObject item, String path) {
        Object node = item;
        for (String key : path.split("\\.")) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
        }
        List<String> values = new ArrayList<>();
        if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                values.add(String.valueOf(((JSONArray) node).opt(i)));
            }
        } else if (node != null && node != JSONObject.NULL) {
            values.add(String.valueOf(node));
        }
        return values;
    }

    /** True when one of the values is a number within "low-high". */
    private static boolean inRange(List<String> values, String range) {
        String[] bounds = range.split("-");
        for (String value : values) {
            try {
                double v = Double.parseDouble(value);
                if (bounds.length == 2 && v >= Double.parseDouble(bounds[0]) && v <= Double.parseDouble(bounds[1])) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // not a price: no match
            }
        }
        return false;
    }

    /**
     * The distinct values at a path with their counts, in first-seen order, as
     * [{"_id": {path: value}, "count"}], or {"_id": {"filter": value}} for a facet.
     */
    private static JSONArray groups(List<JSONObject> items, String path, boolean facet) throws JSONException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject item : items) {
            for (String value : values(item, path)) {
                counts.put(value, counts.containsKey(value) ? counts.get(value) + 1 : 1);
            }
        }
        JSONArray groups = new JSONArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            groups.put(new JSONObject().put("_id", new JSONObject().put(facet ? "filter" : path, e.getKey()))
                    .put("count", e.getValue()));
        }
        return groups;
    }

    /**
     * Sorts by the field at sortBy, ascending for sortDir 1 and descending otherwise; numbers by
     * value, other text alphabetically; items without the field last. No sortBy: catalogue order.
     */
    private static void sort(List<JSONObject> items, final String sortBy, String sortDir) {
        if (sortBy.isEmpty()) {
            return;
        }
        final int direction = sortDir.trim().equals("1") ? 1 : -1;
        Collections.sort(items, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                List<String> x = values(a, sortBy);
                List<String> y = values(b, sortBy);
                if (x.isEmpty() || y.isEmpty()) {
                    return x.isEmpty() == y.isEmpty() ? 0 : x.isEmpty() ? 1 : -1;
                }
                try {
                    return direction * Double.compare(Double.parseDouble(x.get(0)), Double.parseDouble(y.get(0)));
                } catch (NumberFormatException e) {
                    return direction * x.get(0).compareToIgnoreCase(y.get(0));
                }
            }
        });
    }

    /** The page that skip and limit name (skip below 0 counts as 0; no limit: the rest). */
    private static List<JSONObject> page(List<JSONObject> items, ReaderBackend.Request r) {
        int skip = Math.min(Math.max(intParam(r, "skip", 0), 0), items.size());
        int limit = intParam(r, "limit", items.size());
        return items.subList(skip, Math.min(items.size(), skip + Math.max(limit, 0)));
    }
}
