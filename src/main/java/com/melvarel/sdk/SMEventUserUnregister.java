/*
 * Event for unregistering an external user. Each constructor passes the fixed event name
 * SLGNT_USER_UNREGISTRATION_EVENT to SMEventUser, with an empty guid when none is given, and then
 * sets actionType to UserUnregistration.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * Handles unregistering an external user.
 *
 */
public class SMEventUserUnregister extends SMEventUser
{
    public SMEventUserUnregister()
    {
        // The no-argument form passes no attributes and no callback, so the superclass gets nulls
        // for both.
        super("SLGNT_USER_UNREGISTRATION_EVENT", "", null, null);
        actionType = SMEventActionEnum.UserUnregistration;
    }

    public SMEventUserUnregister(Hashtable<String, String> attributes, SMCallback callback)
    {
        super("SLGNT_USER_UNREGISTRATION_EVENT", "", attributes, callback);
        actionType = SMEventActionEnum.UserUnregistration;
    }

    public SMEventUserUnregister(String guid, Hashtable<String, String> attributes, SMCallback callback)
    {
        super("SLGNT_USER_UNREGISTRATION_EVENT", guid, attributes, callback);
        actionType = SMEventActionEnum.UserUnregistration;
    }
}
