/*
 * Generic interface giving an implementer a readable and writable result.
 */
package com.symelia.ott.events

interface ResultEvent<T> {
    var result: T
}
