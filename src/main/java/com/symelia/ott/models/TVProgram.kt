/*
 * One guide entry whose times are in seconds, matching System.currentTimeMillis() / 1000. Each
 * time-dependent property reads the clock again, so successive reads can disagree as time passes.
 * Equality and hashing use the times and title but ignore description.
 */
package com.symelia.ott.models

import com.symelia.ott.settings.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Objects

class TVProgram(
    val timeStart: Long,
    val timeEnd: Long,
    private val rawTitle: String,
    val description: String
) {

    /**
     * Encodes rawTitle to UTF-8 and decodes it back, which yields the same text for well-formed
     * strings.
     */
    val title: String
        get() = String(rawTitle.toByteArray(Charsets.UTF_8), Charsets.UTF_8)

    val stringOfTimeStart: String
        get() {
            // Subtracts Settings.timeOffset seconds before converting to milliseconds. The time is
            // then formatted in the device's default time zone.
            val date = Date((timeStart - Settings.timeOffset) * 1000)
            val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            return dateFormat.format(date)
        }

    val elapsedTimeInPercent: Int
        get() {
            val clockTime = System.currentTimeMillis() / 1000
            // With start 1000, end 2000 and now 1250, this gives 25. Before the start it is
            // negative, and after the end it exceeds 100.
            return ((clockTime - timeStart) * 100 / (timeEnd - timeStart)).toInt()
        }

    val remainingTime: Long
        get() {
            val clockTime = System.currentTimeMillis() / 1000
            return timeEnd - clockTime
        }

    val isCurrent: Boolean
        get() {
            val clockTime = System.currentTimeMillis() / 1000
            // Both bounds are inclusive. If one programme ends at second t and the next starts at
            // t, both count as current at t, and EPG.refresh picks the earlier one in its list.
            return timeStart <= clockTime && timeEnd >= clockTime
        }

    val isCompleted: Boolean
        get() {
            val clockTime = System.currentTimeMillis() / 1000
            return timeEnd < clockTime
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return if (other is TVProgram) {
            timeEnd == other.timeEnd
                    && timeStart == other.timeStart
                    && title == other.title
        } else {
            false
        }
    }

    // Hashes the same fields that equals compares.
    override fun hashCode(): Int {
        return Objects.hash(timeEnd, timeStart, title)
    }

    override fun toString(): String {
        return "Title: $title; time start: $timeStart; time end: $timeEnd; description$description"
    }
}
