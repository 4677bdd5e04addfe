/*
 * Lets a response-body reader report bytes read, total length and completion.
 */
package com.symelia.ott.splash

interface ProgressListener {
    fun updateDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean)
}
