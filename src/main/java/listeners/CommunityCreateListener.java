/*
 * Callback reporting whether creating a community succeeded or failed with an exception.
 */
package listeners;

public interface CommunityCreateListener {
    void onFailure(Exception exception);

    void onSuccess();
}
