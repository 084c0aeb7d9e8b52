/*
 * Login event: every constructor sets the name SLGNT_USER_LOGIN_EVENT and the UserLogin action
 * type, and takes the profile either as an argument or as an empty string.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * Sub-class of {@link SMEventUser}.
 * Used for storing login events.
 *
 * @see SMManager
 */
public class SMEventUserLogin extends SMEventUser {

    /**
     * This public no-arg constructor is the one used when a stored event is read, before
     * readExternal replaces the fields from the stream.
     */
    public SMEventUserLogin() {
        super("SLGNT_USER_LOGIN_EVENT", "", null, null);
        actionType = SMEventActionEnum.UserLogin;
    }

    public SMEventUserLogin(String profile, Hashtable<String, String> data, SMCallback callback) {
        super("SLGNT_USER_LOGIN_EVENT", profile, data, callback);
        actionType = SMEventActionEnum.UserLogin;
    }

    public SMEventUserLogin(Hashtable<String, String> data, SMCallback callback) {
        super("SLGNT_USER_LOGIN_EVENT", "", data, callback);
        actionType = SMEventActionEnum.UserLogin;
    }
}
