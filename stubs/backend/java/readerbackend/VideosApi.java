/*
 * Part of the backend stand-in (a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves): the videos area. The HLS stream of an uploaded video in the user's
 * library (My Videos plays it from store.example). The stand-in carries no picture or sound: the
 * stream's one segment holds the video's title and length as text.
 */
package readerbackend;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET videos/{id}/index.m3u8 and GET videos/{id}/seg0.ts, each with the session's authToken,
 * userId and orgId in the query, for a video the user owns that was uploaded (not a YouTube link).
 */
final class VideosApi implements ReaderBackend.Area {

    private final Store store;
    private final Catalogue catalogue;
    private final Library library;

    VideosApi(Store store, Catalogue catalogue, Library library) {
        this.store = store;
        this.catalogue = catalogue;
        this.library = library;
    }

    /** The area keeps no state of its own. */
    @Override
    public void reset() {
    }

    @Override
    public ReaderBackend.Reply handle(ReaderBackend.Request r) throws JSONException {
        boolean playlist = r.is("GET", "videos", "*", "index.m3u8");
        if (!playlist && !r.is("GET", "videos", "*", "seg0.ts")) {
            return null;
        }
        ReaderBackend.Reply failure = ReaderBackend.sessionFailure(store, r);
        if (failure != null) {
            return failure;
        }
        String videoId = r.segments.get(1);
        JSONObject video = catalogue.item("videos", videoId);
        if (video == null || !library.owns(r.param("userId"), "videos", videoId)) {
            return ReaderBackend.Reply.message(403, "This video is not in your library");
        }
        JSONObject resource = video.getJSONObject("galridex:resource");
        if (resource.has("galridex:youtubeLink")) {
            return ReaderBackend.Reply.message(404, "This video plays on YouTube");
        }
        int duration = resource.optInt("galridex:duration", 0);
        if (!playlist) {
            String text = resource.optString("galridex:title") + ", " + duration + " s";
            return new ReaderBackend.Reply(200, "video/mp2t", text.getBytes(StandardCharsets.UTF_8));
        }
        // the segment's URI is relative to the playlist's and carries the same credentials
        String query = "?authToken=" + r.param("authToken") + "&userId=" + r.param("userId") + "&orgId=" + r.param("orgId");
        return new ReaderBackend.Reply(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n"
                + "#EXT-X-TARGETDURATION:" + duration + "\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:" + duration + ".0,\nseg0.ts" + query + "\n#EXT-X-ENDLIST\n");
    }
}
