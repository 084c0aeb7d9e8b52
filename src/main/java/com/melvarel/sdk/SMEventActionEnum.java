package com.melvarel.sdk;

/**
 * The kinds of event; each name is the "Action" sent to the web service.
 */
public enum SMEventActionEnum {
    /**
     * Renaming a constant changes the Action string the web service receives.
     */
    SetInfo, ClickButton, ClickButtonCancel, PushReceived, PushOpened, UserRegistration,
    UserUnregistration, UserLogin, UserLogout, InAppOptOut, UserCustomEvent
}
