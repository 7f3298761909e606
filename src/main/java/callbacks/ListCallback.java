/*
 * Delivers an untyped list on success; it has no failure path.
 */
package callbacks;

import java.util.ArrayList;

public interface ListCallback {
    void onSuccess(ArrayList list);
}
