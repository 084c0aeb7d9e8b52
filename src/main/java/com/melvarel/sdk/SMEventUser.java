/*
 * Event tied to a user profile, which is kept both in the deprecated Email field and in the
 * inherited Profile. After the base block, the stored form adds a 4.5 marker and one string.
 * Reading assigns that string to both fields.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Objects;

/**
 * Sub-class of {@link SMEvent}.
 * Used for events tied to a user profile.
 * @see SMManager
 */
class SMEventUser extends SMEvent {
    @Deprecated
    public String Email;
    public final double userVersion = 4.5d;

    public SMEventUser() {
        super();
    }

    /**
     * The same string fills Email and Profile; the event name and data go to the base constructor.
     */
    public SMEventUser(String eventName, String email, Hashtable<String, String> data, SMCallback callback) {
        super(eventName, data, callback);
        Email = email;
        Profile = email;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventUser that = (SMEventUser) o;

        if (!Objects.equals(Email, that.Email)) return false;
        // The base class already compares Profile, so comparing it again here does not change the
        // result.
        return Objects.equals(Profile, that.Profile);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (Email != null ? Email.hashCode() : 0);
        result = 31 * result + (Profile != null ? Profile.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) {
        super.readExternal(in);
        try {
            double myVersion = (double) in.readObject();
            // The block marker is read but not checked; one string always follows it.
            Profile = Email = (String) in.readObject();
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while deserializing user event", e);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(userVersion); // 4.5
        // Writes Profile unless it is null or empty, in which case Email is written.
        out.writeObject(Profile != null && !Profile.equals("") ? Profile : Email);
    }
}
