/*
 * Live data that delivers each new value at most once to every observer registered through the
 * three-argument observe, unless that observer is sticky. setValue marks every wrapper pending
 * before dispatching, and each wrapper forwards the value and clears its flag. A later replay,
 * such as a lifecycle becoming active again, is therefore dropped for non-sticky observers.
 */
package com.melvarel.sdk;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

class LiveEvent<T> extends MutableLiveData<T> {

    // Forwards a change only when a value is pending or the observer is sticky
    public class ObserverWrapper<T> implements Observer<T> {

        public Observer<T> observer;
        public boolean pending;

        public boolean sticky;

        @Override
        public void onChanged(T t) {
            if (pending || sticky) {
                pending = false;
                observer.onChanged(t);
            }
        }
    }

    public CopyOnWriteArraySet<ObserverWrapper<T>> observers = new CopyOnWriteArraySet<>();

    public LiveEvent() {}

    public void observe (LifecycleOwner owner, Observer<T> observer, boolean sticky) {
        ObserverWrapper<T> wrapper = new ObserverWrapper<>();
        // Starting non-pending means a value set before registration is not replayed unless the
        // observer is sticky.
        wrapper.pending = false;
        wrapper.observer = observer;
        wrapper.sticky = sticky;

        observers.add(wrapper);
        super.observe(owner, wrapper);
    }

    @Override
    public void removeObserver(Observer<? super T> observer) {
        if (observers.remove(observer)) {
            super.removeObserver(observer);
            return;
        }

        // Accepts the original observer as well as a wrapper, and removes every wrapper around it;
        // CopyOnWriteArraySet allows removal while iterating.
        Iterator<ObserverWrapper<T>> iterator = observers.iterator();
        while (iterator.hasNext()) {
            ObserverWrapper<T> wrapper = iterator.next();
            if (wrapper.observer.equals(observer)) {
                observers.remove(wrapper);
                super.removeObserver(wrapper);
            }
        }
    }

    @Override
    public void setValue(T value) {
        for (ObserverWrapper<T> wrapper : observers) {
            wrapper.pending = true;
        }

        if (value != null)
            SMLog.i("SM_SDK", "Sending data to observers for " + value.getClass().toString());
        else
            SMLog.i("SM_SDK", "Triggering Void observers");
        super.setValue(value);
    }

}
