package dcn.libs.HttpConnection;

/**
 * Result of a blocking request: errorCode 0 and the body in str, or the HTTP status (-1 for an
 * IO failure) in errorCode.
 */
public class HttpResponseStr {
    public int errorCode;
    public String str;
}
