package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * Sub-class of {@link SMEventButtonClick}.
 * Used for the specific case of clicking the close or cancel button of an In-App Message
 *
 */
class SMEventCancel extends SMEventButtonClick {

    /**
     * Close or cancel click: label is always "Cancel" and actionType is ClickButtonCancel.
     */
    public SMEventCancel() {
        super();
    }

    public SMEventCancel(String btnID,
                  String pushID,
                  BaseMessage.LogicalType logicalType,
                  Hashtable<String, String> data,
                  Hashtable<String, String> btnData) {
        super(btnID, "Cancel",
                pushID,
                logicalType,
                data,
                btnData);
        actionType = SMEventActionEnum.ClickButtonCancel;
    }
}
