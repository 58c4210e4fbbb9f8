/*
 * Part of the backend stand-in (a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves): the news sites that the organisation's rssFields name (news.example,
 * editorial.example in stubs/hosts). Their RSS feeds and article pages are built from
 * data/news.json; the app reads the feeds with its RSSParser and the pages with jsoup.
 */
package readerbackend;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET rss/{feed} [paged=N]: one page of the feed as RSS 2.0 (an empty channel past the last page).
 * GET rss/{feed}/{slug}: the article's web page. Both public.
 */
final class NewsApi implements ReaderBackend.Area {

    private final Path dataDir;
    private JSONObject data;

    NewsApi(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        reset();
    }

    @Override
    public synchronized void reset() throws IOException {
        try {
            data = Store.readJson(dataDir.resolve("news.json"));
        } catch (JSONException e) {
            throw new IOException("bad data file news.json: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized ReaderBackend.Reply handle(ReaderBackend.Request r) throws JSONException {
        if (r.segments.isEmpty() || !r.segments.get(0).equals("rss") || !r.method.equals("GET")) {
            return null;
        }
        JSONObject feed = r.segments.size() > 1 ? feed(r.segments.get(1)) : null;
        if (feed == null) {
            return r.segments.size() <= 3 ? ReaderBackend.Reply.text(404, "No such feed") : null;
        }
        if (r.is("GET", "rss", "*")) {
            return rss(feed, r.param("paged"));
        }
        if (r.is("GET", "rss", "*", "*")) {
            for (JSONObject article : articles(feed)) {
                if (article.getString("slug").equals(r.segments.get(2)) && !article.optBoolean("audio")) {
                    return new ReaderBackend.Reply(200, "text/html; charset=utf-8", page(article));
                }
            }
            return ReaderBackend.Reply.text(404, "No such article");
        }
        return null;
    }

    private JSONObject feed(String name) throws JSONException {
        JSONArray feeds = data.getJSONArray("feeds");
        for (int i = 0; i < feeds.length(); i++) {
            if (feeds.getJSONObject(i).getString("name").equals(name)) {
                return feeds.getJSONObject(i);
            }
        }
        return null;
    }

    private List<JSONObject> articles(JSONObject feed) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = data.getJSONArray("articles");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("feed").equals(feed.getString("name"))) {
                list.add(all.getJSONObject(i));
            }
        }
        return list;
    }

    private static String link(JSONObject feed, JSONObject article) throws JSONException {
        return "https://" + feed.getString("host") + "/readerapi/rss/" + feed.getString("name") + "/"
                + article.getString("slug") + (article.optBoolean("audio") ? ".mp3" : "");
    }

    private ReaderBackend.Reply rss(JSONObject feed, String paged) throws JSONException {
        int page;
        try {
            page = paged.isEmpty() ? 1 : Integer.parseInt(paged);
        } catch (NumberFormatException e) {
            return ReaderBackend.Reply.text(400, "paged must be a number");
        }
        int size = feed.getInt("pageSize");
        List<JSONObject> articles = articles(feed);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>").append(xml(feed.getString("title"))).append("</title>")
                .append("<link>https://").append(feed.getString("host")).append("/</link>");
        for (int i = Math.max(0, (page - 1) * size); page > 0 && i < Math.min(articles.size(), page * size); i++) {
            JSONObject a = articles.get(i);
            xml.append("\n<item><title>").append(xml(a.getString("title"))).append("</title>")
                    .append("<link>").append(xml(link(feed, a))).append("</link>")
                    .append("<pubDate>").append(xml(a.getString("pubDate"))).append("</pubDate>")
                    .append("<description>").append(xml("<p>" + a.getString("summary") + "</p>")).append("</description></item>");
        }
        xml.append("\n</channel></rss>\n");
        return new ReaderBackend.Reply(200, "application/rss+xml; charset=utf-8", xml.toString());
    }

    /** The article's page: the site's header, the story, and its readers' comments. */
    private static String page(JSONObject article) throws JSONException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(xml(article.getString("title"))).append("</title></head><body>")
                .append("<header class=\"site\"><a href=\"/\">Home</a> | <a href=\"/about\">About us</a></header>")
                .append("<article class=\"story\"><h1>").append(xml(article.getString("title"))).append("</h1>")
                .append("<p><i>").append(xml(article.getString("pubDate"))).append("</i></p>")
                .append(article.getString("body")).append("</article>")
                .append("<section id=\"comments\"><h2>Comments</h2>");
        JSONArray comments = article.getJSONArray("comments");
        for (int i = 0; i < comments.length(); i++) {
            html.append("<p class=\"comment\">").append(xml(comments.getString(i))).append("</p>");
        }
        return html.append("</section></body></html>").toString();
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
