/*
 * Opens the system package installer on an apk path; FLAG_ACTIVITY_NEW_TASK lets a context that is
 * not an activity start it.
 */
package dcn.libs.Utils;

import java.io.File;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class XsAppUtils {

    /**
     * Hands the downloaded apk to the package installer.
     */
    public static void updateApk(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
