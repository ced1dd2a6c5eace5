/*
 * Loads images by URL into ImageViews and keeps them in an in-memory bitmap map and a Volley
 * DiskBasedCache on disk. displayImage builds a request and queueDownload tries memory, then the
 * disk cache, and otherwise starts a DownloadTask. The task fetches through the host, sending any
 * stored Last-Modified value, decodes the bytes to the view's size and writes them back to disk.
 * Back on the main thread, finishDownload shows the bitmap or hands the request to retryOrFail,
 * which retries with a growing delay and at last falls back to stale cached bytes. Each view's tag
 * holds its latest URL, so results for a view that has since moved to another URL are dropped.
 * Disk cache reads block on diskCacheLock until the background DiskCacheTask has opened the cache.
 */
package app.imageloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import app.filecache.FileCache;

import app.http.HttpResponse;
import app.http.Logger;
import app.http.StreamUtil;

import com.android.volley.Cache;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.PoolingByteArrayOutputStream;

import image.ImageViewTarget;

import host.DialogHost;
import imageload.LoadCallback;

import app.imageslot.ImageRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ImageLoader {

    /**
     * Guards diskCache and diskCacheLoading, and is the monitor that readers wait on while the
     * cache opens.
     */
    private final Object diskCacheLock = new Object();
    /**
     * Stays true until DiskCacheTask finishes, even if opening failed; getEntryFromDiskCache waits
     * while it is true.
     */
    private boolean diskCacheLoading = true;
    private DiskBasedCache diskCache = null;
    /**
     * Delay unit for retries in milliseconds; the sleep is this value times the retry count.
     */
    private long retryDelay = 0;
    private int maxRetries = 0;
    /**
     * Size limit handed to DiskBasedCache when it is created.
     */
    private int diskCacheSize = 0;
    /**
     * Maps a URL to an array whose first element is the cached bitmap; it becomes null after
     * clearMemoryCache.
     */
    private Map<String, Bitmap[]> memoryCache = null;
    /**
     * Synchronized set of tasks that have started and not yet finished or been cancelled.
     */
    private Set<DownloadTask> pendingTasks = null;
    private DialogHost host = null;
    private Logger logger = null;
    private ByteArrayPool bytePool;
    /**
     * Added to the current time to give each disk entry its ttl and softTtl.
     */
    private long cacheExpiryMillis = 0;

    /**
     * Runs one fetch for one URL and request. It downloads and decodes in the background and then,
     * on the main thread, shows the bitmap or retries.
     */
    protected class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        private String url = null;
        private ImageRequest request = null;
        private Cache.Entry cacheEntry = null;
        private Bitmap bitmap = null;

        /**
         * cacheEntry is the disk entry found for the URL, possibly expired, or null; it supplies
         * Last-Modified for the fetch and the bytes to fall back on.
         */
        public DownloadTask(String url, ImageRequest request,
                            Cache.Entry cacheEntry) {

            logger.debug(DownloadTask.class, "DownloadTask -- constructor: "
                    + DownloadTask.this);
            this.url = url;
            this.request = request;
            // A null request becomes an empty one, so later field reads do not fail; with no view
            // its download is discarded.
            if (this.request == null) {
                this.request = new ImageRequest(null, null);
            }
            this.cacheEntry = cacheEntry;
            logger.debug(DownloadTask.class, "constructor: url = " + url);
        }

        /**
         * Returns the stored Last-Modified header, or null when there is no entry or no headers,
         * which makes the fetch unconditional.
         */
        private String getLastModified(Cache.Entry entry) {
            if (entry != null && entry.responseHeaders != null) {
                return entry.responseHeaders.get("Last-Modified");
            }
            return null;
        }

        private byte[] readBytes(HttpResponse response) throws IOException {
            // Copy the response body through a pooled buffer into a byte array.
            PoolingByteArrayOutputStream byteBuffer = new PoolingByteArrayOutputStream(bytePool, response.contentLength);
            InputStream is = null;
            byte[] tmpBuf = null;
            try {
                is = response.body;

                // The pool hands back a buffer of at least 1024 bytes, and the read loop fills
                // whatever length it has.
                tmpBuf = bytePool.getBuf(1024);
                int read = 0;
                while ((read = is.read(tmpBuf)) != -1) {
                    byteBuffer.write(tmpBuf, 0, read);
                }
                return byteBuffer.toByteArray();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                // The temporary buffer goes back to the pool and the output stream is closed even
                // when reading throws.
                bytePool.returnBuf(tmpBuf);
                byteBuffer.close();
            }
        }

        /**
         * Returns true only when a bitmap was decoded. The host state and cancellation are checked
         * again after each slow step (the back-off sleep and the network fetch), since destroy or
         * a cancel may happen during them.
         */
        protected Boolean download(Void... v) {
            boolean result = false;
            if (host != null && host.isAlive() && request != null) {
                if (request.imageView != null) {
                    if (TextUtils.isEmpty(url)) {
                        return result;
                    }

                    if (isCancelled()) {
                        return result;
                    }

                    HttpResponse response = null;

                    // Try to load the url from internet
                    logger.debug(DownloadTask.class, "[" + DownloadTask.this
                            + "] download file " + url + " retry = "
                            + request.getRetryCount());

                    // Back off before loading a retry
                    if (request.getRetryCount() > 0) {
                        try {
                            // Linear back-off on the worker thread: with retryDelay 500, the
                            // second retry sleeps 2 * 500 = 1000 ms. An interrupt just ends the
                            // sleep early.
                            Thread.sleep(request.getRetryCount() * retryDelay);
                        } catch (InterruptedException e) {
                        }
                    }

                    // destroy may have cleared host while this thread slept.
                    if (host == null || !host.isAlive()) {
                        return result;
                    }

                    if (isCancelled()) {
                        return result;
                    }

                    logger.debug(DownloadTask.class, "getExternalContent: "
                            + url + ", " + cacheEntry);
                    response = host.fetchIfModified(url,
                            getLastModified(cacheEntry));
                    logger.debug(DownloadTask.class, "getExternalContent result: "
                            + url + " :" + response);

                    if (isCancelled()) {
                        return result;
                    }

                    // Decoding and the disk write also happen here on the worker thread, not on
                    // the main thread.
                    result = handleResponse(response);
                } else {
                    logger.debug(DownloadTask.class,
                            "downloadFile discarded: url = " + url + " | v = ");
                }
            } else {
                logger.log(Log.INFO, DownloadTask.class,
                        "downloadFile discarded: url = " + url, null);
            }

            return result;
        }

        /**
         * A 200 response stores the new bytes and a 304 reuses the cached bytes. Both paths
         * refresh the entry's expiry on disk. Other status codes, or a failed decode, give false,
         * and that leads to a retry.
         */
        protected boolean handleResponse(HttpResponse response) {
            boolean result = false;
            FileCache fileCache = null;
            if (host != null) {
                fileCache = host.getFileCache();
                if (response != null && fileCache != null) {

                    InputStream is = response.body;
                    int responseCode = response.statusCode;

                    // Read the body, decode it and store it in the disk cache
                    if (responseCode == HttpURLConnection.HTTP_OK
                            && is != null) {

                        byte[] imageBytes = null;
                        try {
                            imageBytes = readBytes(response);
                        } catch (IOException ex) {
                            logger.log(Log.ERROR, ImageLoader.class,
                                    "Failed to read bytes from url: " + url,
                                    ex);
                        }

                        if (imageBytes != null) {
                            // The request's callback is taken to be the ImageViewTarget that
                            // carries the view size and scale type.
                            ImageViewTarget target = (ImageViewTarget) request.callback;
                            if (target != null) {
                                bitmap = decodeSampledBitmap(
                                        imageBytes,
                                        target.width,
                                        target.height,
                                        target.scaleType);

                            }
                        }

                        if (bitmap != null) {
                            // No disk entry came with the task, so a fresh one is built for the
                            // new bytes.
                            if (cacheEntry == null) {
                                cacheEntry = new Cache.Entry();
                            }
                            // The raw downloaded bytes are stored, not the decoded bitmap, so
                            // later reads can decode them at other target sizes.
                            cacheEntry.data = imageBytes;
                            // ttl and softTtl are the same, so the entry goes stale and expires at
                            // the same moment; with cacheExpiryMillis of 86400000 it stays usable
                            // for one day.
                            cacheEntry.ttl = System.currentTimeMillis()
                                    + cacheExpiryMillis;
                            cacheEntry.softTtl = cacheEntry.ttl;

                            String lastModified = FileCache
                                    .getLastModified(response);
                            // When the response has no Last-Modified, a reused entry keeps the
                            // headers it already had.
                            if (lastModified != null) {
                                cacheEntry.responseHeaders = new HashMap<String, String>();
                                cacheEntry.responseHeaders.put("Last-Modified",
                                        lastModified);
                                // DiskBasedCache writes allResponseHeaders when set (an entry read
                                // back from disk has them), so drop them to have the new map written.
                                cacheEntry.allResponseHeaders = null;
                            }
                            addEntryToDiskCache(url, cacheEntry);
                            result = true;
                        }
                    } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        // File not modified it is still valid
                        ImageViewTarget target = (ImageViewTarget) request.callback;
                        // Decodes the bytes of the entry given to the task; the expiry is
                        // refreshed and written back even if this decode returns null.
                        bitmap = decodeSampledBitmap(
                                cacheEntry.data,
                                target.width,
                                target.height,
                                target.scaleType);
                        if (bitmap != null) {
                            result = true;
                        }
                        cacheEntry.ttl = System.currentTimeMillis()
                                + cacheExpiryMillis;
                        cacheEntry.softTtl = cacheEntry.ttl;
                        addEntryToDiskCache(url, cacheEntry);
                    }
                }
            }
            // The body is closed on every path, including responses other than 200 and 304.
            if (response != null) {
                StreamUtil.closeQuietly(response.body);
            }
            return result;
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            return download(v);
        }

        /**
         * Runs on the main thread after a failed download. A retry goes through queueDownload
         * again, so memory and disk are checked anew before any new task starts. When the retries
         * are used up, the stale entry's bytes are shown if they decode.
         */
        protected void retryOrFail(String url, ImageRequest request) {
            if (host != null && host.isAlive() ) {
                logger.debug(DownloadTask.class, "retry [" + url + "]:"
                        + request.getRetryCount());
                // With maxRetries 3, a request is fetched at most four times: the first try plus
                // three retries.
                if (request.getRetryCount() < maxRetries) {
                    request.incrementRetryCount();
                    queueDownload(url, request);
                    logger.debug(DownloadTask.class, "retry [" + url
                            + "] retry = " + request.getRetryCount());
                } else {
                    logger.debug(DownloadTask.class, "retry [" + url
                            + "] retry exceeded");
                    if (cacheEntry != null) {
                        ImageViewTarget target = (ImageViewTarget) request.callback;
                        Bitmap bmp = decodeSampledBitmap(
                                cacheEntry.data,
                                target.width,
                                target.height,
                                target.scaleType);
                        if (bmp != null) {
                            showBitmap(url, request, bmp);
                        }
                    }
                }
            }
        }

        protected void finishDownload(Boolean result) {
            // On success the bitmap is shown and stored in memory under its URL; memoryCache is
            // null after destroy, so nothing is stored then.
            if (result && request != null) {
                // everything is fine, open image and continue
                showBitmap(url, request, bitmap);
                if (memoryCache != null) {
                    memoryCache.put(url, new Bitmap[]{bitmap});
                }
            } else {
                // something bad happened, retry load image if retry count not
                // exceeded
                retryOrFail(url, request);
            }
            // Called directly so that a task that finished normally is also removed from
            // pendingTasks.
            onCancelled();
        }

        @Override
        protected void onCancelled() {
            // Also runs through AsyncTask when the task is cancelled, so both finished and
            // cancelled tasks leave the set.
            if (pendingTasks != null) {
                pendingTasks.remove(this);
                logger.debug(DownloadTask.class,
                        "DownloadTask -- onCancelled: "
                                + DownloadTask.this);
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishDownload(result);
        }

    }

    /**
     * Opens the disk cache off the main thread, using the directory given as the first parameter.
     */
    protected class DiskCacheTask extends AsyncTask<File, Void, Void> {

        protected Void openDiskCache(File... params) {
            // Assignment, flag reset and notify all happen under the same lock that waiters use,
            // so a waiter either sees the flag cleared or is woken after it changes. The flag is
            // cleared even when opening throws, so waiters are not left waiting.
            synchronized (diskCacheLock) {
                try {
                    File diskCacheDir = params[0];
                    diskCache = new DiskBasedCache(diskCacheDir, diskCacheSize);
                    // initialize scans the cache directory for existing entries, which is why
                    // opening is done in the background.
                    diskCache.initialize();
                } finally {
                    diskCacheLoading = false;
                    diskCacheLock.notifyAll();
                }
                return null;
            }
        }

        @Override
        protected Void doInBackground(File... params) {
            return openDiskCache(params);
        }
    }

    /**
     * Two-pass decode: the first pass reads only the image bounds, and the second decodes with a
     * power-of-two sample size and then scales down to the exact target size. The static
     * bitmapLock lets only one decode run at a time across all loaders.
     */
    private Bitmap decodeSampledBitmap(byte[] imageBytes, int reqWidth,
                                       int reqHeight, ImageView.ScaleType scaleType) {
        synchronized (bitmapLock) {
            Bitmap bitmap = null;

            // No requested size, so decode the whole image as RGB_565.
            if (reqWidth == 0 && reqHeight == 0) {
                // RGB_565 uses two bytes per pixel instead of four; the sized path below keeps the
                // default config.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            } else {

                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                int realWidth = options.outWidth;
                int realHeight = options.outHeight;

                // Worked example with FIT_CENTER: a 2000x1000 image and a 400x400 request give a
                // 400x200 target. The sample ratios are 5 and 5, so the sample size is 4. The
                // decode yields 500x250, which is larger than the target and is scaled to 400x200.
                int resultWidth = computeDimension(reqWidth, reqHeight, realWidth, realHeight, scaleType);
                // The arguments are swapped so the same routine computes the height against the
                // width.
                int resultHeight = computeDimension(reqHeight, reqWidth, realHeight, realWidth, scaleType);

                // Now we return a sampled down version
                options.inJustDecodeBounds = false;
                options.inSampleSize = computeSampleSize(realWidth, realHeight, resultWidth, resultHeight);

                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                // We want the bitmap to match the ImageView exactly
                if (bitmap != null) {
                    // Only shrinks; a bitmap that is already at or below the target stays as
                    // decoded.
                    if (bitmap.getWidth() > resultWidth || bitmap.getHeight() > resultHeight) {
                        Bitmap oldBitmap = bitmap;
                        bitmap = Bitmap.createScaledBitmap(bitmap, resultWidth, resultHeight, true);
                        // The sampled bitmap is replaced by the scaled copy, so its pixels are
                        // freed at once.
                        oldBitmap.recycle();
                    }
                }
            }
            return bitmap;
        }
    }

    /**
     * Computes the required size of one dimension
     *
     * @param reqPrimary   the requested size of this dimension
     * @param reqSecondary the requested size of the other dimension
     * @param actualPrimary the actual size of this dimension
     * @param actualSecondary the actual size of the other dimension
     */
    private static int computeDimension(int reqPrimary, int reqSecondary, int actualPrimary, int actualSecondary, ImageView.ScaleType scaleType) {
        // If no dominant value at all, just return the actual.
        if ((reqPrimary == 0) && (reqSecondary == 0)) {
            return actualPrimary;
        }

        // If ScaleType.FIT_XY fill the whole rectangle, ignore ratio
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            // FIT_XY stretches to the request, so each requested side is used as given and only a
            // zero side falls back to the actual size.
            if (reqPrimary == 0) {
                return actualPrimary;
            } else {
                return reqPrimary;
            }
        }

        // If primary is unspecified, scale primary to match secondary's scaling ratio.
        if (reqPrimary == 0) {
            // Keeps the aspect ratio from the other side: a request of 0x300 for a 2000x1000 image
            // gives a width of 300 / 1000 * 2000 = 600.
            double ratio = (double) reqSecondary / (double) actualSecondary;
            return (int) (ratio * actualPrimary);
        }

        if (reqSecondary == 0) {
            return reqPrimary;
        }

        // ratio is secondary over primary, so mostScaledDown is the other side's length when this
        // side takes the requested size.
        double ratio = (double) actualSecondary / (double) actualPrimary;
        double mostScaledDown = reqPrimary * ratio;

        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            // CENTER_CROP must cover both sides: for a 2000x1000 image with a 400x400 request, the
            // width comes out as 400 / 0.5 = 800 and the height as 400, so the 800x400 bitmap
            // fills the view.
            if (mostScaledDown < reqSecondary) {
                // Must scale up due to constraining CENTER_CROP secondary dimension.
                return (int) (reqSecondary / ratio);
            }
        } else { // Any other scale type
            // Other scale types must fit inside the request, so when the other side would
            // overflow, this side shrinks to keep the ratio.
            if (mostScaledDown > reqSecondary) {
                // Must scale down due to constraining secondary dimension.
                return (int) (reqSecondary / ratio);
            }
        }

        return reqPrimary;
    }

    /**
     * Find the nearest sample size for the given dimensions
     *
     * @param width  the width of the original
     * @param height the height of the original
     * @param reqWidth the requested width
     * @param reqHeight the requested height
     */
    private static int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Estimate sample size with floating point accuracy
        double widthRatio = (double) width / (double) reqWidth;
        double heightRatio = (double) height / (double) reqHeight;

        // The smaller ratio is used, so the decoded size stays at or above the request on both
        // sides, and the final scaling never has to enlarge.
        double sampleSize = Math.min(widthRatio, heightRatio);

        // Get lowest possible sample size that is power of 2
        float powerOfTwoSize = 1f;
        // Finds the largest power of two not above the ratio: a ratio of 5 gives 4, and any ratio
        // below 2 gives 1.
        while ((powerOfTwoSize * 2) <= sampleSize) {
            powerOfTwoSize *= 2;
        }

        return (int) powerOfTwoSize;
    }

    /**
     * Runs for new requests and for retries. A usable cached bitmap is shown at once; otherwise a
     * download is queued. Calls made after destroy, with an empty URL or with no file cache are
     * only logged.
     */
    private void queueDownload(String url, ImageRequest request) {
        if (host != null && host.isAlive() && host.getFileCache() != null
                && !TextUtils.isEmpty(url) && request != null) {
            if (request.imageView != null) {
                // Setting the tag first marks this URL as the view's current one, so results still
                // arriving for an earlier URL are ignored by showBitmap.
                request.imageView.setTag(url);
                Cache.Entry cacheEntry = null;
                Bitmap bitmap = getMemoryBitmap(url);
                if (bitmap == null) {
                    // Blocks until the disk cache has finished opening.
                    cacheEntry = getEntryFromDiskCache(url);
                }

                // An expired entry is not shown here but still goes to the download, which uses
                // its Last-Modified for a conditional fetch and its bytes as a last fallback.
                if (cacheEntry != null && !cacheEntry.isExpired()) {
                    // Try to load the bitmap from disk cache
                    ImageViewTarget target = (ImageViewTarget) request.callback;
                    try
                    {
                        bitmap = decodeSampledBitmap(cacheEntry.data, target.width, target.height, target.scaleType);

                    }catch(OutOfMemoryError e )
                    {
                        logger.log(Log.ERROR, ImageLoader.class, "Caught OOM for "
                                + cacheEntry.data.length + " byte image, url=" + url, e);

                        bitmap = null;
                        // fall through to downloading the image again
                    }


                }
                logger.debug(ImageLoader.class, "queueDownload: url = " + url + " | bitmap =" + bitmap);
                if (bitmap != null) {
                    showBitmap(url, request, bitmap);
                } else {
                    // Nothing usable in memory or disk cache, need to start a new download
                    enQueueDownload(url, request, cacheEntry);
                }
            }
            return;
        }
        logger.debug(ImageLoader.class,
                "queueDownload discarded: url = " + url
                        + " | parent = " + host);
    }

    /**
     * After this, host is null, so running tasks and new queueDownload calls give up, and bitmaps
     * that were in the memory cache are recycled.
     */
    public void destroy() {

        clearMemoryCache();
        host = null;

    }

    protected void clearMemoryCache() {
        if (memoryCache != null && memoryCache.size() > 0) {
            Iterator<Map.Entry<String, Bitmap[]>> iter = memoryCache.entrySet().iterator();
            while (iter.hasNext()) {
                Bitmap[] bitmaps = iter.next().getValue();
                if (bitmaps != null) {
                    for (Bitmap bmp : bitmaps) {
                        if (bmp != null) {
                            // Recycled bitmaps are skipped, so a bitmap already recycled elsewhere
                            // is not recycled twice.
                            if (!bmp.isRecycled()) {
                                bmp.recycle();
                            }
                            logger.debug(ImageLoader.class, "recycle called");
                        }
                    }
                }
                iter.remove();
            }
            memoryCache.clear();
            logger.debug(ImageLoader.class, "bitmap cache cleared");
        }
        // Set to null rather than left empty, so getMemoryBitmap and finishDownload treat the
        // memory cache as gone.
        memoryCache = null;
    }

    public ImageLoader(DialogHost host, String cacheDir,
                       int diskCacheSize, int maxRetries, long retryDelay, long cacheExpiryMillis) {
        super();
        pendingTasks = Collections.synchronizedSet(new HashSet<DownloadTask>());
        this.host = host;
        // host must not be null, and it must also be an Activity for the cache directory lookup
        // below.
        this.logger = host.getLogger();
        this.maxRetries = maxRetries;
        this.retryDelay = retryDelay;
        this.cacheExpiryMillis = cacheExpiryMillis;
        this.diskCacheSize = diskCacheSize;
        String cachePath = ((Activity)host).getCacheDir().getPath();
        File diskCacheDir = new File(cachePath +  File.separator + cacheDir);
        // Starts opening the disk cache in the background; disk reads made before it finishes wait
        // on diskCacheLock.
        new DiskCacheTask().execute(diskCacheDir);
        memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap[]>());
        // The pool keeps at most 4096 bytes of spare buffers for readBytes to reuse.
        bytePool = new ByteArrayPool(4096);
    }

    /**
     * The task is added to pendingTasks before it starts, so its removal in onCancelled always
     * finds it. Downloads run in parallel on the shared thread pool.
     */
    private synchronized void enQueueDownload(String url, ImageRequest request, Cache.Entry cacheEntry) {
        if (!TextUtils.isEmpty(url) && request != null && request.imageView != null) {
            DownloadTask downloadTask = new DownloadTask(url, request, cacheEntry);
            pendingTasks.add(downloadTask);
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            logger.debug(ImageLoader.class,
                    "enQueueDownload discarded: url = " + url
                            + " | request =" + request);
        }
    }

    private Cache.Entry getEntryFromDiskCache(String url) {

        Cache.Entry cacheEntry = null;

        synchronized (diskCacheLock) {
            // Wait  for disk cache to init first
            while (diskCacheLoading) {
                try {
                    diskCacheLock.wait();
                } catch (InterruptedException ex) {
                }
            }
            // No cache object exists when opening failed before the assignment, so the lookup is a
            // miss.
            if (diskCache == null) {

                return null;
            }

            cacheEntry = diskCache.get(url);
            logger.debug(ImageLoader.class, "getEntryFromDiskCache: " + url + ": " + cacheEntry);


        }
        return cacheEntry;
    }

    private void addEntryToDiskCache(String url, Cache.Entry entry) {
        synchronized (diskCacheLock) {
            // Does not wait for opening; a write made before the cache exists is skipped.
            if (diskCache != null) {
                logger.debug(ImageLoader.class, "addEntryToDiskCache: " + url + ": " + entry);

                diskCache.put(url, entry);
            }
        }
    }

    private Bitmap getMemoryBitmap(String url) {
        logger.debug(ImageLoader.class, "getMemoryBitmap: url = " + url + " | mBmMap =" + memoryCache);
        Bitmap result = null;
        if (TextUtils.isEmpty(url) || memoryCache == null) {
            return result;
        }
        // Only the first element of the stored array is used.
        Bitmap[] bmp = memoryCache.get(url);
        if (bmp != null && bmp.length > 0) {
            result = bmp[0];
            if (result != null) {
                return result;
            }
        }
        return result;
    }

    /**
     * Static, so it serializes decodes across every ImageLoader instance in the process.
     */
    private static final Object bitmapLock = new Object();

    private void showBitmap(String url, ImageRequest request, Bitmap bitmap) {
        if (request.imageView != null) {
            String oldUrl = (String) request.imageView.getTag();
            logger.debug(ImageLoader.class, "showBitmap url = " + url + "| oldUrl = " + oldUrl + "|" + url.equals(oldUrl));
            // The bitmap is applied only if the view's tag still equals this URL; the callback is
            // notified only in that case too.
            if (url.equals(oldUrl)) {
                logger.debug(ImageLoader.class, "showBitmap url = " + url + "| bitmap = " + bitmap);
                applyBitmap(request.imageView, bitmap);
                LoadCallback callback = request.callback;
                if (callback != null) {
                    callback.onBitmapLoaded(this, url, bitmap);
                }
            }
        }
    }

    protected void applyBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        // Forces a redraw with the new bitmap.
        imageView.invalidate();
    }


    public void displayImage(String url, LoadCallback callback) {
        if (callback != null) {
            // The callback must be an ImageViewTarget, because it supplies the view as well as the
            // target size used for decoding.
            ImageViewTarget imageViewTarget = (ImageViewTarget) callback;
            ImageView imageView = imageViewTarget.imageView;
            if (imageView != null) {
                ImageRequest request = new ImageRequest(imageView, callback);
                queueDownload(url, request);
            }
        }
    }
}
