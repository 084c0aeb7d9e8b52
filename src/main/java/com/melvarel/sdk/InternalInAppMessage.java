/*
 * Holds an in-app message parsed from server JSON and persists it through Java externalization.
 * The JSON constructor unwraps an optional "sm" object and hands it to populateFromJson. That
 * method fills the title, body, id, type, custom data, buttons, dates and context fields, and
 * leaves defaults for any key that is absent. writeExternal always writes version 4.5 first, and
 * readExternal uses the version it reads back to decide which later field groups exist. The two
 * methods must therefore keep the same field order.
 */
package com.melvarel.sdk;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

class InternalInAppMessage extends BaseMessage implements Externalizable {

    /**
     * Written as the first object of every stream; readExternal reads it into a local variable
     * because this field is final.
     */
    public final double version = 4.5;
    public SMMessageType messageType;
    public SMNotificationButton[] buttons = null;
    public long receptionDate = 0;
    public SMMapMarker[] mapMarkers = null;


    public long creationDate = 0;
    /**
     * The in-app manager treats an expiration of 0 as no expiry and compares any other value with
     * System.currentTimeMillis().
     */
    public long expirationDate = 0;

    // Attributes introduced in v4.5
    public String profile = "";
    public String metadata = "";
    public String[] tags = null;

    /**
     * Java externalization creates the object through this no-argument constructor and then calls
     * readExternal.
     */
    public InternalInAppMessage() {
    }

    public InternalInAppMessage(String jsonStr) {
        init(jsonStr);
        // Set after init, so it holds even when parsing fails and init swallows the exception.
        this.logicalType = LogicalType.inAppMessage;
    }

    public final void populateFromJson(JSONObject json) throws JSONException {
        Gson converter = new Gson();
        if (!json.isNull("title"))
            this.messageTitle = json.getString("title");
        if (!json.isNull("body")) {
            this.messageBody = json.getString("body");

            if (!this.messageBody.isEmpty() && !json.isNull("type")) {
                // For a map message the body carries a JSON array of markers rather than text, and
                // the type is decoded through Gson as the enum. Example: a body holding an array
                // of two markers gives mapMarkers of length 2 and an empty body.
                if (converter.fromJson(json.get("type").toString(), SMMessageType.class) == SMMessageType.Map) {
                    // Map message
                    this.mapMarkers = converter.fromJson(this.messageBody, SMMapMarker[].class);
                    this.messageBody = "";
                }
            }
        }
        if (!json.isNull("id"))
            this.messageId = json.getString("id");
        if (!json.isNull("type"))
            this.messageType = converter.fromJson(json.get("type").toString(), SMMessageType.class);
        if (!json.isNull("data")) {
            String dataStr = json.get("data").toString();
            // An empty data string leaves properties unchanged; otherwise the value is read as a
            // string-to-string map.
            if (!dataStr.equals(""))
                this.properties = converter.fromJson(dataStr, new TypeToken<Hashtable<String, String>>() {}.getType());
        }

        // "links" takes precedence over "btn"
        if (!json.isNull("btn") || !json.isNull("links")) {
            // With both "btn" and "links" present only "links" is parsed; with only "btn" present,
            // "btn" is used.
            String btnStr = json.isNull("links") ? json.get("btn").toString() : json.get("links").toString();
            if (!btnStr.equals(""))
                this.buttons = converter.fromJson(btnStr, SMNotificationButton[].class);
        }

        if (!json.isNull("creation")) {
            Object creationObj = json.get("creation");
            // A numeric timestamp is taken as is; any other value is cast to String and parsed, so
            // a value that is neither a string nor a number throws and stops the rest of the parsing.
            if (creationObj instanceof Number) {
                this.creationDate = ((Number)creationObj).longValue();
            } else {
                this.creationDate = parseTimestamp((String)creationObj);
            }
        }

        if (!json.isNull("expiration")) {
            Object expirationObj = json.get("expiration");
            if (expirationObj instanceof Number) {
                this.expirationDate = ((Number)expirationObj).longValue();
            } else {
                this.expirationDate = parseTimestamp((String)expirationObj);
            }
        }

        if(!json.isNull("context")) {
            // getJSONObject throws if "context" is not an object, which ends parsing here; the
            // fields set earlier are kept.
            JSONObject contextJson = json.getJSONObject("context");
            if (!contextJson.isNull("metadata")) {
                this.metadata = contextJson.getString("metadata");
            }
            if (!contextJson.isNull("tags")) {
                String tagsStr = contextJson.get("tags").toString();
                if (!tagsStr.equals(""))
                    this.tags = converter.fromJson(tagsStr, String[].class);
            }
            if (!contextJson.isNull("profile")) {
                this.profile = contextJson.getString("profile");
            }
        }
    }

    private void init(String jsonStr){
        try {
            // Any exception, including one from malformed JSON, is only logged, so the constructor
            // can return a partly filled object.
            JSONObject json = new JSONObject(jsonStr);

            // The message content may be wrapped in an "sm" object
            if (json.isNull("sm")) {
                // When "sm" is absent or null, the top-level object itself holds the fields.
                populateFromJson(json);
            } else {
                populateFromJson(json.getJSONObject("sm"));
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", e.getMessage(), e);
        }
    }

    public long getCreationDate() {
        return creationDate;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public long getReceptionDate() {
        return this.receptionDate;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Streams older than 3.4 lack the markers and dates, and streams older than 4.5 lack the
        // context fields; skipped fields keep their initializer values. Example: a 3.4 stream
        // restores the markers and both dates but leaves profile and metadata empty and tags null.
        double version = (double)in.readObject();

        this.messageTitle = (String)in.readObject();
        this.messageBody = (String)in.readObject();
        this.messageId = (String)in.readObject();
        this.messageType = (SMMessageType)in.readObject();
        this.receptionDate = (long)in.readObject();
        this.buttons = (SMNotificationButton[])in.readObject();
        this.properties = (Hashtable<String, String>)in.readObject();

        // The logical type comes before the versioned groups in every version, matching
        // writeExternal.
        this.logicalType = (LogicalType)in.readObject();

        // Added in v3.4
        if (version >= 3.4) {
            this.mapMarkers = (SMMapMarker[])in.readObject();
            this.creationDate = (long)in.readObject();
            this.expirationDate = (long)in.readObject();
        }

        // Added in v4.5
        if (version >= 4.5) {
            this.profile = (String)in.readObject();
            this.metadata = (String)in.readObject();
            this.tags = (String[])in.readObject();
        }

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The field order here must match readExternal exactly, because objects are read back by
        // position.
        out.writeObject(this.version);
        out.writeObject(this.messageTitle);
        out.writeObject(this.messageBody);
        out.writeObject(this.messageId);
        out.writeObject(this.messageType);
        out.writeObject(this.receptionDate);
        out.writeObject(this.buttons);
        out.writeObject(this.properties);

        out.writeObject(this.logicalType);
        out.writeObject(this.mapMarkers);
        out.writeObject(this.creationDate);
        out.writeObject(this.expirationDate);

        out.writeObject(this.profile);
        out.writeObject(this.metadata);
        out.writeObject(this.tags);
    }
}
