/*
 * Reads one serialized object from an app-private file and passes it, or null, to an optional
 * callback. execute launches a coroutine in a new main-thread scope and runs executeRead on the IO
 * dispatcher. It awaits the result, then calls the callback back on the main thread. executeRead
 * opens the file through the Context and wraps it with getObjectInput. It returns the first object
 * deserialized and closes both streams.
 */
package com.melvarel.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.io.FileInputStream
import java.io.IOException
import java.io.ObjectInput
import java.io.ObjectInputStream

internal class FileReader {
    fun execute(
        context: Context,
        fileName: String,
        callback: GlobalCallback?
    ) {

        val mainScope = MainScope()
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            SMLog.e("SM_SDK", "Error reading the file '$fileName'", throwable)
        }

        mainScope.launch(coroutineExceptionHandler) {

            var returnData: Any? = null

            try {
                returnData = async(getDispatcher()) {
                    return@async executeRead(context, fileName)
                }.await()

            } catch (e: OutOfMemoryError) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
                // returnData then stays null.
                SMLog.e("SM_SDK", "File too big", e)
            } catch (e: Exception) {
                SMLog.e("SM_SDK", "Error managing the file '$fileName'", e)
            }

            // Runs even after a failure, so a null here can mean a missing, empty or unreadable
            // file.
            callback?.onAfterProcess(returnData)
        }
    }

    fun executeRead(
        context: Context,
        fileName: String?
    ): Any? {
        var returnData: Any? = null
        val file = context.getFileStreamPath(fileName)
        // A missing or empty file returns null without opening a stream, since ObjectInputStream
        // reads a header on construction and would fail on zero bytes.
        if (file != null && file.exists() && file.length() > 0) {
            val fis: FileInputStream = context.openFileInput(fileName)
            // Closing the ObjectInput also closes fis, and the outer use closes it again.
            fis.use {
                // Only the first object in the file is read; any data after it is ignored.
                getObjectInput(fis).use { input -> returnData = input.readObject() }
            }
        }

        return returnData
    }

    fun getDispatcher() : CoroutineDispatcher {
        return Dispatchers.IO
    }

    @Throws(IOException::class)
    fun getObjectInput(fis: FileInputStream): ObjectInput {
        return ObjectInputStream(fis)
    }

    fun getSMManager() : SMManager {
        return SMManager.getInstance()
    }
}
