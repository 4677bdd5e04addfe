package com.symelia.ott.utils.data_base

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/**
 * A channel id with EPG. It stores nothing but its id.
 */
@Entity
class DBEPGChannelId {
    @Id(assignable = true)
    var id: Long = 0
}
