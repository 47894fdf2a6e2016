/*
 * Declares an empty class with no fields or methods.
 */
package dcn.libs.Utils;

public class DcnFileUtils {
}
