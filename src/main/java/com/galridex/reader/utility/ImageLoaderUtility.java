package com.galridex.reader.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads cover images by URL with two caches: decoded bitmaps in memory, shared by every loader,
 * and the downloaded files on disk in a cache folder named after the caller's tag. showImage
 * downloads and decodes on a background thread and sets the bitmap on the main thread, but only
 * if the image view still wants that URL; a recycled row bound to another book in the meantime
 * keeps its new image. getBitmap answers on the calling thread.
 */
public class ImageLoaderUtility {

    private static final String TAG = "ImageLoaderUtility";

    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Images are decoded at a power-of-two fraction of their size that keeps both sides at or
     * above this many pixels, e.g. a 1600x2400 cover decodes at 800x1200.
     */
    private static final int REQUIRED_SIZE = 512;

    /**
     * One eighth of the heap, counted in bytes of bitmap data.
     */
    private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            // Loads in progress do not keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    private final File mCacheDir;

    /**
     * The URL each image view was last asked to show.
     */
    private final Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * @param tag names the cache folder, so each caller keeps its files apart
     */
    public ImageLoaderUtility(Context context, String tag) {
        File base = context.getApplicationContext().getCacheDir();
        mCacheDir = new File(base, tag);
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
    }

    /**
     * Shows the image at url in imageView. A bitmap already in memory is set at once; otherwise it
     * is loaded from the file cache or the network in the background. A failed load leaves the
     * image view as it is.
     */
    public void showImage(final String url, final ImageView imageView) {
        if (url == null || url.length() == 0 || imageView == null) {
            return;
        }
        mImageViews.put(imageView, url);
        Bitmap bitmap = sMemoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        sExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (isReused(imageView, url)) {
                    return;
                }
                final Bitmap loaded = getBitmap(url);
                if (loaded == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isReused(imageView, url)) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the image at url from memory, from the file cache, or downloaded into the file cache,
     * in that order. It runs on the calling thread and returns null when the image cannot be had.
     */
    public Bitmap getBitmap(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        Bitmap bitmap = sMemoryCache.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        File file = getCacheFile(url);
        try {
            bitmap = decodeFile(file);
            if (bitmap == null) {
                if (download(url, file)) {
                    bitmap = decodeFile(file);
                    if (bitmap == null) {
                        // Not an image (for example an error page): not kept.
                        file.delete();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            sMemoryCache.evictAll();
            GalridexLogger.error(TAG, "out of memory decoding " + url);
            return null;
        }
        if (bitmap != null) {
            sMemoryCache.put(url, bitmap);
        }
        return bitmap;
    }

    /**
     * True when the image view has been asked for another URL since this load began.
     */
    private boolean isReused(ImageView imageView, String url) {
        String wanted = mImageViews.get(imageView);
        return wanted == null || !wanted.equals(url);
    }

    private File getCacheFile(String url) {
        return new File(mCacheDir, fileNameFor(url));
    }

    /**
     * The file name is the MD5 of the URL in hex, so any URL maps to a plain name.
     */
    private static String fileNameFor(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(url.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(url.hashCode());
        } catch (IOException e) {
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * Writes the body of a 200 reply to a temporary file and renames it into place, so a broken
     * download never leaves a partial file under the cache name.
     */
    private boolean download(String url, File target) {
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
        File partial = new File(mCacheDir, target.getName() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                GalridexLogger.error(TAG, "status " + connection.getResponseCode() + " for " + url);
                return false;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(partial);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            out = null;
            return partial.renameTo(target);
        } catch (Exception e) {
            // IOExceptions, and on Android also a network call on the main thread from getBitmap.
            GalridexLogger.error(TAG, "download failed for " + url + ": " + e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            if (partial.exists()) {
                partial.delete();
            }
        }
    }

    /**
     * Decodes a cached file, scaled down by a power of two while both sides stay at or above
     * REQUIRED_SIZE. Returns null when the file is missing or is not an image.
     */
    private static Bitmap decodeFile(File file) {
        if (!file.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = new FileInputStream(file);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            in = null;
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            int scale = 1;
            int width = bounds.outWidth;
            int height = bounds.outHeight;
            while (width / 2 >= REQUIRED_SIZE && height / 2 >= REQUIRED_SIZE) {
                width /= 2;
                height /= 2;
                scale *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            in = new FileInputStream(file);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
