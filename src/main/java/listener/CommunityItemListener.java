/*
 * Callback through which a selected community row reaches its handler.
 */
package listener;

import models.CommunityItem;

public interface CommunityItemListener {
    void onItemSelected(CommunityItem item);
}
