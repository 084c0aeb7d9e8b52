package com.melvarel.sdk;

/**
 * Sub-class of {@link SMEvent}.
 * Used for opting out of In-App messages
 *
 * @see SMManager
 */
class SMEventInAppOptOut extends SMEvent {
    /**
     * Opt-out event with no data and no callback.
     */
    public SMEventInAppOptOut ()
    {
        super(null, null);
        actionType = SMEventActionEnum.InAppOptOut;
    }

}
