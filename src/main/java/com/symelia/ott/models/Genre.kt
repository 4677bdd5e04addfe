/*
 * Holds a genre string plus two more that only toString reads.
 */
package com.symelia.ott.models

class Genre(val genre: String, private val ua: String, private val en: String) {

    override fun toString(): String {
        return "ru: $genre; ua: $ua; en: $en"
    }
}
