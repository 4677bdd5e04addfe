package com.symelia.ott.utils.data_base

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * A favourite channel. The box id is the channel id itself, so a favourite is found and removed
 * by the channel's id.
 */
@Entity
class DBFavorites {
    @Id(assignable = true)
    var id: Long = 0

    @Suppress("UNUSED") // needed by ObjectBox
    constructor()

    constructor(channelId: Int) {
        this.id = channelId.toLong()
    }
}
