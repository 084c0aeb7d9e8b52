package com.melvarel.sdk;

import android.app.Application;
import android.content.Context;
import android.view.View;

/**
 * Internal use only.
 * Dispatches callback result and process them
 */
public final class CallbackDispatcher implements GlobalCallback {

        public final int kind;
        public final Object target;
        public final Object argument;

        /**
         * The kind picks both the handler and the casts applied to target and argument; the pair must
         * match that kind or onAfterProcess throws ClassCastException.
         */
        public CallbackDispatcher(Object target, int kind, Object argument) {
                this.kind = kind;
                this.target = target;
                this.argument = argument;
        }

        @Override
        public final void onAfterProcess(Object result){
                switch(kind){
                        case 0: ((CacheManager) target).onInAppMessageCacheLoaded((Context) argument, result);
                                return;

                        // Here argument must itself be a CallbackDispatcher, the follow-up to run once
                        // the event cache is loaded.
                        case 1: ((CacheManager) target).onEventCacheLoaded((CallbackDispatcher) argument, result);
                                return;
                                
                        case 2: InAppContentManager.startFetchNewContent((InAppContentManager) target, (Context) argument, result);
                                return;

                        case 3: InAppMessageManager.fetchNewMessages((InAppMessageManager) target, (Context) argument, result);
                                return;
                        case 4: InAppMessageManager.getUsableMessages((InAppMessageManager) target, (ResultDispatcher) argument, result);
                                return;

                        case 5: SMInAppContentFragment.onViewContentLoaded((SMInAppContentFragment)target, (View) argument, result);
                                return;
                        // Every kind not listed, not only 6, ends up at the start result handler.
                        default: SMManager.onEventsCacheLoaded((WebServiceManager)target, (Application) argument, result);
                                return;
                }
        }
}
