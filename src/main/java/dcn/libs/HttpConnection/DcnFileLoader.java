package dcn.libs.HttpConnection;

import java.io.File;

import android.content.Context;

import dcn.libs.Utils.MD5Util;

/**
 * File loader with a disk cache in cacheDir (file name MD5Util.createMD5(url)). Downloads run on
 * DcnHttpConnection's thread pool; refresh is called on the main thread.
 */
public class DcnFileLoader {
    private final String cacheDir;

    public interface OnFileDoneCallback {
        void refresh(String filePath, String url);
    }

    public DcnFileLoader(Context context, String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Returns the local path at once if the file is cached, or null after starting its download,
     * which ends in callback.refresh(localPathOrNull, url) on the main thread.
     */
    public String loadFile(final String url, final OnFileDoneCallback callback) {
        final File file = new File(cacheDir, MD5Util.createMD5(url));
        if (file.exists()) {
            return file.getPath();
        }
        DcnHttpConnection.threadPool.execute(() -> {
            String path = null;
            try {
                if (!file.exists()) {
                    DcnHttpConnection.downCacheFile(url, file);
                }
                path = file.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final String result = path;
            DcnHttpConnection.runOnMain(() -> callback.refresh(result, url));
        });
        return null;
    }
}
