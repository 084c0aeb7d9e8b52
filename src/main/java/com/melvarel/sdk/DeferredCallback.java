/*
 * Holds the context for a step that must run after an asynchronous load, then forwards the loaded
 * result together with that context. The constructor used sets kind, which decides both the
 * handler and how the untyped fields are cast back. Kind 0 resumes
 * CacheManager.onSingleCacheLoaded; any other kind resumes
 * SMInAppContentFragment.onContentLoadedForShow.
 */
package com.melvarel.sdk;

import androidx.fragment.app.FragmentManager;

/**
 * Internal use only.
 * Defers a callback on the completion of another one
 */
public final class DeferredCallback implements GlobalCallback {
    public final Object target;
    public final String key;
    public final Object arg;
    public final Object callback;
    public final int kind;

    public DeferredCallback(CacheManager target, String key, Class arg, GlobalCallback callback) {
        kind = 0;
        this.target = target;
        this.key = key;
        this.arg = arg;
        this.callback = callback;
    }

    public DeferredCallback(SMInAppContentFragment target, FragmentManager arg, String key, SMInAppContentFragment callback) {
        kind = 1;
        this.target = target;
        this.arg = arg;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public final void onAfterProcess(Object result) {
        // The fields are typed Object, so each cast below depends on the constructor having stored
        // the matching types for this kind.
        switch (kind) {
            case 0:
                ((CacheManager) target).onSingleCacheLoaded(key, (Class) arg, (GlobalCallback) callback, result);
                return;

            default:
                SMInAppContentFragment.onContentLoadedForShow((SMInAppContentFragment) target, (FragmentManager) arg, key, (SMInAppContentFragment) callback, result);
                return;
        }
    }
}
