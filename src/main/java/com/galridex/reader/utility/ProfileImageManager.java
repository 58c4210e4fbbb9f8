package com.galridex.reader.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Loads a profile picture into an image view. execute(url) first shows the copy cached on disk
 * under the cache key (the picture URL without its query), then downloads the picture, shows it
 * and keeps it as the new cached copy. If the download fails the view keeps what it shows.
 * refreshCache replaces the cached copy, after the user picked a new picture.
 * The download is a plain GET with the platform's own host check: ApiClient.doGetInputStream
 * admits only the API and S3 hosts, and the picture hosts are neither.
 */
public class ProfileImageManager extends AsyncTask<String, Bitmap, Bitmap> {

    private static final String CACHE_DIR = "profile_pictures";
    private static final int TIMEOUT_MS = 15000;
    private static final Object CACHE_LOCK = new Object();

    private final Context mContext;
    private final ImageView mImageView;
    private final String mCacheKeyUrl;

    public ProfileImageManager(Context context, ImageView imageView, String cacheKeyUrl) {
        mContext = context.getApplicationContext();
        mImageView = imageView;
        mCacheKeyUrl = cacheKeyUrl;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap cached = readCache(mCacheKeyUrl);
        if (cached != null) {
            publishProgress(cached);
        }

        byte[] data = download(params[0]);
        if (data == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
            writeCache(mCacheKeyUrl, data);
        }
        return bitmap;
    }

    @Override
    protected void onProgressUpdate(Bitmap... values) {
        mImageView.setImageBitmap(values[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Replaces the copy cached under the given key (a picture URL without its query) with this
     * bitmap, stored as PNG.
     */
    public void refreshCache(String url, Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)) {
            writeCache(url, bos.toByteArray());
        }
    }

    /**
     * The body of a 200 reply, or null on any other status or a failed connection.
     */
    private byte[] download(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readAll(con.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private File cacheFile(String key) {
        try {
            return new File(new File(mContext.getCacheDir(), CACHE_DIR), URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Bitmap readCache(String key) {
        synchronized (CACHE_LOCK) {
            File file = cacheFile(key);
            if (!file.exists()) {
                return null;
            }
            try {
                byte[] data = readAll(new FileInputStream(file));
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Writes to a temporary file first, so a reader never sees half a picture.
     */
    private void writeCache(String key, byte[] data) {
        synchronized (CACHE_LOCK) {
            File file = cacheFile(key);
            File dir = file.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            File tmp = new File(dir, file.getName() + ".tmp");
            try {
                OutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                if (!tmp.renameTo(file)) {
                    tmp.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
                tmp.delete();
            }
        }
    }
}
