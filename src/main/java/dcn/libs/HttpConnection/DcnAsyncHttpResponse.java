package dcn.libs.HttpConnection;

/**
 * Callbacks of DcnHttpConnection's Async* calls, delivered on the main thread.
 */
public class DcnAsyncHttpResponse {

    public interface OnDcnAsyncHttpResponseStr {
        void onDone(String str);

        void onError(int errorCode, Exception ex);
    }

    public interface OnDcnAsyncHttpResponseDownFile {
        void onDone(boolean isSuccess);

        void onError(int errorCode, Exception ex);
    }
}
