package com.symelia.ott.utils

import android.content.Context
import android.util.SparseArray
import com.symelia.ott.R
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.models.Film
import com.symelia.ott.models.Genre
import com.symelia.ott.models.TVProgram
import com.symelia.ott.settings.Settings
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Parser {

    // #####################################################################
    // CONSTANTS
    private const val POSITION_ERROR = 0

    // channels list position
    private const val POSITION_CHANNELS_LIST = 1
    private const val CHANNEL_ID = 0
    private const val CHANNEL_NAME = 1
    private const val CHANNEL_URL = 2
    private const val CHANNEL_IMAGE_URL = 4
    private const val CHANNEL_EPG_START = 5
    private const val CHANNEL_EPG_END = 6
    private const val CHANNEL_EPG_TITLE = 7
    private const val CHANNEL_GENRE = 8
    private const val CHANNEL_HD = 11
    private const val CHANNEL_CATCHAPABLE = 12
    private const val CHANNEL_EPG_STORAGE_TIME = 13
    private const val CHANNEL_IS_RADIO = 14
    private const val CHANNEL_ALLOW_SWIPPING = 15
    private const val EPG_START = 1
    private const val EPG_END = 2
    private const val EPG_TITLE = 3

    // server time position
    private const val POSITION_SERVER_TIME = 2

    // genre list position
    private const val POSITION_GENRE_LIST = 3

    // value hd id
    private const val ID_HD = -1

    // camera list position
    private const val POSITION_CAMERA = 5

    // links
    private val TAG_LINKS = "links"
    private val TAG_INDEX = "index"
    private val TAG_NAME = "name"
    private val TAG_RETURN_URL = "return_url"

    // camera
    private val TAG_CAMERA = "cams"

    private val TAG_ID = "id"
    private val TAG_URL = "url"
    private val TAG_STATUS = "status"

    // ######################################################################
    // JSON TAGS
    // genres
    private val TAG_GENRE_LIST = "genres"
    private val TAG_CAM_GENRES = "cams_genres"

    // server time
    private val TAG_SERVER_TIME = "server_time"

    // channel
    private val TAG_CHANNEL_LIST = "channels"
    private val TAG_CHANNEL_ID = "id"
    private val TAG_CHANNEL_NAME = "name"
    private val TAG_CHANNEL_URL = "url"
    private val TAG_CHANNEL_GENRE = "genre_id"
    private val TAG_CHANNEL_TYPE = "type"
    private val TAG_CHANNEL_CATCHUP = "catchup"
    private val TAG_CHANNEL_REWIND = "rewind"
    private val TAG_CHANNEL_TYPE_RADIO = "radio"
    private val TAG_CHANNEL_TYPE_HD = "hd"
    private val TAG_CHANNEL_TYPE_SD = "sd"

    // genre in list
    private val TAG_GENRE_ID = "id"
    private val TAG_GENRE_NAME = "name"


    @Throws(IllegalArgumentException::class)
    fun parseChannels(data: String, context: Context): ArrayList<ChannelsList> {
        val list = ArrayList<ChannelsList>()
        // Only JSONException is caught here. The status-1 IllegalArgumentException, and number or
        // null errors, escape to the caller, while malformed JSON yields whatever groups were
        // filled so far.
        try {
            // status 1 means an error response
            val jsonData = JSONObject(data)
            if (jsonData.getInt(TAG_STATUS) == 1) {
                throw IllegalArgumentException("ERROR CODE = 1")
            }
            // Получаем JSONArray с жанрами в data
            val jGenres = jsonData.getJSONArray(TAG_GENRE_LIST)
            // и добавляем все жанры в массив
            val genresList = getGenresList(jGenres)
            // get current time, and add in settings the difference between local and server
            Settings.timeOffset = System.currentTimeMillis() / 1000 - jsonData.getInt(TAG_SERVER_TIME)

            // Создаем ChannelList (Списки каналов по жанру)
            // у которых сам ChannelList (Список каналов) имеет жанр - нащвание списка
            // и заполняем списки каналов по всем жанрам
            // Первый список - Все жанры
            val allGenres = context.getString(R.string.all)
            // Index 0 is always the all-channels group while filling; every channel is added to it
            // below.
            list.add(ChannelsList(allGenres))
            // и добавляем в каждый жанр все найденные жанры
            val genresListSize = genresList.size()
            // keyAt walks keys in ascending order, so the HD group (key -1) comes right after the
            // all group when server genre ids are non-negative.
            for (i in 0 until genresListSize) {
                val key = genresList.keyAt(i)
                val itemGenreName = genresList[key].genre
                list.add(ChannelsList(itemGenreName))
            }

            // Создаем список каналов
            val jChannels = jsonData.getJSONArray(TAG_CHANNEL_LIST)
            val jChannelSize = jChannels.length()
            // Заполняем списки каналов. Каждый канал добавляется в несколько списков
            // в зависимости от своего жанра
            for (i in 0 until jChannelSize) {
                val item = jChannels.getJSONObject(i)
                try {
                    TVProgram(Settings.timeOffset, Settings.timeOffset, "", "")
                } catch (e: JSONException) {
                }

                val id = item.getInt(TAG_CHANNEL_ID)
                val name = item.getString(TAG_CHANNEL_NAME)
                val url = item.getString(TAG_CHANNEL_URL)
                val iurl = ""
                // Each channel's genre_id must be a key from genres. SparseArray returns null for
                // an absent key, and dereferencing it throws outside the JSONException catch.
                val genre = genresList[item.getInt(TAG_CHANNEL_GENRE)].genre
                val archive = item.getString(TAG_CHANNEL_REWIND)
                val channel = Channel(id, name, url, iurl, genre, archive)
                channel.isHD = item.getString(TAG_CHANNEL_TYPE) == TAG_CHANNEL_TYPE_HD
                // Numbering is 1-based in server array order, and the same number is kept in every
                // group the channel joins.
                channel.number = i + 1
                // catchup must be an integer string. Any value above zero enables catchup, and the
                // same number is kept as the EPG storage time.
                channel.isCatchupable = item.getString(TAG_CHANNEL_CATCHUP).toInt() > 0
                channel.epgStorageTime = item.getString(TAG_CHANNEL_CATCHUP).toLong()
                channel.isRadio = item.getString(TAG_CHANNEL_TYPE) == TAG_CHANNEL_TYPE_RADIO
                // для всех
                list[0].add(channel)
                // A channel joins its genre group by case-insensitive name, and also the HD group
                // when its type is "hd".
                for (group in list) {
                    if (group.genre!!.equals(channel.genre, ignoreCase = true)) {
                        group.add(channel)
                    }
                    if (group.genre!!.equals("HD", ignoreCase = true) && channel.isHD) {
                        group.add(channel)
                    }
                }
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

        // Clear empty group
        for (i in list.size - 1 downTo 0) {
            if (list[i].size == 0) {
                list.removeAt(i)
            }
        }

        return list
    }

    // Перебираем все жанры из строки и добавляем их в список жанров,
    // которые потом используются при составлении списков каналов
    private fun getGenresList(jFenres: JSONArray): SparseArray<Genre> {
        val genres = SparseArray<Genre>()
        val length = jFenres.length()
        for (i in 0 until length) {
            val genre = jFenres.getJSONObject(i)
            val id = genre.getInt(TAG_GENRE_ID)
            val name = genre.getString(TAG_GENRE_NAME)
            // append keeps keys sorted. A repeated id replaces the earlier name, so the last
            // duplicate wins.
            genres.append(id, Genre(name, "", ""))
        }

        // Added after the server genres under a reserved key so the HD group exists even when the
        // server sends no such genre.
        genres.append(ID_HD, Genre("HD", "HD", "HD"))
        log(genres.toString())
        return genres
    }

    // #################################################################
    // PARSE CAMERAS LIST
    fun parseCameras(data: String, context: Context): ArrayList<ChannelsList> {
        val list = ArrayList<ChannelsList>()
        val allGroup = ChannelsList(context.getString(R.string.all))
        var jChannels: JSONArray

        try {
            // Получаем JSONOobject из data
            val jObject = JSONObject(data)

            // Получаем JSONArray с жанрами в data
            jChannels = jObject.optJSONArray(TAG_CAM_GENRES) ?: JSONArray()
            // и добавляем все жанры в массив
            val camerasGenresList = getCamerasGenresList(jChannels)

            list.add(allGroup)
            // и добавляем в каждый жанр все найденные жанры
            val camerasGenresListSize = camerasGenresList.size()
            for (i in 0 until camerasGenresListSize) {
                val key = camerasGenresList.keyAt(i)
                val item = camerasGenresList[key]
                list.add(ChannelsList(item))
            }
            // Создаем список каналов
            jChannels = jObject.getJSONArray(TAG_CAMERA)

            // Заполняем списки каналов. Каждый канал добавляется в несколько списков
            // в зависимости от своего жанра
            val jChannelsSize = jChannels.length()
            for (i in 0 until jChannelsSize) {
                val item = jChannels.getJSONObject(i)
                val id = item.getInt(TAG_ID)
                val name = item.getString(TAG_NAME)
                var url = item.getString(TAG_URL)
                val icon_url = ""
                // Besides allGroup a camera joins the group its genre_id names, if any; break
                // stops it joining a second one.
                val genre = camerasGenresList[item.optInt(TAG_CHANNEL_GENRE, -1)] ?: ""
                val archive = ""
                val channel = Channel(id, name, url, icon_url, genre, archive)
                channel.isCamera = true
                channel.number = i + 1
                allGroup.add(channel)

                for (group in list) {
                    if (group.genre == channel.genre) {
                        group.add(channel)
                        break
                    }
                }
            }

        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

        for (i in list.size - 1 downTo 0) {
            if (list[i].size == 0) {
                list.removeAt(i)
            }
        }
        return list
    }

    // Перебираем все жанры из строки и добавляем их в список жанров,
    // которые потом используются при составлении списков каналов
    private fun getCamerasGenresList(jFenres: JSONArray): SparseArray<String> {
        val genres = SparseArray<String>()
        val length = jFenres.length()
        for (i in 0 until length) {
            val genre = jFenres.getJSONObject(i)
            val id = genre.getInt(TAG_ID)
            val name = genre.getString(TAG_NAME)
            genres.append(id, name)
        }

        log(genres.toString())
        return genres
    }

    // #################################################################
    // PARSE Film
    fun parseFilm(obj: JSONObject): Film? {
        try {
            val array = ArrayList<String>()
            val name = obj.getString(TAG_NAME)
            val ret = obj.getString(TAG_RETURN_URL)
            val links = obj.getJSONObject(TAG_LINKS)
            val linksLength = links.length()
            // links must be an object with keys "0".."n-1": {"0":a,"1":b} gives [a, b]. A gap
            // makes getString throw and the method return null.
            for (i in 0 until linksLength) {
                val link = links.getString(i.toString())
                array.add(link)
            }
            val index = obj.getInt(TAG_INDEX)
            return Film(name, array, index, ret)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

}
