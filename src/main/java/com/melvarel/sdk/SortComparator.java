package com.melvarel.sdk;

import java.util.Comparator;

/**
 * Internal use only.
 *
 * Compares two in-app contents or two in-app messages, depending on the kind
 */
public final class SortComparator implements Comparator{
    public final int kind;

    /**
     * Kind 0 sorts in-app contents; any other value sorts in-app messages by creation. Mixing up
     * the kind makes compare throw ClassCastException.
     */
    public SortComparator(int kind) {
        this.kind=kind;
    }

    @Override
    public final int compare(Object a, Object b){
        switch (kind){
            case 0: return CacheManager.compareInAppContent((SMInAppContent) a, (SMInAppContent) b);

            default: return InAppMessageManager.compareByCreation((SMInAppMessage) a, (SMInAppMessage) b);
        }
    }}
