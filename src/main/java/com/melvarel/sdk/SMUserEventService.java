/*
 * Sends queued user events to the server one at a time on a background HandlerThread. Each start
 * request posts a message with a null obj. The handler moves one event from the cache manager's
 * eventQueue into the local events queue and, if nothing is in flight, sends the head through
 * WebServiceManager with a UserEventSendCallback. The callback answers by posting sendNext (drop
 * the head, send the following one) or retryAfter2Seconds (resend the head), and it reads and
 * updates retryCount. The service stops itself when the queues run dry or when an event that has
 * failed repeatedly falls inside the two-minute window that starts at SMManager.startTime.
 */
package com.melvarel.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SMUserEventService extends Service {
    /**
     * Posted to the handler as msg.obj; a message whose obj is null asks instead to pull one event
     * from the cache manager's eventQueue.
     */
    public enum ServiceOperation {
        sendNext,
        retryAfter2Seconds
    }
    private WebServiceManager webServiceManager;
    public ServiceHandler mServiceHandler;
    /**
     * The head is the event currently being sent; it leaves the queue only when sendNext is
     * handled.
     */
    public ConcurrentLinkedQueue<SMEvent> events;
    /**
     * Set to 1 before each new head is sent; UserEventSendCallback increments it on each 5xx error
     * until it reaches 3.
     */
    public int retryCount;
    /**
     * True while the head is in flight, so further start requests only enqueue events instead of
     * starting a second send.
     */
    public boolean sending = false;

    public SMUserEventService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        SMLog.i("SM_SDK", "SMUserEventService is starting");
        events = new ConcurrentLinkedQueue<SMEvent>();

        // after a failed send, requeue the user events still held in the cache
        if (SMManager.requeueUserEvents) {
            SMManager.requeueUserEvents = false;
            for (SMEvent ev : SMManager.getInstance().getCacheManager().eventCache) {
                // Only events whose action type name begins with "User" belong to this service.
                if (ev.actionType.toString().startsWith("User")) {
                    events.add(ev);
                }
            }
        }

        // we use a separate thread for processing event
        HandlerThread thread = new HandlerThread("SMUserEventService-thread", 5);
        thread.start();
        mServiceHandler = new ServiceHandler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Messages still queued are dropped with the thread; their events stay in the cache.
        mServiceHandler.getLooper().quit();
        events = null;

        SMLog.i("SM_SDK", "SMUserEventService is being destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendMessage(null);
        return START_NOT_STICKY;
    }

    public class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) { // request to process items
                // dont send if empty
                if (SMManager.getInstance().getCacheManager().eventQueue.isEmpty() ) {
                    sending = false;
                    stopSelf();
                }
                else {
                    // just in case some event are still in the pending queue
                    SMEvent queuedEvent = SMManager.getInstance().getCacheManager().eventQueue.remove();
                    // The event may already be here if onCreate requeued it from the cache, so
                    // duplicates are skipped.
                    if (!events.contains(queuedEvent)) {
                        events.add(queuedEvent);
                    }

                    //we send if no sending currently in progress
                    if (!sending) {
                        sending = true;
                        SMEvent currentEvent = events.peek();
                        if (currentEvent != null) {
                            // after repeated failures, wait two minutes before sending again;
                            // the next start requeues the cached user events
                            if (currentEvent.version > 3 && ((System.currentTimeMillis() - SMManager.startTime) <= 120000))
                            {
                                SMManager.requeueUserEvents = true;
                                sending = false;
                                stopSelf();
                            } else {
                                retryCount = 1;
                                sendEvent(currentEvent);
                            }
                        }
                    }
                }
            } else if (msg.obj == ServiceOperation.retryAfter2Seconds) {
                // The no-argument Handler binds to the current thread's looper, which is the
                // service thread here, so the delayed resend runs there too.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    sendEvent(events.peek());
                }, 2000);
            } else if (msg.obj == ServiceOperation.sendNext) {
                if (!events.isEmpty()) {
                    // Drops the head that just succeeded or was rejected with a 4xx.
                    events.remove();
                    retryCount = 1;

                    if (!events.isEmpty()) {
                        sendEvent(events.peek());
                    } else {
                        sending = false;
                        stopSelf();
                    }
                } else {
                    sending = false;
                    stopSelf();
                }
            }
        }
    }

    /**
     * A null operation means "process the next queued event".
     */
    private void sendMessage(ServiceOperation operation) {
        Message msg = mServiceHandler.obtainMessage();
        msg.obj = operation;
        mServiceHandler.sendMessage(msg);
    }

    public final void sendEvent(SMEvent event) {
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager();
        }

        webServiceManager.dispatchEvent(this, event, true, new UserEventSendCallback(this, event));
    }

    public static void postOperation(SMUserEventService service, ServiceOperation operation) {
        service.sendMessage(operation);
    }
}
