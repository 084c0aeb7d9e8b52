package com.melvarel.sdk;

import G3.b_2;

public enum SMMessageType {
    /**
     * The value is the wire number and the alternate is the accepted name; the numbers match
     * getValue.
     */
    @b_2(alternate = "undefined", value = "-2")
    Undefined(-2),
    @b_2(alternate = "hidden", value = "-1")
    Hidden(-1),
    @b_2(alternate = "alert", value = "0")
    Alert(0),
    @b_2(alternate = "html", value = "1")
    Html(1),
    @b_2(alternate = "url", value = "2")
    Url(2),
    @b_2(alternate = "image", value = "3")
    Image(3),
    @b_2(alternate = "map", value = "4")
    Map(4),
    @b_2(alternate = "passbook", value = "5")
    Passbook(5);

    private final int id;

    SMMessageType(int id) {this.id = id;}

    public int getValue() {return id;}
}
