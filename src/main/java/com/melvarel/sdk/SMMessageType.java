/*
 * Enumerates message kinds with fixed integer codes from -2 to 5. Gson writes each as its numeric
 * string, such as "2" for Url, and also accepts the lowercase name when reading. getValue returns
 * the code.
 */
package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

public enum SMMessageType {
    @SerializedName(alternate = "undefined", value = "-2")
    Undefined(-2),
    @SerializedName(alternate = "hidden", value = "-1")
    Hidden(-1),
    @SerializedName(alternate = "alert", value = "0")
    Alert(0),
    @SerializedName(alternate = "html", value = "1")
    Html(1),
    @SerializedName(alternate = "url", value = "2")
    Url(2),
    @SerializedName(alternate = "image", value = "3")
    Image(3),
    @SerializedName(alternate = "map", value = "4")
    Map(4),
    @SerializedName(alternate = "passbook", value = "5")
    Passbook(5);

    private final int id;

    SMMessageType(int id) {this.id = id;}

    public int getValue() {return id;}
}
