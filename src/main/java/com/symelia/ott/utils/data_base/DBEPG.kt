/*
 * An ObjectBox entity for one guide entry, copied from a raw loader record. It keeps absolute
 * start and end times instead of a duration.
 */
package com.symelia.ott.utils.data_base

import com.symelia.ott.main.epg_controller.EPGLoader

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

@Entity
class DBEPG {
    constructor() {
        title = ""
        description = ""
    }

    constructor(raw: EPGLoader.TVProgramRaw) {
        title = ""
        description = ""
        id = raw.dbId
        channelId = raw.channelId
        // The end is the start plus the duration, in the raw record's units. A start of 1000 with
        // a duration of 600 stores timeEnd 1600.
        timeEnd = raw.timeStart + raw.duration
        timeStart = raw.timeStart
        title = raw.title
        description = raw.description
    }

    @Id
    var id: Long = 0
    var channelId = 0
    var timeStart: Long = 0
    var timeEnd: Long = 0
    var title: String
    var description: String
}
