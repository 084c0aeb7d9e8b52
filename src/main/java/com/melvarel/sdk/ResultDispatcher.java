/*
 * Routes an asynchronous result to one of four handlers chosen by an integer kind fixed at
 * construction, casting target to the type that handler expects. Kinds 0 to 2 pick specific
 * handlers. Any other value, including negatives, falls to the in-app message handler, so target
 * must then be an SMInAppMessageReturn.
 */
package com.melvarel.sdk;

/**
 * Internal use only.
 * Dispatches callback result and process them
 */
public final class ResultDispatcher implements GlobalCallback {
        public final int kind;
        public final Object target;

        public ResultDispatcher(int kind, Object target) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public final void onAfterProcess(Object result){
            switch (kind){
                case 0: ((CacheManager)target).onInAppContentCacheLoaded(result);return;
                case 1: SMInAppContentFragment.onContentRefreshed((SMInAppContentFragment)target, result);return;
                case 2: SMManager.onInAppContentsRetrieved((SMInAppContentReturn)target, result);return;
                default: SMManager.onInAppMessagesRetrieved((SMInAppMessageReturn) target, result);return;
            }
        }
}
