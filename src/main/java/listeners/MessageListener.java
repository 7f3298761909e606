/*
 * Callback that receives one community message together with the kind of change that delivered it.
 */
package listeners;

import models.CommunityMessage;

public interface MessageListener {
    /**
     * operation is the kind of change, read with AppUtils.isDocumentAdded, isDocumentModified and
     * isDocumentRemoved.
     */
    void onMessage(CommunityMessage item, int operation);
}
