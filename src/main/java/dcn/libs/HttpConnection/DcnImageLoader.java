package dcn.libs.HttpConnection;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import dcn.libs.Utils.DcnBitmapUtils;
import dcn.libs.Utils.MD5Util;

/**
 * Image loader with a memory cache and a disk cache in cacheDir (file name MD5Util.createMD5(url)).
 * Downloads run on this loader's own thread pool; refresh is called on the main thread.
 */
public class DcnImageLoader {
    private final String cacheDir;
    private final int maxWidth;
    private final int maxHeight;
    private final int quality;
    private final ThreadPoolExecutor threadPool;
    private final LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public interface OnImageCallback {
        void refresh(Bitmap bitmap, String url);
    }

    /**
     * Images are shown at their full size.
     */
    public DcnImageLoader(Context context, String cacheDir) {
        this(context, cacheDir, 0, 0, 100, 3);
    }

    /**
     * Images are scaled within maxWidth x maxHeight at JPEG quality; threadCount downloads at once.
     */
    public DcnImageLoader(Context context, String cacheDir, int maxWidth, int maxHeight, int quality,
            int threadCount) {
        this.cacheDir = cacheDir;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.quality = quality;
        threadPool = new ThreadPoolExecutor(threadCount, threadCount, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        threadPool.allowCoreThreadTimeOut(true);
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Returns the image from memory or disk at once, or null after starting its download, which
     * ends in callback.refresh(bitmapOrNull, url) on the main thread. A null url has no image.
     */
    public Bitmap loadImage(final String url, final OnImageCallback callback) {
        if (url == null) {
            return null;
        }
        Bitmap bitmap = memCache.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        final File file = new File(cacheDir, MD5Util.createMD5(url));
        if (file.exists()) {
            bitmap = decode(file);
            if (bitmap != null) {
                memCache.put(url, bitmap);
                return bitmap;
            }
            file.delete();
        }
        threadPool.execute(() -> {
            Bitmap bm = null;
            try {
                if (!file.exists()) {
                    DcnHttpConnection.downCacheFile(url, file);
                }
                bm = decode(file);
                if (bm != null) {
                    memCache.put(url, bm);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Bitmap result = bm;
            DcnHttpConnection.runOnMain(() -> callback.refresh(result, url));
        });
        return null;
    }

    private Bitmap decode(File file) {
        if (maxWidth > 0 && maxHeight > 0) {
            return DcnBitmapUtils.getCompressImage(file.getPath(), maxWidth, maxHeight, quality);
        }
        return BitmapFactory.decodeFile(file.getPath());
    }
}
