/*
 * An immutable title and body pair with data-class equality and copy.
 */
package com.symelia.ott.models

data class Notification(val title: String, val body: String)
