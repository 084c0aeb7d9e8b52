/*
 * Represents a push notification built from the payload's string entries, which arrive as a
 * Bundle, a WorkManager Data or a JSON string, and stored through externalization. The
 * constructors decode the keys aps, pushType, btn, pushMedia, mainAction and sm, and pass them to
 * initNotif. initNotif fills the alert fields, buttons, media, main action and display type, then
 * lets the inherited populateFromJson read the sm object and reconciles the two sets of titles and
 * bodies. When sm carries an encryption token, the text fields are decrypted with the SDK key, or
 * masked if decryption fails or no key is set. toBundle and toData convert between the two payload
 * containers using the same six keys.
 */
package com.melvarel.sdk;

import com.google.gson.Gson;

import android.os.Bundle;

import androidx.work.Data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import org.json.JSONObject;

class NotificationMessage extends InternalInAppMessage implements Externalizable {

    public enum DisplayType {
        Hidden(-1),
        NotificationOnly(0),
        ShowInApp(1);

        private final int id;
        DisplayType(int id) { this.id = id; }
        public int getValue() { return id; }

        /**
         * Any value other than -1, 0 or 1 returns null, which leaves displayType null.
         */
        public static DisplayType fromInteger(int value) {
            switch (value) {
                case -1:
                    return DisplayType.Hidden;
                case 0:
                    return DisplayType.NotificationOnly;
                case 1:
                    return DisplayType.ShowInApp;
                default:
                    return null;
            }
        }
    }

    /**
     * Hides the parent's version field; this value is what writeExternal writes and what selects
     * the field groups in readExternal.
     */
    public final double version = 4.5;
    public String title = "";
    public String body = "";
    public int badge = 0;
    public String sound = "";

    /**
     * Stays null when the main action is a simple action; see initNotif.
     */
    public SMNotificationButton mainButton;

    // Attributes introduced in v1.5
    public String mediaUrl = "";
    public String mediaType = "";

    /**
     * Buttons from the push "btn" entry, kept separate from the inherited buttons that are parsed
     * from the sm object.
     */
    public SMNotificationButton[] buttons2;
    public DisplayType displayType;

    /**
     * Set when the payload is encrypted but no key is configured, so callers can tell that case
     * apart from a failed decryption.
     */
    public boolean keyMissing = false;

    public NotificationMessage() {
    }

    public NotificationMessage(Bundle bundle) {
        // A missing key gives a null string, which getJSONObject turns into a null object.
        String apsStr           = bundle.getString("aps");
        String btnStr           = bundle.getString("btn");
        String pushMediaStr     = bundle.getString("pushMedia");
        String mainActionStr    = bundle.getString("mainAction");
        String pushType         = bundle.getString("pushType");
        String smStr            = bundle.getString("sm");

        JSONObject aps      = getJSONObject(apsStr);
        JSONObject pushMedia= getJSONObject(pushMediaStr);
        JSONObject sm       = getJSONObject(smStr);

        // If aps is null, initNotif fails on its first step and only logs, leaving every field at
        // its default.
        initNotif(aps, pushType, btnStr, pushMedia, mainActionStr, sm);
        this.logicalType = LogicalType.push;
    }

    public NotificationMessage(Data data) {
        String apsStr           = data.getString("aps");
        String btnStr           = data.getString("btn");
        String pushMediaStr     = data.getString("pushMedia");
        String mainActionStr    = data.getString("mainAction");
        String pushType         = data.getString("pushType");
        String smStr            = data.getString("sm");

        JSONObject aps      = getJSONObject(apsStr);
        JSONObject pushMedia= getJSONObject(pushMediaStr);
        JSONObject sm       = getJSONObject(smStr);

        initNotif(aps, pushType, btnStr, pushMedia, mainActionStr, sm);
        this.logicalType = LogicalType.push;
    }


    /**
     * Here aps and sm are required: getJSONObject throws if either is missing, and the whole parse
     * is logged and abandoned.
     */
    public NotificationMessage(String jsonStr) {
        try {
            JSONObject json         = new JSONObject(jsonStr);

            JSONObject aps          = json.getJSONObject("aps");
            String pushType         = json.isNull("pushType") ? null : json.getString("pushType");
            String btnStr           = json.isNull("btn") ? null : json.getString("btn");
            JSONObject pushMedia    = json.isNull("pushMedia") ? null : json.getJSONObject("pushMedia");
            String mainActionStr    = json.isNull("mainAction") ? null : json.getString("mainAction");
            JSONObject sm = json.getJSONObject("sm");

            initNotif(aps, pushType, btnStr, pushMedia, mainActionStr, sm);
        } catch (Exception e) {
            SMLog.e("SM_SDK","Error while deserializing", e);
        }
    }

    /**
     * Copies the six payload keys as strings so a notification can move from a WorkManager Data
     * into a Bundle. toData does the reverse and returns the builder, so callers can add entries
     * before building.
     */
    public static Bundle toBundle(Data data) {
        Bundle bundle = new Bundle();

        bundle.putString("aps", data.getString("aps"));
        bundle.putString("pushType", data.getString("pushType"));
        bundle.putString("pushMedia", data.getString("pushMedia"));
        bundle.putString("btn", data.getString("btn"));
        bundle.putString("mainAction", data.getString("mainAction"));
        bundle.putString("sm", data.getString("sm"));

        return bundle;
    }

    public static Data.Builder toData(Bundle bundle) {
        Data.Builder data = new Data.Builder();

        data.putString("aps",           bundle.getString("aps"));
        data.putString("pushType",      bundle.getString("pushType"));
        data.putString("pushMedia",     bundle.getString("pushMedia"));
        data.putString("btn",           bundle.getString("btn"));
        data.putString("mainAction",    bundle.getString("mainAction"));
        data.putString("sm",            bundle.getString("sm"));

        return data;
    }

    private JSONObject getJSONObject(String element) {
        try {
            // Null, empty and unparsable strings all give null; only the unparsable case is
            // logged.
            if (element != null && !element.equals("")) {
                return new JSONObject(element);
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK","Error while deserializing \"" + element + "\"", e);
        }
        return null;
    }

    private void initNotif (
            JSONObject aps,
            String pushType,
            String btnStr,
            JSONObject pushMedia,
            String mainActionStr,
            JSONObject sm) {
        Gson converter = new Gson();
        try {
            // Everything below runs in one try. The first missing required value stops every later
            // step, including the sm parsing and decryption. Examples are an aps without an
            // "alert" object, a pushMedia without "url", or a non-numeric pushType.
            JSONObject alert = aps.getJSONObject("alert");
            if(!alert.isNull("title")) {
                this.title = alert.getString("title");
            }
            if(!alert.isNull("body")) {
                this.body = alert.getString("body");
            }

            if(!aps.isNull("badge")) {
                this.badge = aps.getInt("badge");
            }
            if(!aps.isNull("sound")) {
                this.sound = aps.getString("sound");
            }

            if (btnStr != null && !btnStr.equals(""))
                this.buttons2 = converter.fromJson(btnStr, SMNotificationButton[].class);


            if (null != pushMedia) {
                this.mediaUrl = pushMedia.getString("url");
                // org.json's getInt accepts a number or a numeric string, so both 2 and "2" give
                // "2"; any other value is logged and mediaType stays empty.
                try {
                        // Could be in int format or Deserialized from string
                    this.mediaType = String.valueOf(pushMedia.getInt("type"));
                } catch (Exception e) {
                    SMLog.e("SM_SDK", "Could not retrieve push media type from " + pushMedia, e);
                }
            }

            if (mainActionStr != null && !mainActionStr.equals("")) {
                // Do not create the main button if corresponds to the clic operation
                SMNotificationButton mainAction = converter.fromJson(mainActionStr, SMNotificationButton.class);
                if (mainAction.action != SMLinkAction.simple) {
                    this.mainButton = mainAction;
                }
            }

            if (pushType != null && !pushType.equals("")) {
                this.displayType = DisplayType.fromInteger(Integer.parseInt(pushType));
            }

            // Must run before the fallbacks below, which compare what sm supplied against the
            // alert text.
            populateFromJson(sm);

            // Fallback for alert title & body
            if (sm.isNull("title") && this.title != null && !this.title.equals("")) {
                this.messageTitle = this.title;
            }
            // Example: an alert title "Hi" with no sm title has already set messageTitle to "Hi".
            // An sm title "Offer" with an empty alert title copies "Offer" into title here.
            if (!this.messageTitle.equals("") && this.title != null && this.title.equals("")) {
                this.title = this.messageTitle;
            }
            if (sm.isNull("body") && this.body != null && !this.body.equals("")) {
                this.messageBody = this.body;
            }

            // Decryption runs after the fallbacks, so both copies of each text, already filled
            // from the ciphertext, get decrypted.
            if (!sm.isNull("encrypt")) {
                JSONObject encrypt = sm.getJSONObject("encrypt");
                if (!encrypt.isNull("token")) {
                    if (SMManager.encryptionKey != null && !SMManager.encryptionKey.isEmpty()) {
                        try {
                            CryptographyHelper cryptographyHelper = new CryptographyHelper();
                            // One helper, initialized with the token, decrypts every field. An
                            // exception from any field masks all the content, including fields
                            // that were already decrypted.
                            cryptographyHelper.initDecryption(SMManager.encryptionKey, encrypt.getString("token"));
                            this.title = cryptographyHelper.decrypt(this.title);
                            this.body = cryptographyHelper.decrypt(this.body);
                            if (null != this.mainButton) {
                                this.mainButton.value = cryptographyHelper.decrypt(this.mainButton.value);
                            }
                            if (null != this.buttons2) {
                                for (SMNotificationButton button : this.buttons2) {
                                    button.label = cryptographyHelper.decrypt(button.label);
                                    button.value = cryptographyHelper.decrypt(button.value);
                                }
                            }

                            this.messageTitle = cryptographyHelper.decrypt(this.messageTitle);
                            this.messageBody = cryptographyHelper.decrypt(this.messageBody);
                            if (null != this.buttons) {
                                for (SMNotificationButton button : this.buttons) {
                                    button.label = cryptographyHelper.decrypt(button.label);
                                    button.value = cryptographyHelper.decrypt(button.value);
                                }
                            }
                        } catch (Exception e) {
                            maskEncryptedContent();
                        }
                    } else {
                        // True only when a token is present without a key; a failed decryption
                        // masks the content without setting this flag.
                        keyMissing = true;
                        maskEncryptedContent();
                    }
                }
            }
        } catch(Exception e) {
            SMLog.e("SM_SDK", e.getMessage(), e);
        }
    }

    public final void maskEncryptedContent() {
        String encryptLabel = "(Encrypted)";
        String encryptValue = "(Encrypted)";
        this.title = encryptLabel;
        this.body = encryptLabel;

        // Only the labels of buttons2 are replaced, while the inherited buttons lose both their
        // labels and their values.
        if (null != this.buttons2) {
            for (SMNotificationButton button : this.buttons2) {
                button.label = encryptLabel;
            }
        }

        this.messageTitle = encryptLabel;
        this.messageBody = encryptLabel;

        if (null != this.buttons) {
            for (SMNotificationButton button : this.buttons) {
                button.label = encryptLabel;
                button.value = encryptValue;
            }
        }
    }

    /**
     * <p>Retrieve an object from an external format previously written with <code>writeExternal</code>.</p>
     * @param       in  the stream to read data from in order to restore the object
     */
    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(ObjectInput in) {
        try {
            // Read into a local variable; the stored version decides which of the optional groups
            // below are present.
            double version = (double)in.readObject();
            this.title = (String) in.readObject();
            this.body = (String) in.readObject();

            this.messageTitle = (String) in.readObject();
            this.messageBody = (String) in.readObject();
            this.messageId = (String) in.readObject();
            this.messageType = (SMMessageType) in.readObject();
            this.receptionDate = (long) in.readObject();
            this.buttons = (SMNotificationButton[]) in.readObject();
            this.properties = (Hashtable<String, String>) in.readObject();

            // Streams before 1.5 store a boolean here in place of the logical type, and from 1.4
            // on the logical type follows badge. Example: a 4.5 stream skips the boolean and reads
            // sound, badge, logical type, the media group, the markers and the context fields, in
            // that order.
            if (version < 1.5)
                this.logicalType = ((boolean) in.readObject()) ? LogicalType.inAppMessage : LogicalType.push;

            this.sound = (String) in.readObject();
            this.badge = (int) in.readObject();

            if (version >= 1.4)
                this.logicalType = (LogicalType) in.readObject();

            // Push 1.5
            if (version >= 1.5) {
                this.mediaUrl = (String) in.readObject();
                this.mediaType = (String) in.readObject();
                this.buttons2 = (SMNotificationButton[]) in.readObject();
                this.mainButton = (SMNotificationButton) in.readObject();
                this.displayType = (DisplayType) in.readObject();
            }

            // Added in v3.4
            if (version >= 3.4) {
                // Matching writeExternal, only the markers follow at this point; the creation and
                // expiration dates are not part of this stream.
                this.mapMarkers = (SMMapMarker[])in.readObject();
            }

            // Added in v4.5
            if (version >= 4.5) {
                this.profile = (String)in.readObject();
                this.metadata = (String)in.readObject();
                this.tags = (String[])in.readObject();
            }

        } catch (Exception e) {
            // Failures are only logged and the fields already read are kept, so a truncated stream
            // gives a partly restored message instead of an exception.
            SMLog.e("SM_SDK","NotificationMessage : error while deserializing", e);
        }
    }

    /**
     * <p>Write this object in a storable format to the specified stream.</p>
     * @param       out The stream to write the object to
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The order must match readExternal position by position; the version written is always
        // 4.5, so the older boolean slot is never written.
        out.writeObject(this.version);
        out.writeObject(this.title);
        out.writeObject(this.body);

        out.writeObject(this.messageTitle);
        out.writeObject(this.messageBody);
        out.writeObject(this.messageId);
        out.writeObject(this.messageType);
        out.writeObject(this.receptionDate);
        out.writeObject(this.buttons);
        out.writeObject(this.properties);

        out.writeObject(this.sound);
        out.writeObject(this.badge);

        out.writeObject(this.logicalType);

        // Added in v1.5
        out.writeObject(this.mediaUrl);
        out.writeObject(this.mediaType);
        out.writeObject(this.buttons2);
        out.writeObject(this.mainButton);
        out.writeObject(this.displayType);

        // Added in v3.4
        out.writeObject(this.mapMarkers);

        // Added in v4.5
        out.writeObject(this.profile);
        out.writeObject(this.metadata);
        out.writeObject(this.tags);
    }

}
