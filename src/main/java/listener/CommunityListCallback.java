/*
 * Callback for loading the community list: the raw loaded list, or failure.
 */
package listener;

import java.util.ArrayList;

public interface CommunityListCallback {
    void onLoaded(ArrayList list);

    void onFailed();
}
