package com.melvarel.sdk;

/**
 * Internal use only. The outcome of one web service call.
 */
class CallReturn {
    public int responseCode;
    public String message;
    public String origin;
    /**
     * Set for transport failures and for HTTP codes of 400 or more.
     */
    public Exception exception;
}
