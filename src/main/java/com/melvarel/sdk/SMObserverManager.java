/*
 * Holds one LiveEvent per kind of SDK event and lets callers observe each kind with a lifecycle
 * owner. Every field starts null and is created lazily by its observe method on first use, so a
 * kind nobody observed has no LiveEvent. Each observe method takes an allowMultipleObservers flag
 * that is passed to LiveEvent.observe unchanged; the two-argument overloads pass false.
 */
package com.melvarel.sdk;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.util.concurrent.CopyOnWriteArraySet;

public class SMObserverManager {
    /**
     * All nine fields stay null until the matching observe method runs, so code reading them has
     * to handle null.
     */
    public LiveEvent token = null;
    public LiveEvent deviceId = null;
    public LiveEvent inAppMessages = null;
    public LiveEvent inAppContents = null;
    public LiveEvent clickedButton = null;
    public LiveEvent displayedMessage = null;
    public LiveEvent dismissedMessage = null;
    public LiveEvent event = null;
    public LiveEvent pushReceived = null;

    /**
     * The observers set is a CopyOnWriteArraySet, whose iterators work on a snapshot, so observers
     * can be added or removed while the set is being iterated without a
     * ConcurrentModificationException.
     */
    public static LiveEvent createLiveEvent() {
        LiveEvent liveEvent = new LiveEvent();
        liveEvent.observers = new CopyOnWriteArraySet<>();
        return liveEvent;
    }

    /**
     * Each observe method creates its LiveEvent only if the field is still null, so later calls
     * add observers to the same instance rather than replacing it.
     */
    public void observeClickedButton(LifecycleOwner owner, Observer observer, boolean allowMultipleObservers) {
        if (clickedButton == null) {
            clickedButton = createLiveEvent();
        }
        clickedButton.observe(owner, observer, allowMultipleObservers);
    }

    public void observeDeviceId(LifecycleOwner owner, Observer observer, boolean allowMultipleObservers) {
        if (deviceId == null) {
            deviceId = createLiveEvent();
        }
        deviceId.observe(owner, observer, allowMultipleObservers);
    }

    public void observeDismissedMessage(LifecycleOwner owner, Observer observer, boolean allowMultipleObservers) {
        if (dismissedMessage == null) {
            dismissedMessage = createLiveEvent();
        }
        dismissedMessage.observe(owner, observer, allowMultipleObservers);

    }

    public void observeDisplayedMessage(LifecycleOwner owner, Observer observer, boolean allowMultipleObservers) {
        if (displayedMessage == null) {
            displayedMessage = createLiveEvent();
        }
        displayedMessage.observe(owner, observer, allowMultipleObservers);
    }

    public void observeEvent(LifecycleOwner owner, Observer observer, boolean allowMultipleObservers) {
        if (event == null) {
            event = createLiveEvent();
        }
        event.observe(owner, observer, allowMultipleObservers);
    }

    public void observeInAppContents(LifecycleOwner owner, Observer observer, boolean allowMultipleObservers) {
        if (inAppContents == null) {
            inAppContents = createLiveEvent();
        }
        inAppContents.observe(owner, observer, allowMultipleObservers);
    }

    public void observeInAppMessages(LifecycleOwner owner, Observer observer, boolean allowMultipleObservers) {
        if (inAppMessages == null) {
            inAppMessages = createLiveEvent();
        }
        inAppMessages.observe(owner, observer, allowMultipleObservers);
    }


    public void observePushReceived(LifecycleOwner owner, Observer observer, boolean allowMultipleObservers) {
        if (pushReceived == null) {
            pushReceived = createLiveEvent();
        }
        pushReceived.observe(owner, observer, allowMultipleObservers);
    }

    public void observeToken(LifecycleOwner owner, Observer observer, boolean allowMultipleObservers) {
        if (token == null) {
            token = createLiveEvent();
        }
        token.observe(owner, observer, allowMultipleObservers);
    }



    /**
     * The two-argument overloads fix allowMultipleObservers to false and otherwise behave like the
     * three-argument versions, including the lazy creation.
     */
    public void observeClickedButton(LifecycleOwner owner, Observer observer) {
        observeClickedButton(owner, observer, false);
    }

    public void observeDeviceId(LifecycleOwner owner, Observer observer) {
        observeDeviceId(owner, observer, false);
    }

    public void observeDismissedMessage(LifecycleOwner owner, Observer observer) {
        observeDismissedMessage(owner, observer, false);

    }

    public void observeDisplayedMessage(LifecycleOwner owner, Observer observer) {
        observeDisplayedMessage(owner, observer, false);
    }

    public void observeEvent(LifecycleOwner owner, Observer observer) {
        observeEvent(owner, observer, false);
    }

    public void observeInAppContents(LifecycleOwner owner, Observer observer) {
        observeInAppContents(owner, observer, false);
    }

    public void observeInAppMessages(LifecycleOwner owner, Observer observer) {
        observeInAppMessages(owner, observer, false);
    }




    public void observePushReceived(LifecycleOwner owner, Observer observer) {
        observePushReceived(owner, observer, false);
    }

    public void observeToken(LifecycleOwner owner, Observer observer) {
        observeToken(owner, observer, false);
    }
}
