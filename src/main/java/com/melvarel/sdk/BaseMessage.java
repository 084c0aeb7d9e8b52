/*
 * Holds the fields shared by pushes, in-app messages and in-app content, and turns a server
 * timestamp string into epoch milliseconds.
 */
package com.melvarel.sdk;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

abstract class BaseMessage {
    public String messageId = "", messageTitle = "", messageBody = "";
    /**
     * May stay null when a message carries no extra properties.
     */
    public Hashtable properties = null;
    public LogicalType logicalType = LogicalType.push;

    /**
     * Tries a plain number first, then a UTC date-time with milliseconds, then the same pattern
     * without them. A string with whole seconds only fails the second step and is read by the
     * third. If all three fail, including on null input, it logs the error and returns 0.
     */
    public static long parseTimestamp(String timestamp) {
        try {
            return Long.parseLong(timestamp);
        } catch (Exception ignored) {
            Date date = null;
            // A fixed locale keeps digit parsing independent of the device settings. UTC is set
            // because the patterns carry no offset.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.UK);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                date = dateFormat.parse(timestamp);
            } catch (Exception ignored2) {
                DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
                dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    date = dateFormat2.parse(timestamp);
                } catch (Exception e) {
                    SMLog.e("SM_SDK", "Date could not be parsed", e);
                }
            }
            return (date != null) ? date.getTime() : 0;
        }
    }

    public enum LogicalType {
        push,
        inAppMessage,
        inAppContent
    }
}
