package com.melvarel.sdk;

/**
 * Device information that the app sends with {@link SMManager#sendDeviceInfos(SMDeviceInfos)}.
 */
@Deprecated
public class SMDeviceInfos {
    /**
     * The capitalized name is public API; renaming it breaks apps that set it.
     */
    public String ExternalId;
}
