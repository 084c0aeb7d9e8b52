/*
 * Defines the base record for tracked events and its versioned binary form. Each new event gets a
 * random uuid, a creation timestamp and a default custom-event name, and subclasses add fields and
 * change actionType. writeExternal always writes a 4.5 version marker followed by the base fields,
 * and subclasses append their own marker and fields after it. readExternal must therefore consume
 * the blocks in the same order, skipping any field newer than the stored marker.
 */
package com.melvarel.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Objects;
import java.util.UUID;

/**
 * Base class for SDK events.
 * Hold which type of event it is
 * Hold the event's status: "sending" when created, "failed" once read back from its stored form.
 * Hold the event's data in its dedicated field
 * Hold the callback to be triggered upon event sending completion
 * Implements Externalizable to allow storing in a binary format.
 * @see SMManager
 */
public class SMEvent implements Externalizable {

    public enum Status {
        Failed,
        Sending
    }

    @NonNull
    public Status     status;

    @NonNull
    public UUID       uuid;

    @NonNull
    public String     eventName;

    @NonNull
    public String     Profile;

    public SMEventActionEnum actionType;

    public Hashtable<String, String> Data;

    public SMCallback Callback;
    public long       timestamp;
    public int        version;

    /**
     * Externalizable reading creates the object through this public no-arg constructor, so any
     * field that an older stored version lacks keeps the default set here.
     */
    public SMEvent() {
        status = SMEvent.Status.Sending;
        uuid = UUID.randomUUID();
        eventName = "SLGNT_CUSTOM_EVENT";
        actionType = SMEventActionEnum.UserCustomEvent;
        Profile = "";
        version = 1;
        timestamp = System.currentTimeMillis();
    }

    @Deprecated
    public SMEvent(Hashtable<String, String> data, @Nullable SMCallback callback) {
        this();
        Data = data;
        Callback = callback;
        timestamp = System.currentTimeMillis();
    }

    public SMEvent(@Nullable String eventName, Hashtable<String, String> data, @Nullable SMCallback callback) {
        this();
        Data = data;
        Callback = callback;
        timestamp = System.currentTimeMillis();
        // A null or empty name keeps the default SLGNT_CUSTOM_EVENT.
        if (eventName != null && !eventName.equals("")) {
            this.eventName = eventName;
        }
    }

    public SMEvent(@Nullable String eventName, @NonNull String profile, Hashtable<String, String> data, @Nullable SMCallback callback) {
        this();
        Data = data;
        Callback = callback;
        timestamp = System.currentTimeMillis();
        if (eventName != null && !eventName.equals("")) {
            this.eventName = eventName;
        }
        Profile = profile;
    }

    /**
     * status, version and Callback take no part in equality, so an event read back as Failed still
     * equals the one that was written when the other fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SMEvent smEvent = (SMEvent) o;

        if (timestamp != smEvent.timestamp) return false;
        if (actionType != smEvent.actionType) return false;
        if (!Objects.equals(uuid, smEvent.uuid)) return false;
        if (!eventName.equals(smEvent.eventName)) return false;
        if (!Objects.equals(Profile, smEvent.Profile)) return false;
        return Objects.equals(Data, smEvent.Data);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal events have equal hashes; the long
        // timestamp is folded into an int by xoring its two halves.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + actionType.hashCode();
        result = 31 * result + (Data != null ? Data.hashCode() : 0);
        result = 31 * result + uuid.hashCode();
        result = 31 * result + eventName.hashCode();
        result = 31 * result + Objects.hashCode(Profile);
        return result;
    }

    /**
     * Read fields from the serializable data.<br>
     * Errors while reading are logged; the event is marked as failed in any case.
     * @param in the data to read from
     */
    @Override
    public void readExternal(ObjectInput in) {
        try {
            // Each field is read with readObject and unboxed from the wrapper type writeExternal
            // stored. A stream marked 1.43 supplies version but not uuid, eventName or Profile,
            // which keep their constructor values.
            double myVersion = (double) in.readObject();
            actionType = (SMEventActionEnum) in.readObject();
            Data = (Hashtable<String, String>) in.readObject();
            timestamp = (long) in.readObject();
            if (myVersion >= 1.43d) {
                version = (int) in.readObject();
            }
            if (myVersion >= 4.0d) {
                uuid = (UUID) in.readObject();
                eventName = (String) in.readObject();
            }
            if (myVersion >= 4.5d) {
                Profile = (String) in.readObject();
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while deserializing event", e);
        }
        status = SMEvent.Status.Failed;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The marker is written as a boxed Double, matching the (double) cast in readExternal.
        out.writeObject(4.5d); // events version
        out.writeObject(actionType);
        out.writeObject(Data);
        out.writeObject(timestamp);
        out.writeObject(version); // 1.43
        out.writeObject(uuid); // 4.0
        out.writeObject(eventName); // 4.0
        out.writeObject(Profile); // 4.5
    }
}
