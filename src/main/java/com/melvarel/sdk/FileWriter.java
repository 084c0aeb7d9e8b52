package com.melvarel.sdk;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * A utility class to write objects to files in a coroutine.
 */
public final class FileWriter {

    /**
     * Executes the file writing operation in a coroutine.
     * Sets up a coroutine exception handler to log errors.
     *
     * @param context The application context.
     * @param fileName The name of the file to write.
     * @param content The object content to be written to the file.
     */
    public final void execute(Context context, String fileName, Object content) {

        // Define an exception handler to log any coroutine failures
        // The handler carries the file name so a failure that escapes the coroutine is logged with
        // the file it concerns.
        FileWriteExceptionHandler handler = new FileWriteExceptionHandler(CoroutineExceptionHandler.Key, fileName);

        // Execute the write operation in a coroutine on the dispatcher
        BuildersKt.launch(CoroutineScopeKt.MainScope(), this.getDispatcher().plus(handler), CoroutineStart.DEFAULT,
                new FileWriteTask(this, context, fileName, content, null));
    }

    /**
     * Performs the actual file write operation.
     *
     * @param context The application context.
     * @param fileName The name of the file.
     * @param content The object to write.
     * @throws IOException if there is an issue writing the file.
     */
    public final void executeWrite(Context context, String fileName, Object content) throws IOException {
        // Mode 0 is private and truncates, so each write replaces the whole file with one
        // serialized object.
        try (FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
             // Write the object to the output stream
             ObjectOutput objectOutput = this.getObjectOutput(stream)) {
            // The content and everything it references must be Serializable or writeObject throws
            // NotSerializableException.
            objectOutput.writeObject(content);
        }
    }

    /**
     * Returns the dispatcher used for the write coroutine.
     */
    public final CoroutineDispatcher getDispatcher() {
        return Dispatchers.getIO();
    }

    /**
     * Creates an ObjectOutput stream for writing objects.
     *
     * @param outputStream The output stream to wrap.
     * @return ObjectOutputStream used for serializing the object.
     */
    public final ObjectOutput getObjectOutput(FileOutputStream outputStream) throws IOException {
        return new ObjectOutputStream(outputStream);
    }

    /**
     * Returns the singleton instance of the SMManager.
     */
    public final SMManager getSMManager() {
        return SMManager.getInstance();
    }

}
