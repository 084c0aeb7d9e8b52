/*
 * Event for an external user logging out. Each constructor passes the fixed event name
 * SLGNT_USER_LOGOUT_EVENT to SMEventUser, with an empty guid when none is given, and then sets
 * actionType to UserLogout.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * Handles logging out of an external user.
 *
 */
public class SMEventUserLogout extends SMEventUser
{
    public SMEventUserLogout()
    {
        // The no-argument form passes no attributes and no callback.
        super("SLGNT_USER_LOGOUT_EVENT", "", null, null);
        actionType = SMEventActionEnum.UserLogout;
    }

    public SMEventUserLogout(Hashtable<String, String> attributes, SMCallback callback)
    {
        super("SLGNT_USER_LOGOUT_EVENT", "", attributes, callback);
        actionType = SMEventActionEnum.UserLogout;
    }

    public SMEventUserLogout(String guid, Hashtable<String, String> attributes, SMCallback callback)
    {
        super("SLGNT_USER_LOGOUT_EVENT", guid, attributes, callback);
        actionType = SMEventActionEnum.UserLogout;
    }
}
