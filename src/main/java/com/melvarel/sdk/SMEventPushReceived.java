package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * Sub-class of {@link SMEventAction}.
 * Used for received push event.
 *
 * @see SMManager
 */
class SMEventPushReceived extends SMEventAction {

    /**
     * Received push event; it adds no fields, so its stored form is that of the parent action.
     */
    public SMEventPushReceived() {
        super();
    }

    public SMEventPushReceived(String pushID,
                               BaseMessage.LogicalType logicalType,
                               Hashtable<String, String> data) {
        super(pushID, logicalType, data);
        actionType = SMEventActionEnum.PushReceived;
    }


}
