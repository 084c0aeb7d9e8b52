// Stand-in for Huawei HMS Push (not served by any registry here): a push as HMS delivers it,
// its data being one JSON string.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
