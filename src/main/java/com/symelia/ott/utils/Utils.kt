package com.symelia.ott.utils

import android.os.Handler
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.Future

private const val LOG_TAG = "FP HASHUV"
val shouldShowLog = false

fun log(msg: String) {
    if (shouldShowLog) {
        Log.d(LOG_TAG, msg)
    }
}


fun log(obj: Any?) {
    log(obj.toString())
}

// Runs the task on a background thread and delivers its result on the caller's thread
fun <T> doInBackground(task: () -> T, after: ((T) -> Unit)? = null): Future<*> {
    // Handler() binds to the calling thread's Looper, so the caller must have one; `after` runs
    // there, and is skipped if task throws.
    val handler = Handler()
    val executor = Executors.newSingleThreadExecutor()
    // Shut down once the task is in, so its thread ends when the task does.
    return executor.submit(Runnable {
        val result = task()
        handler.post { after?.invoke(result) }
    }).also { executor.shutdown() }
}
