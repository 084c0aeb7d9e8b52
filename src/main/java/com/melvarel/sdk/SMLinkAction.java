package com.melvarel.sdk;

import G3.b_2;

public enum SMLinkAction {
    /**
     * The value is the wire number and the alternates are accepted names, which is why camel and
     * lower-case spellings are both listed.
     */
    @b_2(alternate = "simple", value = "0")
    simple(0),
    @b_2(alternate = "phone", value = "1")
    phone(1),
    @b_2(alternate = "sms", value = "2")
    sms(2),
    @b_2(alternate = "mail", value = "3")
    mail(3),
    @b_2(alternate = "url", value = "4")
    url(4),
    @b_2(alternate = {"externalApp", "externalapp"}, value = "5")
    externalApp(5),
    @b_2(alternate = {"rateApp", "rateapp"}, value = "6")
    rateApp(6),
    @b_2(alternate = {"broadcastEvent", "broadcastevent"}, value = "7")
    broadcastEvent(7),
    @b_2(alternate = "passbook", value = "11")
    passbook(11),
    @b_2(alternate = {"deepLink", "deeplink"}, value = "13")
    deeplink(13);

    private final int id;

    SMLinkAction(int id) {this.id = id;}

    public int getValue() {return id;}

    /**
     * Values 8 to 10, 12 and anything unknown return null, so callers must handle a missing
     * action.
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
