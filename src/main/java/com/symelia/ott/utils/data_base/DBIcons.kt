/*
 * An ObjectBox entity that maps a string tag to an icon bitmap stored as PNG bytes through
 * BitmapConverter. Unlike DBChannelIcons, its tag is a String.
 */
package com.symelia.ott.utils.data_base

import android.graphics.Bitmap

import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
class DBIcons {
    @Id
    var id: Long = 0
    var tag: String = ""
    @Convert(converter = BitmapConverter::class, dbType = ByteArray::class)
    lateinit var icon: Bitmap

    @Suppress("UNUSED") // needed by ObjectBox
    constructor()

    constructor(tag: String, icon: Bitmap) {
        this.tag = tag
        this.icon = icon
    }
}
