/*
 * Keeps the EPG data of the first general playlist's channels current. start registers on the bus
 * and launches a database scan and a server download in parallel. Each of them posts
 * RefreshEpgEvent when done, and the subscriber turns that event into a 30-second timer. The timer
 * refreshes every channel that has EPG and starts a new server download once the last one is older
 * than the configured interval. stop undoes start by unregistering and cancelling both futures and
 * the timer.
 */
package com.symelia.ott.main.epg_controller

import com.symelia.ott.Bus
import com.symelia.ott.Config
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.events.RefreshEpgEvent
import com.symelia.ott.settings.Settings
import com.symelia.ott.utils.log
import com.squareup.otto.Subscribe

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.Future

class EPGController {

    /**
     * A shallow copy taken at construction: later changes to the playlist list are not seen, but
     * the Channel objects are the same ones UpdateFromServer reads through ResourceKeeper.
     */
    private val channels = ArrayList(ResourceKeeper.generalPlaylist[0])

    private var refreshTask: Timer? = null
    private var dbUpdateTask: Future<*>? = null
    private var serverUpdateTask: Future<*>? = null


    fun start() {
        Bus.register(this)
        log("EPG start updating")
        // Both updates run concurrently, each on a fresh single-thread executor that ends with it.
        dbUpdateTask = updateFromDB()
        serverUpdateTask = updateFromServer()
    }

    fun stop() {
        Bus.unregister(this)
        // cancel(true) interrupts a running worker, and UpdateFromServer checks for that interrupt
        // before each chunk.
        dbUpdateTask?.cancel(true)
        serverUpdateTask?.cancel(true)
        refreshTask?.cancel()
        log("EPG cancel updating")
    }

    private fun startEPGRefreshing() {
        log("Initialize EPG refreshing")
        val r = object : TimerTask() {
            override fun run() {
                log("EPG refreshing...")
                for (channel in channels) {
                    if (channel.hasEPG) {
                        channel.epg.refresh()
                    }
                }
                // Start a new server update only if none is still running
                if (needUpdateFromServer())
                    if (serverUpdateTask == null || serverUpdateTask!!.isDone)
                        serverUpdateTask = updateFromServer()
            }
        }
        // Both updaters post RefreshEpgEvent, so this method can run twice; cancelling the old
        // Timer first keeps only one schedule alive.
        refreshTask?.cancel()
        refreshTask = Timer()
        // Runs at once, then every 30 000 ms.
        refreshTask!!.schedule(r, 0, 30 * 1000L)
    }

    @Subscribe
    fun startEPGRefreshing(e: RefreshEpgEvent) {
        startEPGRefreshing()
    }

    private fun updateFromDB(): Future<*> {
        log("EPG update from DB")
        val executor = Executors.newSingleThreadExecutor()
        // Shutting down after the submit lets the task run and then ends the executor's thread.
        return executor.submit(UpdateFromDB(channels)).also { executor.shutdown() }
    }

    private fun updateFromServer(): Future<*> {
        log("EPG update from server")
        val executor = Executors.newSingleThreadExecutor()
        return executor.submit(UpdateFromServer()).also { executor.shutdown() }
    }

    private fun needUpdateFromServer(): Boolean {
        // Both sides are in milliseconds, so EPG_UPDATE_TIME is compared as a millisecond interval
        // since the last finished server update.
        return System.currentTimeMillis() - Settings.lastEpgRefreshTime > Config.Television.EPG_UPDATE_TIME
    }

}
