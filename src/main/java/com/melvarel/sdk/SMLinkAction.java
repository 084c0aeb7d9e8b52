/*
 * Lists the link actions a notification button can perform, each with a fixed integer code. Gson
 * writes each constant as its numeric string and also accepts the listed names when reading, so
 * "4" and "url" both yield url.
 */
package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

public enum SMLinkAction {
    @SerializedName(alternate = "simple", value = "0")
    simple(0),
    @SerializedName(alternate = "phone", value = "1")
    phone(1),
    @SerializedName(alternate = "sms", value = "2")
    sms(2),
    @SerializedName(alternate = "mail", value = "3")
    mail(3),
    @SerializedName(alternate = "url", value = "4")
    url(4),
    @SerializedName(alternate = {"externalApp", "externalapp"}, value = "5")
    externalApp(5),
    @SerializedName(alternate = {"rateApp", "rateapp"}, value = "6")
    rateApp(6),
    @SerializedName(alternate = {"broadcastEvent", "broadcastevent"}, value = "7")
    broadcastEvent(7),
    @SerializedName(alternate = "passbook", value = "11")
    passbook(11),
    @SerializedName(alternate = {"deepLink", "deeplink"}, value = "13")
    deeplink(13);

    private final int id;

    SMLinkAction(int id) {this.id = id;}

    public int getValue() {return id;}

    /**
     * Maps a stored integer code back to its constant. A code without a constant, such as 8 or 12,
     * returns null. SMNotificationButton uses this for streams older than 4.0.
     */
    public static SMLinkAction fromInteger(int value){
        switch(value){
            case 0: return simple;
            case 1: return phone;
            case 2: return sms;
            case 3: return mail;
            case 4: return url;
            case 5: return externalApp;
            case 6: return rateApp;
            case 7: return broadcastEvent;
            case 11: return passbook;
            case 13: return deeplink;
            default: return null;
        }
    }
}
