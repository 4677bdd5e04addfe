/*
 * An ObjectBox entity that pairs an id with an aspect ratio. The ratio is saved as an integer by
 * the nested converter.
 */
package com.symelia.ott.utils.data_base

import com.symelia.ott.player.AspectRatio

import io.objectbox.annotation.Convert
import io.objectbox.annotation.Entity
import io.objectbox.converter.PropertyConverter

@Entity
class DBChannelsSettings {
    var id: Long = 0
    @Convert(converter = AspectRatioConverter::class, dbType = Int::class)
    lateinit var ratio: AspectRatio

    constructor(id: Long, ratio: AspectRatio) {
        this.id = id
        this.ratio = ratio
    }

    @Suppress("UNUSED") // needed by ObjectBox
    constructor()

    // stores the aspect ratio as its ordinal
    class AspectRatioConverter : PropertyConverter<AspectRatio, Int> {
        override fun convertToEntityProperty(value: Int): AspectRatio {
            // Looks up the stored number in AspectRatio.values(). Saved rows therefore depend on
            // the order in which the enum constants are declared. Reordering or inserting
            // constants changes what existing rows decode to, and a number past the end throws
            // ArrayIndexOutOfBoundsException.
            return AspectRatio.values()[value]
        }

        override fun convertToDatabaseValue(entityProperty: AspectRatio): Int {
            return entityProperty.ordinal
        }
    }
}
