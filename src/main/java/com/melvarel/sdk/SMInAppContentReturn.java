package com.melvarel.sdk;

import java.util.ArrayList;

/**
 * Receives the in-app contents asked for; null when they could not be read.
 */
public interface SMInAppContentReturn {
    /**
     * Check contents for null before iterating; null means the read failed.
     */
    void onRetrieve(ArrayList<SMInAppContent> contents);
}
