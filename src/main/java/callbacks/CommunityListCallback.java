/*
 * Delivers an untyped list of results, or a failure without detail.
 */
package callbacks;

import java.util.ArrayList;

public interface CommunityListCallback {
    void onSuccess(ArrayList list);

    void onFailure();
}
