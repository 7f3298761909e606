/*
 * Callback for an upload: progress as a percentage, then success or failure.
 */
package uploads;

public interface UploadListener {
    void onFailure(Exception exception);

    void onSuccess();

    void onProgress(int percentage);
}
