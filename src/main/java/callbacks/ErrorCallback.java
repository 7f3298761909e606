/*
 * Reports a failure either as an exception or as an integer code.
 */
package callbacks;

public interface ErrorCallback {
    void onError(Exception e);

    void onResult(int errorCode);
}
