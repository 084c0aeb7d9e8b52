/*
 * Plain holder of SDK configuration, with the constructor setting every option except ClientId,
 * PrivateKey and WebServiceUrl, which stay null.
 */
package com.melvarel.sdk;

public class SMSettings {
    public SMClearCache ClearCacheIntervalValue;
    public SMInAppRefreshType InAppMessageRefreshType;
    public SMInAppRefreshType InAppContentRefreshType;
    public String ClientId;
    public String PrivateKey;
    public String WebServiceUrl;
    @Deprecated(since = "3.0.0", forRemoval = true)
    public boolean ConfigureGeolocation;
    public SMRemoteMessageDisplayType RemoteMessageDisplayType;
    public boolean DoNotFetchTheToken;
    public boolean DoNotListenToThePush;
    public boolean EnableNotifications;
    public boolean LoadCacheAsynchronously;
    public boolean AddInAppMessageFromPushToInAppMessageList;
    public SMWebViewNavigationOverride WebViewNavigationOverride;
    public String NotificationChannelId;
    public String NotificationChannelName;
    public String NotificationChannelDescription;
    public SMFrameworkType FrameworkType;

    public SMSettings()
    {
        this.ClearCacheIntervalValue = SMClearCache.Auto;
        // Null refresh types mean no refresh type is chosen by default.
        this.InAppMessageRefreshType = null;
        this.InAppContentRefreshType = null;
        this.ConfigureGeolocation = false;
        this.RemoteMessageDisplayType = SMRemoteMessageDisplayType.Automatic;
        this.LoadCacheAsynchronously = false;
        this.DoNotFetchTheToken = false;
        this.DoNotListenToThePush = false;
        this.EnableNotifications = true;
        this.AddInAppMessageFromPushToInAppMessageList = false;
        this.WebViewNavigationOverride = null;
        // Matches the fallback channel id used by SMNotificationManager when no channel id is
        // configured.
        this.NotificationChannelId = "SMChannel001";
        // This default name is skipped by the rename check in createNotificationChannel, so it
        // never renames an existing channel.
        this.NotificationChannelName = "SMDefaultChannel";
        // An empty description is skipped by the description check in createNotificationChannel,
        // so an existing channel keeps its own.
        this.NotificationChannelDescription = "";
        this.FrameworkType = SMFrameworkType.none;
    }

}
