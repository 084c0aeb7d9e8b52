package com.melvarel.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * Each constant maps from both its number and its lowercase name when deserialized.
 */
public enum SMContentType {
    @SerializedName(alternate = "html", value = "1")
    Html(1),
    @SerializedName(alternate = "url", value = "2")
    Url(2),
    @SerializedName(alternate = "image", value = "3")
    Image(3),
    ;

    /**
     * Gets the content type from an integer parameter
     *
     * @param id int value of the content type
     * @return content type, or null if the value is unknown
     */
    public static SMContentType fromInteger(int id) {
        // Any value outside 1 to 3 gives null, so callers must handle it.
        switch (id) {
            case 1:
                return Html;
            case 2:
                return Url;
            case 3:
                return Image;
            default:
                return null;
        }
    }

    private final int id;

    SMContentType(final int id) {
        this.id = id;
    }

    /**
     * Gets the id representation of the content type
     *
     * @return id of the content type
     */
    public int getValue() {
        return id;
    }
}
