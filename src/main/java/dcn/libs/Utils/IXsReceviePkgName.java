package dcn.libs.Utils;

/**
 * 接收包名的回调接口。
 */
public interface IXsReceviePkgName {
	/**
	 * 接收包名
	 * @param pkgName 包名
	 */
	void receviePkgName(String pkgName);
}
