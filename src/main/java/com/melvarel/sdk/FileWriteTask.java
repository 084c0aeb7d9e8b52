package com.melvarel.sdk;

import android.content.Context;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that writes content to fileName through fileWriter; a failed write is logged and
 * never propagated.
 */
@DebugMetadata(
        c = "com.melvarel.sdk.FileWriteTask",
        f = "FileWriter.kt",
        l = {},
        m = "invokeSuspend"
)
final class FileWriteTask extends SuspendLambda implements Function2<Object, Object, Object> {

    // Parameters captured from the enclosing `execute()` method
    public final Context context;
    public final String fileName;
    // Handed to executeWrite unchanged.
    public final Object content;

    // Reference to the enclosing FileWriter instance
    public final FileWriter fileWriter;

    // Creates the coroutine and runs its body
    public final Object invoke(CoroutineScope scope, Continuation completion) {
        // Each invoke builds a fresh instance through create, then runs its body at once.
        return ((FileWriteTask)this.create(scope, completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public Object invoke(Object scope, Object completion) {
        // Untyped Function2 entry; arguments of other types fail with ClassCastException.
        return invoke((CoroutineScope) scope, (Continuation) completion);
    }

    // Constructor for the coroutine with all the necessary arguments
    public FileWriteTask(FileWriter fileWriter, Context context, String fileName, Object content, Continuation completion) {
        // Arity 2 matches Function2 (scope plus continuation).
        super(2, completion);
        this.fileWriter = fileWriter;
        this.context = context;
        this.fileName = fileName;
        this.content = content;
    }

    // Creates the continuation for this coroutine
    @Override
    public final Continuation create(Object value, Continuation completion) {
        // create copies the captured values into a new instance so every start of the coroutine
        // gets its own state.
        return new FileWriteTask(fileWriter, context, fileName, content, completion);
    }

    // Executes the coroutine body
    @Override
    public final Object invokeSuspend(Object result) {

        // Rethrows the failure if the result holds one
        ResultKt.throwOnFailure(result);

        // Exceptions from the write are logged here, so the context exception handler only sees
        // failures outside this block.
        try {
            // Perform actual file write
            this.fileWriter.executeWrite(context, fileName, content);
        } catch (Exception exception) {
            // Log the error with the file name and exception
            SMLog.e("SM_SDK", "Error writing the file '" + fileName + "'", exception);
        }

        // Unit comes back whether or not the write succeeded, so the caller cannot tell the two
        // apart.
        return Unit.INSTANCE;
    }
}
