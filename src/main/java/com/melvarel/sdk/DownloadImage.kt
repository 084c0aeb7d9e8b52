/*
 * Downloads an image from a URL off the main thread and hands the result to a delegate on the main
 * thread. The download runs in an async child on the IO dispatcher inside a coroutine launched in
 * a new main-thread scope. Failures in the download or in the delegate are logged rather than
 * thrown to the caller.
 */
package com.melvarel.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal class DownloadImage {
    fun execute(url: String, delegate: AfterDownload) {
        // Each call gets its own scope, so separate downloads do not share a job.
        val mainScope = MainScope()
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
            SMLog.e("SM_SDK", "Error downloading the image", throwable)
        }

        mainScope.launch(coroutineExceptionHandler) {
            val asyncEvaluation = async(getDispatcher()) {
                return@async getDownloadTask().doInBackground(url)
            }

            try {
                // await suspends this main-thread coroutine until the background download
                // finishes, so onAfterDownload runs on the main thread.
                delegate.onAfterDownload(asyncEvaluation.await())
            } catch (e: Exception) {
                SMLog.e("SM_SDK", "Error managing the image", e)
            }
        }
    }

    fun getDispatcher(): CoroutineDispatcher {
        return Dispatchers.IO
    }

    fun getDownloadTask(): DownloadTask {
        return DownloadTask()
    }

    fun getSMManager(): SMManager {
        return SMManager.getInstance()
    }
}
