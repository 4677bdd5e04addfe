/*
 * Fetches the channel list from the server, then the channel and interface icons, reporting
 * download progress and handing the outcome to a Callback. doInBackground runs three stages in
 * order: loadPlayList, loadChannelIcons and loadInterfaceIcons, each sending one request through
 * httpClient. The icon stages index the first channel and camera groups, so they rely on
 * loadPlayList having filled both lists. Every response body is wrapped in ProgressResponseBody,
 * whose reads call updateDownloadProgress, which adds the stage's byte fraction to the progress
 * field. Stage results, msg and exception are kept in fields, and onPostExecute turns them into
 * one listener call.
 */
package com.symelia.ott.splash

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.symelia.ott.Config
import com.symelia.ott.R
import com.symelia.ott.ResourceKeeper
import com.symelia.ott.base.BaseLoader
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.network.Network
import com.symelia.ott.player.AspectRatio
import com.symelia.ott.settings.Settings
import com.symelia.ott.utils.Helper
import com.symelia.ott.utils.Parser
import com.symelia.ott.utils.data_base.DatabaseProvider

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Фоновая загрузка списка каналов
 */
class PlaylistLoader(private val context: Context, private val listener: Callback)
    : BaseLoader<Void, Int, Int>(), ProgressListener {

    /**
     * Outcome codes returned by doInBackground; onPostExecute maps each to a listener method,
     * except RESULT_CANCELED, which calls none.
     */
    companion object {
        private const val RESULT_SUCCESSFULL = 0
        private const val RESULT_NO_CONNECTION = 1
        private const val RESULT_AUTHORIZATION_REQUEST = 2
        private const val RESULT_CANCELED = 3
        private const val RESULT_REJECTED = 4
        private const val RESULT_RESPONSE_WITH_ERROR = 5
    }

    /**
     * Client shared by all three stages: the network interceptor reports progress for each body it
     * receives, and RetryInterceptor repeats requests whose reply is neither successful nor 401.
     */
    private val httpClient = Network
        .okHttpClientBuilder
        .addNetworkInterceptor(object : okhttp3.Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
                // The body of every network reply is swapped for a counting wrapper with this
                // loader as listener, so all downloads feed updateDownloadProgress.
                val originalResponse = chain.proceed(chain.request())
                return originalResponse.newBuilder()
                    .body(ProgressResponseBody(originalResponse.body()!!, this@PlaylistLoader))
                    .build()
            }
        })
        .addInterceptor(RetryInterceptor)
        .retryOnConnectionFailure(true)
        .connectTimeout(Config.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
        .build()

    /**
     * Filled by loadPlayList; onPostExecute reads both only for RESULT_SUCCESSFULL.
     */
    private lateinit var listOfChannelsList: ArrayList<ChannelsList>
    private lateinit var listOfCamerasList: ArrayList<ChannelsList>
    /**
     * Set only by the IOException handler in doInBackground and read for the NO_CONNECTION and
     * REJECTED results.
     */
    private var exception: Exception? = null
    /**
     * Server message for the AUTHORIZATION_REQUEST and RESPONSE_WITH_ERROR results, taken from the
     * reply body by getErrorMessage.
     */
    private var msg: String? = null
    /**
     * Start of the current stage on a 0 to 100 scale: 0 for the list, 33 for channel icons, 67 for
     * interface icons.
     */
    private var progress: Int = 0

    /**
     * Stops at the first non-success code or at a cancellation, checked between stages; an
     * IOException from any stage becomes RESULT_REJECTED or RESULT_NO_CONNECTION depending on
     * isConnectionRejected.
     */
    override fun doInBackground(vararg params: Void?): Int {
        listener.onLoadStart()

        return try {
            val result = loadPlayList()
            if (result != RESULT_SUCCESSFULL) {
                return result
            }

            // Raising the base before the next request makes the channel icon download report from
            // 33 up to 66.
            progress = 33

            if (isCancelled) {
                return RESULT_CANCELED
            }

            loadChannelIcons()

            // The last stage reports from 67; a full read adds (33.3 * 1).toInt() = 33, ending at
            // 100.
            progress = 67

            if (isCancelled) {
                return RESULT_CANCELED
            }

            loadInterfaceIcons()

            // A cancel during the last stage still discards the finished work, since
            // RESULT_CANCELED calls no listener method.
            if (isCancelled) RESULT_CANCELED else RESULT_SUCCESSFULL

        } catch (e: IOException) {
            exception = e
            e.printStackTrace()
            if (isConnectionRejected(e)) {
                RESULT_REJECTED
            } else {
                RESULT_NO_CONNECTION
            }
        }
    }


    override fun onProgressUpdate(vararg values: Int?) {
        if (values[0] != null) {
            listener.onLoadProgressUpdate(100, values[0]!!)
        }
    }

    override fun onPostExecute(result: Int?) {
        // An empty msg replaces null so the branches that unwrap msg get a string.
        if (msg == null) {
            msg = ""
        }

        when {
            result == RESULT_SUCCESSFULL -> listener.onLoadSuccessful(
                listOfChannelsList,
                listOfCamerasList
            )

            // An IOException may carry no message; the listener then gets an empty one.
            result == RESULT_NO_CONNECTION -> listener.onLoadFailed(exception!!.localizedMessage ?: "")
            result == RESULT_AUTHORIZATION_REQUEST -> listener.onAuthorizationRequest(msg!!)
            result == RESULT_REJECTED -> listener.onConnectionRejected(exception!!.localizedMessage)
            result == RESULT_RESPONSE_WITH_ERROR -> listener.onResponseWithError(msg!!)
        }
    }

    // ------------------------------------------------------ LISTENERS ------------------------------------------------------
    interface Callback {
        fun onLoadStart()
        fun onLoadSuccessful(
            listOfChannelsList: ArrayList<ChannelsList>,
            listOfCamerasList: ArrayList<ChannelsList>
        )

        fun onAuthorizationRequest(msg: String)
        fun onConnectionRejected(msg: String)
        fun onLoadFailed(msg: String)
        /**
         * From this class, max is always 100 and progress runs from 0 to 100.
         */
        fun onLoadProgressUpdate(max: Int, progress: Int)
        fun onResponseWithError(msg: String)
    }

    // ------------------------------------------------------ PRIVATE ------------------------------------------------------
    private fun loadPlayList(): Int {
        // The list request is a form POST with the action name, the device token from Helper and a
        // fixed version string.
        val formBody = FormBody.Builder()
            .add("action", "jgetchannellist")
            .add("authmac", Helper.getFullToken(context))
            .add("version", "2.4.4")
            .build()

        val request = Request.Builder()
            .url(Config.Api.SERVER_ADDRESS_NEW)
            .post(formBody)
            .build()

        val response = httpClient.newCall(request).execute()
        // RetryInterceptor treats 401 as final, so it arrives here after one try; its body is read
        // for the server's message.
        if (response.code() == RetryInterceptor.SC_UNAUTHORIZED) {
            val responseBody = response.body()!!.string()
            msg = getErrorMessage(responseBody)

            return RESULT_AUTHORIZATION_REQUEST
        }

        val responseBody = response.body()?.string()

        // Other 4xx codes, or a missing body, are raised as an IOException without a message and
        // so take the connection error path in doInBackground.
        if (responseBody == null || response.code() / 100 == 4) {
            throw IOException()
        }

        // A parser failure signalled by IllegalArgumentException and an empty channel list both
        // end in RESULT_RESPONSE_WITH_ERROR with the body's message.
        try {
            listOfChannelsList = Parser.parseChannels(responseBody, context)
            listOfCamerasList = Parser.parseCameras(responseBody, context)
            // A body that is no channel list, such as a network's sign-in page, parses to no groups.
            if (listOfChannelsList.isEmpty()) throw IllegalArgumentException()
        } catch (e: IllegalArgumentException) {
            msg = getErrorMessage(responseBody)
            return RESULT_RESPONSE_WITH_ERROR
        }

        // Stored aspect ratios are applied to the first channel group only.
        applyChannelSettings(listOfChannelsList[0])

        return RESULT_SUCCESSFULL
    }

    /**
     * Sends the stored icon timestamp; the reply carries a new timestamp in t and the icons in
     * channel_icons, and an empty array makes parseChannelIcons use the cached icons.
     */
    private fun loadChannelIcons() {
        // После загрузки списка начинаем грузить иконки для каналов
        val request = Request.Builder()
            .addHeader("authmac", Helper.getFullToken(context))
            .url(Config.Api.SERVER_ADDRESS_NEW + "?jgetjsoniconschannels=" + Settings.iconsModificationTime)
            .build()

        val response = httpClient.newCall(request).execute()
        val responseBody = response.body()?.string()

        try {
            val jsonObject = JSONObject(responseBody)
            Settings.iconsModificationTime = jsonObject.getLong("t")
            val jsonArray = jsonObject.getJSONArray("channel_icons")

            parseChannelIcons(jsonArray)
        } catch (e: JSONException) {
            e.printStackTrace()
            // A malformed reply is rethrown as IOException so that doInBackground's handler maps
            // it to a result.
            throw IOException("JSON error")
        }
    }

    /**
     * Same pattern as loadChannelIcons, with the interface icon timestamp; parseGUIIcons reads the
     * reply.
     */
    private fun loadInterfaceIcons() {
        // --- начинаем грузить иконки для интерфейса
        println(Settings.interfaceIconsModificationTime)

        val requestIconsGui = Request.Builder()
            .addHeader("authmac", Helper.getFullToken(context))
            .url(Config.Api.SERVER_ADDRESS_NEW + "?jgetjsoniconsgui=" + Settings.interfaceIconsModificationTime)
            .build()
        val responseIconsGui = httpClient.newCall(requestIconsGui).execute()
        val responseBodyIconsGui = responseIconsGui.body()?.string()

        try {
            parseGUIIcons(JSONObject(responseBodyIconsGui))
        } catch (e: JSONException) {
            e.printStackTrace()
            throw IOException("JSON error")
        }
    }

    // ------------------------ обрабатываем тело ответа со списков иконок
    private fun parseGUIIcons(data: JSONObject) {
        // A non-empty gui_icons array replaces ResourceKeeper.guiIcons and the icon database with
        // the GUI and quality icons together; an empty one loads the last saved set, and
        // quality_icons is then not read.
        val timestamp = data.getLong("t")
        Settings.interfaceIconsModificationTime = timestamp
        val array = data.getJSONArray("gui_icons")

        val iconsDatabase = DatabaseProvider.iconsDatabase

        if (array.length() > 0) {
            val result = getGUIIcons(array)
            val qualityIcons = data.getJSONArray("quality_icons")
            // On a shared id the quality icon overwrites the GUI icon, since putAll keeps the
            // later value.
            result.putAll(getGUIIcons(qualityIcons))

            ResourceKeeper.guiIcons = result

            iconsDatabase.clear()
            iconsDatabase.save(result)
        } else {
            ResourceKeeper.guiIcons = iconsDatabase.load()
        }
    }

    /**
     * Sets icons on the first channel group and the first camera group only, from the fresh reply
     * when it holds icons and otherwise from the cache.
     */
    private fun parseChannelIcons(jsonArray: JSONArray) {
        val channelsList = listOfChannelsList[0]
        val camerasList = listOfCamerasList[0]

        val iconsDatabase = DatabaseProvider.channelIconsDatabase

        if (jsonArray.length() > 0) {
            // --- иконки загрузились, сохраняем их в кеш
            iconsDatabase.clear()
            val result = parseImagesForChannels(jsonArray)
            iconsDatabase.save(result)

            for (channel in channelsList) {
                // A channel without its own icon gets the default entry, under Int.MAX_VALUE as in
                // the cache, or null if there is none.
                channel.icon = result[if (result.containsKey(channel.id)) channel.id else Int.MAX_VALUE]
            }

            for (camera in camerasList) {
                camera.icon = result[if (result.containsKey(camera.id)) camera.id else Int.MAX_VALUE]
            }
        } else {
            val icons = iconsDatabase.load()
            val defaultIcon = icons[Int.MAX_VALUE]
            for (channel in channelsList) {
                channel.icon = if (icons.containsKey(channel.id)) icons[channel.id] else defaultIcon
            }

            for (camera in camerasList) {
                camera.icon = if (icons.containsKey(camera.id)) icons[camera.id] else defaultIcon
            }
        }
    }

    /**
     * Decodes each object's base64 field into a bitmap keyed by its id; a repeated id keeps the
     * last one, and bytes BitmapFactory cannot decode are stored as null.
     */
    private fun getGUIIcons(jsonArray: JSONArray): HashMap<String, Bitmap> {
        val result = HashMap<String, Bitmap>()
        val count = jsonArray.length()

        for (i in 0 until count) {
            val icon = jsonArray.getJSONObject(i)
            val id = icon.getString("id")
            val base64 = icon.getString("base64")

            val imageBytes = Base64.decode(base64, Base64.DEFAULT)
            val image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

            result[id] = image
        }

        return result
    }

    private fun parseImagesForChannels(jsonArray: JSONArray): HashMap<Int, Bitmap> {
        val result = HashMap<Int, Bitmap>()
        val count = jsonArray.length()


        for (i in 0 until count) {
            val icon = jsonArray.getJSONObject(i)
            val id = icon.getString("id")
            val base64 = icon.getString("base64")

            val imageBytes = Base64.decode(base64, Base64.DEFAULT)
            val image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            // The "default" entry is kept under Int.MAX_VALUE; every other id must parse as an Int.
            if (id != "default") {
                result[id.toInt()] = image
            } else {
                result[Int.MAX_VALUE] = image
            }
        }

        return result
    }

    //------------------------------ Интсрументы для прогрессбара

    override fun updateDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
        // Each stage has a third of the bar; with progress 33, reading 500 of 1000 bytes gives 33
        // + (33.3 * 500 / 1000).toInt() = 33 + 16 = 49.
        val percentage = 33.3
        // A reply of unknown length (-1) stays at the start of its stage.
        publishProgress(progress + if (contentLength > 0) (percentage * bytesRead / contentLength).toInt() else 0)
    }

    // --- класс с прогрессом
    private class ProgressResponseBody(
        private val responseBody: ResponseBody,
        private val progressListener: ProgressListener
    ) : ResponseBody() {

        /**
         * Created on the first source() call and reused, so all reads share one buffer and one
         * byte counter.
         */
        private var bufferedSource: BufferedSource? = null

        override fun contentType(): MediaType? {
            return responseBody.contentType()
        }

        /**
         * Passed through unchanged; OkHttp uses -1 for an unknown length.
         */
        override fun contentLength(): Long {
            return responseBody.contentLength()
        }

        @Throws(IOException::class)
        override fun source(): BufferedSource {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()))
            }
            return bufferedSource as BufferedSource
        }

        /**
         * Wraps the raw source so that each read reports the running total, the length and whether
         * the end was reached.
         */
        private fun source(source: Source): Source {
            return object : ForwardingSource(source) {
                private var totalBytesRead = 0L

                @Throws(IOException::class)
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = super.read(sink, byteCount)
                    // The -1 end marker is not added to the total; that read reports done = true
                    // with the final count.
                    totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                    progressListener.updateDownloadProgress(
                        totalBytesRead,
                        responseBody.contentLength(),
                        bytesRead == -1L
                    )
                    return bytesRead
                }
            }
        }
    }

    /**
     * Only channels with a stored entry change, and a stored null becomes RATIO_AUTO; the others
     * keep the aspect ratio they were parsed with.
     */
    private fun applyChannelSettings(channelsList: ChannelsList) {
        val map = DatabaseProvider.channelSettingsDatabase.load();
        for (channel in channelsList) {
            if (map.containsKey(channel.id)) {
                channel.aspectRatio = map[channel.id] ?: AspectRatio.RATIO_AUTO
            }
        }
    }

    /**
     * Tries the msg field of an object, then the second element of an array, then a stock string
     * resource; for example ["err", "Bad token"] gives Bad token.
     */
    private fun getErrorMessage(response: String): String {
        return try {
            JSONObject(response).getString("msg")
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                JSONArray(response).getString(1)
            } catch (e: Exception) {
                context.getString(R.string.msg_stub_error)
            }
        }
    }
}
