package com.melvarel.sdk;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * Coroutine-context element that only logs; it handles failures not caught inside the write body.
 */
public final class FileWriteExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    // Store the file name to provide context in the error log
    public final String fileName;

    // Constructor to initialize the custom exception handler
    public FileWriteExceptionHandler(CoroutineExceptionHandler.Key key, String fileName) {
        // Pass CoroutineExceptionHandler.Key so the coroutine context finds this element as its
        // exception handler.
        super(key);
        // Used only to name the file in the log line.
        this.fileName = fileName;
    }

    // Logs an error if any exception is thrown during coroutine execution
    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // Logging is the only reaction; the failed write is not retried.
        SMLog.e("SM_SDK", new StringBuilder("Error writing the file '").append(fileName).append("'").toString(), exception);
    }
}
