/*
 * BaseActivity.requestSignIn calls start, then exactly one of onFinish or onCancel.
 */
package callback;

/**
 * Reports the stages of a long task such as sign-in: start, progress, finish or cancel.
 */
public interface ProgressListener {
    void start();

    void onProgress(int progress, int maxSize);

    void onFinish();

    void onCancel();
}
