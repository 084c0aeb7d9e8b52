package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Sub-class of {@link SMEvent}.
 * Hold useful information of what caused the event:
 * the unique ID of the push that started the action
 * what type of message it was, the logicalType for SM
 * Store the custom data associated with the message in the Data field
 * @see SMManager
 */
class SMEventAction extends SMEvent {
    /**
     * Records which message triggered an action and its logical type.
     */
    public String     PushID;
    public BaseMessage.LogicalType logicalType;
    public final double actionVersion = 1.4d;
    public SMEventAction() {
        logicalType = BaseMessage.LogicalType.push;
    }

    /**
     * Uses the deprecated base constructor, so the event name stays the default custom name.
     */
    public SMEventAction(String pushID,
                  BaseMessage.LogicalType logicalType,
                  Hashtable<String, String> data) {
        super(data, null);
        this.PushID = pushID;
        this.logicalType = logicalType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventAction that = (SMEventAction) o;

        if (logicalType != that.logicalType) return false;
        // PushID must be non-null for equals and hashCode.
        return PushID.equals(that.PushID);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + PushID.hashCode();
        result = 31 * result + logicalType.hashCode();
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) {
        // The base fields are read first because the stored data begins with them.
        super.readExternal(in);
        try {
            double myVersion = (double) in.readObject();
            PushID = (String) in.readObject();
            // Data older than 1.4 stored only an in-app flag, mapped here to inAppMessage or push.
            if (myVersion >= 1.4d) {
                logicalType = (BaseMessage.LogicalType) in.readObject();
            } else {
                boolean inApp = (boolean) in.readObject();
                logicalType = inApp ? BaseMessage.LogicalType.inAppMessage : BaseMessage.LogicalType.push ;
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while deserializing action event", e);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(actionVersion);
        out.writeObject(PushID); // 1
        out.writeObject(logicalType); // 1.4
    }
}
