/*
 * Records that a push or in-app item was opened, optionally with the display mode of in-app
 * content. Its block in the stored form follows SMEventAction's and holds a version marker and the
 * display mode. The mode is read back only when that marker is at least 1.4.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Sub-class of {@link SMEventAction}.
 * Used for push opened event.
 *
 * @see SMManager
 */
class SMEventPushOpened extends SMEventAction {
    public SMInAppContent.DisplayMode displayMode;
    /**
     * Written as this event's block marker; because it is 1.4, readExternal reads displayMode
     * back.
     */
    private double smVersion = 1.4d;

    public SMEventPushOpened() {
        super();
    }

    public SMEventPushOpened(String pushID,
                             BaseMessage.LogicalType logicalType,
                             Hashtable<String, String> data) {
        super(pushID, logicalType, data);
        actionType = SMEventActionEnum.PushOpened;
    }

    /**
     * In-app content variant: the logical type is fixed to inAppContent and the display mode is
     * kept.
     */
    public SMEventPushOpened(String pushID,
                             Hashtable<String,
                             String> data,
                             SMInAppContent.DisplayMode displayMode) {
        super(pushID, BaseMessage.LogicalType.inAppContent, data);
        actionType = SMEventActionEnum.PushOpened;
        this.displayMode = displayMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventPushOpened that = (SMEventPushOpened) o;

        // Enum values are compared by identity, and two null modes count as equal.
        return displayMode == that.displayMode;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (displayMode != null ? displayMode.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) {
        super.readExternal(in);
        try {
            double myVersion = (double) in.readObject();
            // Below 1.4 the block holds no mode, and displayMode stays null.
            if (myVersion >= 1.4d) {
                displayMode = (SMInAppContent.DisplayMode) in.readObject();
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while deserializing push opened event", e);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(smVersion); // push opened
        out.writeObject(displayMode); // 1.4
    }
}
