/*
 * Helpers for a synchronous web-service call: opening the HTTP connection from the base URL,
 * filling in a default user agent, and turning a finished CallReturn into one log line and one
 * callback. handleResponse builds a readable message from the response code and body. It then
 * calls onError if the return carries an exception and onSuccess otherwise, so the response code
 * alone never picks the branch.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.webkit.WebSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Internal use only.
 * Sync version of webservice caller.
 */
class WebServiceSyncCaller {

    //region Public Methods

    public static void handleResponse(CallReturn a_callReturn, SMCallback a_callback) {
        // The message always starts with the code in parentheses, for example "(404) ".
        final StringBuilder returnedMessage = new StringBuilder("(" + a_callReturn.responseCode + ") ");
        String returnedData = "";

        // Describe the received data, except for the security key call
        if (a_callReturn.message != null && !a_callReturn.message.equals("") && a_callReturn.responseCode < 400) {
            returnedMessage.append("Data received");
            if (a_callReturn.origin != null && !a_callReturn.origin.equals("Get security key")) {
                returnedMessage.append(" (").append(a_callReturn.message).append(")");
            }
            returnedMessage.append("\n");
        }

        // Handle success and error message
        switch (a_callReturn.responseCode) {
            case 400: {
                returnedMessage.append(extractDescription(a_callReturn.message));
                break;
            }
            case 401: {
                returnedMessage.append("Security problem");
                break;
            }
            case 404: {
                returnedMessage.append(extractDescription(a_callReturn.message));
                break;
            }
            case 406: {
                returnedMessage.append("Wrong API version");
                break;
            }
            case 500: {
                if (a_callReturn.message != null && !a_callReturn.message.equals("")) {
                    returnedMessage.append(extractDescription(a_callReturn.message));
                } else {
                    returnedMessage.append("Internal error");
                }
                break;
            }
            case 204: {
                returnedMessage.append("No content");
                break;
            }
            case 200: {
                returnedData = a_callReturn.message;
                break;
            }
            case 201: {
                returnedMessage.append("Event treated by the platform");
                returnedData = a_callReturn.message;
                break;
            }
            case 202: {
                returnedMessage.append("Event accepted by the platform");
                returnedData = a_callReturn.message;
                break;
            }
            default: {
                returnedMessage.append(a_callReturn.message);
                returnedData = a_callReturn.message;
                break;
            }
        }

        // Execute callback method
        String callbackMessage = returnedMessage.toString();
        // The exception decides the branch: a 200 carrying an exception goes to onError, while a
        // 404 with none reaches onSuccess with empty data.
        if (a_callReturn.exception != null) {
            SMLog.e("SM_SDK", "Web service call (" + a_callReturn.origin + ") error " +
                    a_callReturn.responseCode + ": " + callbackMessage, a_callReturn.exception);
            a_callback.onError(a_callReturn.responseCode, a_callReturn.exception);
        } else {
            SMLog.d("SM_SDK", a_callReturn.origin + ": " + callbackMessage);
            a_callback.onSuccess(returnedData);
        }
    }

    /**
     * Returns "" when the message is null, empty, not valid JSON or has no description key; for
     * example, "oops" is logged as a parse error and gives "".
     */
    public static String extractDescription(String message) {
        if (message != null && !message.equals("")) {
            try {
                JSONObject errorJson = new JSONObject(message);
                if (errorJson.has("description")) {
                    return errorJson.getString("description");
                }
            } catch (Exception e) {
                SMLog.e("SM_SDK", "Error parsing JSON", e);
            }
        }
        return "";
    }

    public static HttpURLConnection openConnection(String webServiceAction, String deviceId, String a_method) throws IOException {
        // The three arguments are appended in order with no separators added, so each must carry
        // its own slashes; for example, /Events, "" and /abc give the base URL plus /Events/abc.
        String url = SMManager.webServiceUrl + webServiceAction + a_method + deviceId;
        URL smURL = new java.net.URL(url);
        SMLog.d("SM_SDK", "Contacting: " + smURL.toString());
        return (HttpURLConnection) smURL.openConnection();
    }

    // InitUserAgent if null
    public static void initUserAgent(Context context) {
        // The agent is fetched only when unset or empty. A failure stores "", so the next call
        // tries again.
        if (SMManager.userAgent == null || SMManager.userAgent.isEmpty())
            try {
                SMManager.userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred while trying to retrieve the user agent", e);
                SMManager.userAgent = "";
            }
    }
    //endregion
}
