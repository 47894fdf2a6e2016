/*
 * Joins the manufacturer, model, Android release, API level and the display's pixel width and
 * height into one comma-separated line.
 */
package dcn.libs.Utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class SystemInfo {

    /**
     * Short device description, e.g. "Google Pixel 5,Android 15,SDK 35,1080x2340".
     */
    public static String getBriefSystemInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Build.MANUFACTURER + " " + Build.MODEL + ",Android " + Build.VERSION.RELEASE
                + ",SDK " + Build.VERSION.SDK_INT + "," + dm.widthPixels + "x" + dm.heightPixels;
    }
}
