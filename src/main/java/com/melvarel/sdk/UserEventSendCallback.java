/*
 * Handles the outcome of sending one user event and tells the service what to do next. A success
 * or a 4xx status moves on to the following event. A 5xx status retries after two seconds until
 * retryCount reaches 3, then saves the cache, marks the events for requeueing and stops. Any other
 * status saves the cache and stops without retrying.
 */
package com.melvarel.sdk;

class UserEventSendCallback implements SMCallback {
    public final SMEvent event;
    public final SMUserEventService service;

    public UserEventSendCallback(SMUserEventService service, SMEvent event) {
        this.service = service;
        this.event = event;
    }

    @Override
    public void onError(int statusCode, Exception e) {
        if (statusCode >= 500)
        {
            // retryCount starts at 1, so the 5xx errors raise it to 2 and then 3, giving two
            // retries and three attempts in all.
            if (service.retryCount < 3) {
                service.retryCount++;

                // increase version to signal retry attempts
                event.version += 1;

                // retry
                SMUserEventService.postOperation(service, SMUserEventService.ServiceOperation.retryAfter2Seconds);
            } else {
                event.version += 1;

                // save the events and stop sending for now
                SMManager.getInstance().getCacheManager().saveEventCache(service.getApplicationContext());
                // Together with the new startTime, this starts the two-minute wait checked in
                // handleMessage, and the next onCreate requeues the cached user events.
                SMManager.requeueUserEvents = true;
                SMManager.startTime = System.currentTimeMillis();
                service.stopSelf();
            }
        } else if (statusCode >= 400) {
            // we dont try resending if payload is invalid
            SMUserEventService.postOperation(service, SMUserEventService.ServiceOperation.sendNext);
        } else {
            // Statuses below 400 are not retried; the cache is saved so the event can be sent
            // later.
            SMManager.getInstance().getCacheManager().saveEventCache(service.getApplicationContext());
            service.stopSelf();
        }

        return;
    }

    @Override
    public void onSuccess(String responseAsJson) {
        SMUserEventService.postOperation(service, SMUserEventService.ServiceOperation.sendNext);
    }
}
