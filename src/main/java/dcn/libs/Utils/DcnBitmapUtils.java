/*
 * Decodes image files scaled to fit a box and re-encodes them as JPEG, either into a new in-memory
 * Bitmap or into a file. Both public methods go through decodeScaled, which first subsamples by a
 * power of two while decoding and then does an exact scale-down so the result fits the box. A
 * missing, non-image or undecodable file yields null from decodeScaled; getCompressImage passes
 * that null on, and compressBitmapFile throws instead.
 */
package dcn.libs.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class DcnBitmapUtils {

    /**
     * Decodes the image at path to fit within maxWidth x maxHeight, recompressed as JPEG at
     * quality. Null when the file is missing or not an image.
     */
    public static Bitmap getCompressImage(String path, int maxWidth, int maxHeight, int quality) {
        Bitmap bm = decodeScaled(path, maxWidth, maxHeight);
        if (bm == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The JPEG round trip means the returned bitmap already carries the quality loss of the
        // chosen setting.
        bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        byte[] data = bos.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Writes the image at srcPath to destPath as a JPEG fitting within maxWidth x maxHeight.
     */
    public static void compressBitmapFile(String srcPath, Context context, String destPath, int maxWidth,
            int maxHeight, int quality) throws IOException {
        Bitmap bm = decodeScaled(srcPath, maxWidth, maxHeight);
        if (bm == null) {
            throw new IOException("Cannot decode image " + srcPath);
        }
        File dest = new File(destPath);
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(dest)) {
            bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    private static Bitmap decodeScaled(String path, int maxWidth, int maxHeight) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        // ratio is how many times the image exceeds the box on its tighter side, e.g. 3000x2000
        // into 800x800 gives max(3.75, 2.5) = 3.75. The sample doubles only while twice the sample
        // stays within ratio, so it stops at 2 (4 > 3.75) and decodes at 1500x1000.
        float ratio = Math.max((float) opts.outWidth / maxWidth, (float) opts.outHeight / maxHeight);
        opts.inSampleSize = 1;
        while (opts.inSampleSize * 2 <= ratio) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(path, opts);
        if (bm == null) {
            return null;
        }
        // The remaining exact factor here is min(800/1500, 800/1000) = 0.533, giving 800x533. An
        // image already inside the box has scale ≥ 1 and is returned as is rather than enlarged,
        // and Math.max(1, …) keeps each side at least one pixel.
        float scale = Math.min((float) maxWidth / bm.getWidth(), (float) maxHeight / bm.getHeight());
        if (scale >= 1) {
            return bm;
        }
        return Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)),
                Math.max(1, Math.round(bm.getHeight() * scale)), true);
    }
}
