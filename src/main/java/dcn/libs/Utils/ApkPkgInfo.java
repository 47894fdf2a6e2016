/*
 * Holds an app's package name, label, version and icon, all null until set.
 */
package dcn.libs.Utils;

import android.graphics.drawable.Drawable;

public class ApkPkgInfo {
	public String pkgName = null;
	public String name = null;
	public String version = null;
	public Drawable icon = null;
}
