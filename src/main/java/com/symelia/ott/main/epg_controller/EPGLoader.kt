/*
 * Downloads EPG programs from the server in blocks and decodes them from a little-endian binary
 * layout. Each getEpg call requests up to maxSize programs following dbId, parses every record and
 * moves dbId to the last parsed id, so repeated calls page forward through the data. The counters
 * hold figures for the last block and running totals across calls.
 */
package com.symelia.ott.main.epg_controller

import com.symelia.ott.Config
import com.symelia.ott.network.Network

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayList

import kotlin.text.Charsets

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * dbId is the last id already held, and the next request starts one past it.
 */
class EPGLoader(private var dbId: Long, private val maxSize: Int) {

    private val httpClient: OkHttpClient = Network.getOkHttpClient()
    var totalProgramsLoaded = 0; private set
    var programsLoaded = 0; private set
    var totalBytesLoaded = 0; private set
    var bytesLoaded = 0; private set

    fun getEpg(): List<TVProgramRaw> {
        val response = httpClient.newCall(createRequest()).execute()
        // execute() blocks until the response arrives, and the whole body is read into memory
        // before parsing.
        val data: ByteArray = response.body()!!.bytes()
        bytesLoaded = data.size
        totalBytesLoaded += bytesLoaded
        return parse(data)
    }

    private fun parse(data: ByteArray): List<TVProgramRaw> {
        val buff = ByteBuffer.wrap(data)
        buff.order(ByteOrder.LITTLE_ENDIAN)
        val programs: MutableList<TVProgramRaw> = ArrayList()
        // Record layout: 8-byte id, 4-byte channel, 8-byte start, 4-byte duration, then title and
        // description, each as a 4-byte length plus UTF-8 bytes. A 10-byte title with an empty
        // description takes 8+4+8+4+4+10+4 = 42 bytes. A truncated fixed field makes ByteBuffer
        // throw BufferUnderflowException.
        while (buff.hasRemaining()) {
            // Set for each record, so dbId follows the last record reached even if a later one
            // fails to parse.
            dbId = buff.long
            val program = TVProgramRaw()
            program.dbId = dbId
            program.channelId = buff.int
            program.timeStart = buff.long
            program.duration = buff.int
            val titleSize = checkedSize(buff.int, buff)
            val titleBuffer = ByteArray(titleSize)
            buff[titleBuffer]
            program.title = String(titleBuffer, Charsets.UTF_8)
            val descriptionSize = checkedSize(buff.int, buff)
            val descriptionBuffer =
                ByteArray(descriptionSize)
            buff[descriptionBuffer]
            program.description =
                String(descriptionBuffer, Charsets.UTF_8)
            programs.add(program)
        }
        programsLoaded = programs.size
        totalProgramsLoaded += programsLoaded
        return programs
    }

    private fun checkedSize(size: Int, buff: ByteBuffer): Int {
        // Checking before allocation turns a negative or oversized length into
        // BufferUnderflowException instead of NegativeArraySizeException or a huge array.
        if (size < 0 || size > buff.remaining())
            throw BufferUnderflowException()
        return size
    }

    private fun createRequest(): Request {
        // For example, dbId 500 and maxSize 1000 give "?getbinepg=501:1000".
        val url = Config.Api.SERVER_ADDRESS_NEW + "?getbinepg=%d:%d".format(dbId + 1, maxSize)
        return Request.Builder().url(url).build()
    }

    class TVProgramRaw {
        var dbId: Long = 0
        var channelId = 0
        var timeStart: Long = 0
        var duration = 0
        var title = ""
        var description = ""

        override fun toString(): String {
            return "DB ID: $dbId; Channel: $channelId; time start: $timeStart; duration: $duration; title: $title; description: $description"
        }
    }
}
