/*
 * Delivers a raw byte array result to the caller.
 */
package callbacks;

public interface ByteArrayCallback {
    void onResult(byte[] data);
}
