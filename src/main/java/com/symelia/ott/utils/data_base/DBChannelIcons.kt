/*
 * An ObjectBox entity that pairs an integer tag with an icon bitmap stored as PNG bytes through
 * BitmapConverter. With an id of 0, ObjectBox assigns a new id on put.
 */
package com.symelia.ott.utils.data_base

import android.graphics.Bitmap

import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
class DBChannelIcons {
    @Id
    var id: Long = 0
    var tag: Int = 0
    @Convert(converter = BitmapConverter::class, dbType = ByteArray::class)
    lateinit var icon: Bitmap

    constructor(tag: Int, icon: Bitmap) {
        this.tag = tag
        this.icon = icon
    }

    @Suppress("UNUSED") // needed by ObjectBox
    constructor()
}
