/*
 * Carries a SetInfo event named "SetInfo" with two flags, enabled and value. After the base event,
 * its stored block holds a marker, then enabled as a boxed Boolean and value as a primitive
 * boolean. Reading skips either flag when the marker is older than that flag.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Sub-class of {@link SMEvent}.
 * Used for "SetInfo" events.
 * @see SMManager
 */
class SMEventSetInfo extends SMEvent {
    public boolean enabled;
    public boolean value;
    public final double setInfoVersion = 4.0d;
    public SMEventSetInfo() {
        // No data table is passed, and enabled starts false.
        super("SetInfo",null, null);
        enabled = false;
        actionType = SMEventActionEnum.SetInfo;
    }

    public SMEventSetInfo(SMCallback callback, boolean value) {
        super("SetInfo", null, callback);
        enabled = false;
        actionType = SMEventActionEnum.SetInfo;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventSetInfo that = (SMEventSetInfo) o;

        if (enabled != that.enabled) return false;
        return value == that.value;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (value ? 1 : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) {
        super.readExternal(in);
        try {
            double myVersion = (double) in.readObject();
            if (myVersion >= 1.41d) {
                enabled = (boolean) in.readObject();
            }
            if (myVersion >= 1.5d) {
                // value was written with writeBoolean, so it must be read with readBoolean rather
                // than readObject.
                value = in.readBoolean();
            }
        } catch (Exception e) {
            // A failure while reading is only logged at debug level, and both flags keep the
            // values they had.
            SMLog.d("SM_SDK", "Deserialization of setInfo event");
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(setInfoVersion); // 4.0
        out.writeObject(enabled); // 1.41
        out.writeBoolean(value); // 1.5
    }
}
