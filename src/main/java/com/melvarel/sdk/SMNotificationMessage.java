/*
 * Read-only accessors over the fields of NotificationMessage, in two groups: the IAM getters
 * return the in-app message title, body, type, buttons and map markers, the others return the
 * notification's title, body, media, buttons and main action.
 */
package com.melvarel.sdk;

import android.os.Bundle;

public class SMNotificationMessage extends NotificationMessage {

    public SMNotificationMessage()
    {
        super();
    }

    public SMNotificationMessage(String pushDataBundle) {
        super(pushDataBundle);
    }

    public SMNotificationMessage(Bundle pushDataBundle) {
        super(pushDataBundle);
    }



    public String getIAMBody() {
        return messageBody;
    }

    public SMNotificationButton[] getIAMButtons() {
        return buttons;
    }

    public SMMapMarker[] getIAMMarkers() {
        return mapMarkers;
    }

    public String getIAMTitle() {
        return messageTitle;
    }

    public SMMessageType getIAMType() {
        return this.messageType;
    }

    public String getId() { return messageId; }

    /**
     * The main button is what createPendingIntent uses for a tap on the notification itself.
     */
    public SMNotificationButton getMainAction(){ return mainButton; }

    public String getMediaType() { return mediaType; }

    public String getMediaUrl() { return mediaUrl ; }

    public String getNotificationBody() {
        return body ;
    }

    /**
     * Returns buttons2, the notification buttons, of which only the first three become actions;
     * getIAMButtons returns the separate buttons field.
     */
    public SMNotificationButton[] getNotificationButtons() { return buttons2; }

    public String getNotificationTitle() {
        return title;
    }

}
