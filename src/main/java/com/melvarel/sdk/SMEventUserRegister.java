/*
 * Event for registering an external user. Each constructor passes the fixed event name
 * SLGNT_USER_REGISTRATION_EVENT to SMEventUser, with an empty guid when none is given, and then
 * sets actionType to UserRegistration.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

/**
 * Handles registering an external user.
 *
 */
public class SMEventUserRegister extends SMEventUser
{
    public SMEventUserRegister()
    {
        // The no-argument form passes no attributes and no callback.
        super("SLGNT_USER_REGISTRATION_EVENT", "", null, null);
        actionType = SMEventActionEnum.UserRegistration;
    }

    public SMEventUserRegister(Hashtable<String, String> attributes, SMCallback callback)
    {
        super("SLGNT_USER_REGISTRATION_EVENT", "", attributes, callback);
        actionType = SMEventActionEnum.UserRegistration;
    }

    public SMEventUserRegister(String guid, Hashtable<String, String> attributes, SMCallback callback)
    {
        super("SLGNT_USER_REGISTRATION_EVENT", guid, attributes, callback);
        actionType = SMEventActionEnum.UserRegistration;
    }
}
