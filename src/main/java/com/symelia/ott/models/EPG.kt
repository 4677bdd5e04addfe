/*
 * Keeps one channel's programme guide, loaded from the EPG database sorted by start time and held
 * only through a soft reference so memory pressure can drop it. refresh scans that list for the
 * programme airing now and caches it, with the one after it, in currentTVProgram and
 * nextTVProgram. clean forces the next read of tvPrograms to reload.
 */
package com.symelia.ott.models

import com.symelia.ott.utils.data_base.DatabaseProvider
import java.lang.ref.SoftReference
import java.util.Collections
import java.util.Comparator

class EPG(private val channelId: Int) {

    private var softProgramsList: SoftReference<List<TVProgram>>? = null

    var currentTVProgram: TVProgram? = null

    var nextTVProgram: TVProgram? = null

    /**
     * Set false once the current programme is the last in the list. A missing next programme then
     * no longer triggers rescans while that programme still airs.
     */
    private var hasNextCurrentEpg = true

    val tvPrograms: List<TVProgram>
        get() {
            // Reloads from the database on first use or after clean() or garbage collection has
            // dropped the list. The list is returned from a local, which a collection cannot clear.
            var programs = softProgramsList?.get()
            if (programs == null) {
                programs = loadFromDB()
                softProgramsList = SoftReference(programs)
            }
            return programs
        }

    private class TVProgramComparator : Comparator<TVProgram> {
        override fun compare(o1: TVProgram, o2: TVProgram): Int {
            // Sorts by ascending timeStart. Equal starts compare as 0, and since Collections.sort
            // is stable, they keep their database order.
            return if (o1.timeStart > o2.timeStart)
                1
            else if (o1.timeStart < o2.timeStart)
                -1
            else
                0
        }
    }

    fun clean() {
        softProgramsList = null
    }

    fun refresh() {
        // Rescans only when nothing is cached, when the cached programme is not airing now, or
        // when no next programme is cached but a later one may exist.
        if (currentTVProgram == null || !currentTVProgram!!.isCurrent ||
            (nextTVProgram == null && hasNextCurrentEpg)
        ) {
            val programs = tvPrograms
            for (i in programs.indices) {
                val tvProgram = programs[i]
                if (tvProgram.isCurrent) {
                    currentTVProgram = tvProgram
                    if (i + 1 < programs.size) {
                        nextTVProgram = programs[i + 1]
                    } else {
                        nextTVProgram = null
                        hasNextCurrentEpg = false
                    }
                    return
                }
            }
            // No programme covers the current second, so both are cleared. hasNextCurrentEpg is
            // left as it was.
            currentTVProgram = null
            nextTVProgram = null
        }
    }

    private fun loadFromDB(): MutableList<TVProgram> {
        val programs: MutableList<TVProgram> =
            DatabaseProvider.epgDatabase.load(channelId).toMutableList()

        Collections.sort(programs, TVProgramComparator())

        return programs
    }
}
