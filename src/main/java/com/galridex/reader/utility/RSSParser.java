package com.galridex.reader.utility;

import android.util.Xml;

import com.galridex.reader.entities.NewsFeedMetaEntity;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.fragments.NewsFeedFragment;

import org.jsoup.Jsoup;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one page of an RSS 2.0 feed and reads its items. It does network work, so callers run it
 * off the UI thread (NewsFeedFragment's loadRSSFeedItems task).
 */
public class RSSParser {

    private static final String TAG_ITEM = "item";
    // Same timeout as the Jsoup article downloads, 12 seconds.
    private static final int TIMEOUT_MS = 12000;

    /**
     * Returns the items of the feed page described by the meta entity. Page 0 is the feed url as
     * configured; a later page n asks for page n + 1 through the paged label, e.g.
     * "https://site/feed?paged=2" for page 1 with the label "paged". Each item gets the entity's
     * clean regex and an empty offline uri. Any failure gives the items read so far, usually an
     * empty list, which the caller takes as the last page.
     */
    public List<RSSItem> getRSSFeedItems(NewsFeedMetaEntity metaEntity) {
        List<RSSItem> items = new ArrayList<RSSItem>();
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(getPageUrl(metaEntity));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            inputStream = connection.getInputStream();

            String cleanRegex = metaEntity.getCleanRegex() != null ? metaEntity.getCleanRegex() : "";
            parseItems(inputStream, cleanRegex, items);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return items;
    }

    private String getPageUrl(NewsFeedMetaEntity metaEntity) {
        String url = metaEntity.getUrl().trim();
        String pagedLabel = metaEntity.getPagedLabel();
        if (metaEntity.getPageNo() > 0 && pagedLabel != null && pagedLabel.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + pagedLabel + "=" + (metaEntity.getPageNo() + 1);
        }
        return url;
    }

    /**
     * Reads every item element in document order. The encoding is taken from the XML declaration.
     */
    private void parseItems(InputStream inputStream, String cleanRegex, List<RSSItem> items)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(inputStream, null);

        RSSItem item = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (TAG_ITEM.equals(name)) {
                    item = new RSSItem();
                    item.setTitle("");
                    item.setLink("");
                    item.setDescription("");
                    item.setPubdate("");
                    item.setCleanRegex(cleanRegex);
                    item.setOfflineUri("");
                } else if (item != null) {
                    // Only the item's own fields are read; elements such as dc:creator are skipped.
                    if (NewsFeedFragment.TAG_TITLE.equals(name)) {
                        item.setTitle(readText(parser).trim());
                    } else if (NewsFeedFragment.TAG_LINK.equals(name)) {
                        item.setLink(readText(parser).trim());
                    } else if (NewsFeedFragment.TAG_DESRIPTION.equals(name)) {
                        // The description is usually escaped HTML; the list shows it as plain text.
                        item.setDescription(Jsoup.parse(readText(parser)).text());
                    } else if (NewsFeedFragment.TAG_PUB_DATE.equals(name)) {
                        item.setPubdate(readText(parser).trim());
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG && TAG_ITEM.equals(parser.getName())) {
                if (item != null) {
                    items.add(item);
                }
                item = null;
            }
            eventType = parser.next();
        }
    }

    /**
     * Collects the text and CDATA of the current element up to its end tag, so markup nested
     * inside it does not stop the read. The parser is left on that end tag.
     */
    private String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int eventType = parser.nextToken();
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            } else if (eventType == XmlPullParser.TEXT || eventType == XmlPullParser.CDSECT
                    || eventType == XmlPullParser.ENTITY_REF) {
                text.append(parser.getText());
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return text.toString();
    }
}
