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

    // The model (MyObjectBox) reads this entity through its all-properties constructor.
    constructor(id: Long) {
        this.id = id
    }

    constructor(channelId: Int) : this(channelId.toLong())
}
