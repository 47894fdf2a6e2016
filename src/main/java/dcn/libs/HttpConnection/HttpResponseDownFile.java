package dcn.libs.HttpConnection;

/**
 * Result of a blocking download: errorCode 0 when the file was written, else the HTTP status (-1
 * for an IO failure).
 */
public class HttpResponseDownFile {
    public int errorCode;
}
