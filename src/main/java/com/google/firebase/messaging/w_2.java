/*
 * Holds an executor and an ArrayMap that starts empty, both set at construction.
 */
package com.google.firebase.messaging;

import androidx.collection.ArrayMap;

import java.util.concurrent.Executor;

public final class w_2 {
    public final ArrayMap b = new ArrayMap();
    public final Executor a;

    public w_2(Executor executor) {
        this.a = executor;
    }
}
