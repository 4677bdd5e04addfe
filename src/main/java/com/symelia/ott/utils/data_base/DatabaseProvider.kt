/*
 * Stores and loads app data in one ObjectBox store, through five nested accessor classes:
 * programme guide rows, channel icons, per-channel aspect ratios, favourite channel ids and
 * tag-keyed icons. initialize must run before any accessor is used, because every accessor method
 * reaches the store through the lateinit boxStore field. Each method opens the box for its entity
 * class on every call and converts between app models and database entities. Loading favourites
 * also reads ResourceKeeper.generalPlaylist and marks the matched channels as favourites.
 */
package com.symelia.ott.utils.data_base

import android.content.Context
import android.graphics.Bitmap

import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.main.epg_controller.EPGLoader
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.models.TVProgram
import com.symelia.ott.player.AspectRatio

import io.objectbox.BoxStore

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

object DatabaseProvider {
    /**
     * Shared by every nested class; touching it before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var boxStore: BoxStore

    lateinit var epgDatabase: EPGDatabase
        private set
    lateinit var channelIconsDatabase: ChannelIconsDatabase
        private set
    lateinit var channelSettingsDatabase: ChannelSettingsDatabase
        private set
    lateinit var favoritesDatabase: FavoritesDatabase
        private set
    lateinit var iconsDatabase: IconsDatabase
        private set

    /**
     * Assigns the store before creating the accessors; the accessors only read boxStore when their
     * methods run.
     */
    fun initialize(context: Context) {
        boxStore = MyObjectBox.builder().androidContext(context).build()
        epgDatabase = EPGDatabase()
        channelIconsDatabase = ChannelIconsDatabase()
        channelSettingsDatabase = ChannelSettingsDatabase()
        favoritesDatabase = FavoritesDatabase()
        iconsDatabase = IconsDatabase()
    }

    class EPGDatabase constructor() {
        fun getAvailableChannelIds(): Set<Int> {
            val dbGuide = boxStore.boxFor(DBEPG::class.java)
            // Reads only the channelId property with distinct(), so many programmes on one channel
            // give one id; an empty box gives an empty set.
            return dbGuide.query().build().property(DBEPG_.channelId).distinct().findInts().toHashSet()
        }

        fun cleanAll() {
            val dbGuide = boxStore.boxFor(DBEPG::class.java)
            dbGuide.removeAll()
        }

        fun clean(channels: List<Channel>) {
            val dbGuide = boxStore.boxFor(DBEPG::class.java)
            // Current time in seconds, so timeEnd and epgStorageTime are treated as seconds. For
            // example, now 1,000,000 with epgStorageTime 86,400 removes that channel's rows ending
            // before 913,600.
            val currentTime = System.currentTimeMillis() / 1000

            // Runs one delete query per channel; rows of channels missing from the list are kept.
            for (channel in channels) {
                dbGuide.query()
                    .equal(DBEPG_.channelId, channel.id.toLong())
                    .and().less(DBEPG_.timeEnd, currentTime - channel.epgStorageTime).build().remove()
            }
        }

        fun save(epg: List<EPGLoader.TVProgramRaw>) {
            val box = boxStore.boxFor(DBEPG::class.java)

            val dbReadyEpg = mutableListOf<DBEPG>()
            for (program in epg) {
                dbReadyEpg.add(DBEPG(program))
            }
            box.put(dbReadyEpg)
        }

        /**
         * Returns rows in the order the query finds them, with no sorting; an unknown channel id
         * gives an empty list.
         */
        fun load(channelId: Int): List<TVProgram> {
            val query = boxStore.boxFor(DBEPG::class.java).query().equal(DBEPG_.channelId, channelId.toLong()).build()
            val result = mutableListOf<TVProgram>()
            query.find().forEach {
                result.add(TVProgram(it.timeStart, it.timeEnd, it.title, it.description))
            }
            return result
        }

        fun loadAll(): List<TVProgram> {
            val dbResults = boxStore.boxFor(DBEPG::class.java).all
            val result = mutableListOf<TVProgram>()

            for (program in dbResults) {
                result.add(TVProgram(program.timeStart, program.timeEnd, program.title, program.description))
            }
            return result
        }

        /**
         * Scans every id for the maximum and returns 0 for an empty box; ids [4, 9, 7] give 9.
         */
        fun getLastAddedId(): Long {
            val ids = boxStore.boxFor(DBEPG::class.java).query().build().property(DBEPG_.id).findLongs()
            if (ids == null || ids.isEmpty()) return 0
            var lastAddedId = ids[0]
            for (id in ids) {
                if (lastAddedId < id) lastAddedId = id
            }
            return lastAddedId
        }

        // Filters all programmes by title in five parallel chunks, grouped by channel id
        fun slowSearch(query: String): Map<Int, MutableList<TVProgram>> {
            val dbGuide = boxStore.boxFor(DBEPG::class.java)
            val list = dbGuide.all
            // The chunk size is a fifth of the list, but at least 1, so there can be more than
            // five chunks. 12 rows give size 2 and six chunks, and 3 rows give three chunks of
            // one; chunks beyond five wait in the pool queue. An empty box gives no chunks and an
            // empty map.
            val listParts = list.chunked(maxOf(1, list.size / 5))
            val result = mutableListOf<DBEPG>()
            val executor = Executors.newFixedThreadPool(5)
            val futures = mutableListOf<Future<List<DBEPG>>>()
            for (part in listParts) {
                futures.add(executor.submit(Callable(fun(): List<DBEPG> {
                    val matches = mutableListOf<DBEPG>()
                    for (row in part) {
                        // Case-insensitive substring match; an empty query matches every title.
                        if (row.title.contains(query, true)) {
                            matches.add(row)
                        }
                    }
                    return matches
                })))
            }
            // shutdown still runs the queued tasks but accepts no new ones. Each get then blocks
            // in submission order, so matches keep chunk order, and a task that threw rethrows
            // here as ExecutionException.
            executor.shutdown()

            for (future in futures) {
                result.addAll(future.get())
            }

            val finalResult = hashMapOf<Int, MutableList<TVProgram>>()

            // Groups matches by channel id, keeping their order within each channel.
            for (raw in result) {
                val program = TVProgram(raw.timeStart, raw.timeEnd, raw.title, raw.description)
                if (finalResult[raw.channelId]==null) {
                    val item = mutableListOf<TVProgram>()
                    item.add(program)
                    finalResult[raw.channelId] = item
                } else finalResult[raw.channelId]!!.add(program)
            }

            return finalResult
        }
    }

    class ChannelIconsDatabase constructor() {
        fun clear() {
            boxStore.boxFor(DBChannelIcons::class.java).removeAll()
        }

        fun save(data: Map<Int, Bitmap?>) {
            val box = boxStore.boxFor(DBChannelIcons::class.java)

            val result = mutableListOf<DBChannelIcons>()

            for (key in data.keys) {
                // Null bitmaps are skipped, so a null entry never overwrites or deletes an icon
                // already stored under that key.
                if (data[key] != null) result.add(DBChannelIcons(key, data[key]!!))
            }
            box.put(result)
        }

        fun load(): HashMap<Int, Bitmap?> {
            val dbResults = boxStore.boxFor(DBChannelIcons::class.java).all
            val result = hashMapOf<Int, Bitmap?>()
            for (icon in dbResults) {
                // If two rows share a tag, the later one overwrites the earlier one in the map.
                result[icon.tag] = icon.icon
            }
            return result
        }
    }

    class ChannelSettingsDatabase constructor() {
        fun clear() {
            val db = boxStore.boxFor(DBChannelsSettings::class.java)
            db.removeAll()
        }

        fun saveAll(channels: ChannelsList) {
            val box = boxStore.boxFor(DBChannelsSettings::class.java)

            val result = mutableListOf<DBChannelsSettings>()

            for (channel in channels) {
                // The channel id is passed as the entity id, and load reads that id back as the
                // map key.
                result.add(DBChannelsSettings(channel.id.toLong(), channel.aspectRatio))
            }
            box.put(result)
        }

        fun save(channel: Channel) {
            val box = boxStore.boxFor(DBChannelsSettings::class.java)
            box.put(DBChannelsSettings(channel.id.toLong(), channel.aspectRatio))
        }

        fun load(): HashMap<Int, AspectRatio> {
            val aspectRatios = boxStore.boxFor(DBChannelsSettings::class.java).all
            val result = hashMapOf<Int, AspectRatio>()
            for (aspectRatio in aspectRatios) {
                result[aspectRatio.id.toInt()] = aspectRatio.ratio
            }
            return result
        }
    }

    class FavoritesDatabase constructor() {
        fun clear() {
            val db = boxStore.boxFor(DBFavorites::class.java)
            db.removeAll()
        }

        fun save(channel: Channel) {
            val box = boxStore.boxFor(DBFavorites::class.java)
            box.put(DBFavorites(channel.id))
        }

        fun remove(channel: Channel) {
            val box = boxStore.boxFor(DBFavorites::class.java)
            // Removes by channel id, matching the id that save stores and that load compares
            // against.
            box.remove(channel.id.toLong())
        }

        /**
         * Builds an "all" list at index 0 holding each stored favourite found in
         * generalPlaylist[0], followed by one list per genre in order of first appearance.
         * Favourite ids missing from that playlist are ignored.
         */
        fun load(context: Context): ArrayList<ChannelsList> {
            val favChannels = boxStore.boxFor(DBFavorites::class.java).all
            val result = ArrayList<ChannelsList>()
            val allFav = ChannelsList(context.getString(R.string.all))
            result.add(allFav)

            for (favorite in favChannels) {
                for (channel in ResourceKeeper.generalPlaylist[0]) {
                    if (channel.id.toLong() == favorite.id) {
                        allFav.add(channel)
                        // Flags the playlist's own channel object, so the change is visible to
                        // every holder of that playlist.
                        channel.isFavorite = true
                        break
                    }
                }
            }

            for (channel in allFav) {
                var added = false
                // Starts at 1 to skip the "all" list. Genres match case-insensitively, and each
                // group keeps the spelling first seen; favourites with genres Sport, News and
                // sport give [all(3), Sport(2), News(1)].
                for (i in 1 until result.size) {
                    if (result[i].genre!!.equals(channel.genre, true)) {
                        result[i].add(channel)
                        added = true
                        break
                    }
                }
                if (!added) {
                    result.add(ChannelsList(channel.genre))
                    result[result.size - 1].add(channel)
                }
            }

            // When no favourite matched, no genre list exists either, so removing the empty "all"
            // list returns an empty result.
            if (result[0].size == 0) result.removeAt(0)
            return result
        }
    }

    class IconsDatabase constructor() {
        fun clear() {
            boxStore.boxFor(DBIcons::class.java).removeAll()
        }

        fun save(data: Map<String, Bitmap?>) {
            val box = boxStore.boxFor(DBIcons::class.java)

            val result = mutableListOf<DBIcons>()

            for (key in data.keys) {
                // As with channel icons, null bitmaps are dropped rather than stored or used to
                // delete.
                if (data[key] != null) result.add(DBIcons(key, data[key]!!))
            }
            box.put(result)
        }

        fun load(): HashMap<String, Bitmap> {
            val dbResults = boxStore.boxFor(DBIcons::class.java).all
            val result = hashMapOf<String, Bitmap>()
            for (icon in dbResults) {
                // A repeated tag keeps the bitmap of the last row read.
                result[icon.tag] = icon.icon
            }
            return result
        }
    }
}
