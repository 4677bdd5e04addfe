package com.symelia.ott.base

import android.os.AsyncTask

abstract class BaseLoader<Params, Progress, Result> : AsyncTask<Params, Progress, Result>(){

	// Looks for the rejection flag in the message of the throwable or any of its causes
	protected fun isConnectionRejected(throwable: Throwable): Boolean {
		var cause: Throwable = throwable
		// The outer message is checked first, then each cause in turn. The match is
		// case-sensitive: "Connection refused" matches.
		if (cause.message == null || !cause.message!!.contains(FLAG_CONNECTION_REJECTED)) {
			while (cause.cause != null) {
				cause = cause.cause!!
				if (cause.message != null && cause.message!!.contains(FLAG_CONNECTION_REJECTED)) {
					return true
				}
			}
			return false
		}
		return true
	}

	companion object {
		private var FLAG_CONNECTION_REJECTED = "refuse"
	}

}
