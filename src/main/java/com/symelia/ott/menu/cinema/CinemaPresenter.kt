/*
 * Turns command URLs from the cinema web page into app events and tracks which page to load next.
 * checkUrl removes the prefix, URL-decodes the rest and parses it as a JSON object with an
 * "action" and, for "play" and "close", a "data" object. Both of those actions update returnUrl
 * and post PlayEvent and then HideMenuEvent, while "hide" only posts HideMenuEvent. returnUrl
 * lives in the companion object, so it is shared by all presenter instances and outlives the
 * fragment, and initialize loads it each time the screen starts.
 */
package com.symelia.ott.menu.cinema

import com.symelia.ott.base.BasePresenter
import com.symelia.ott.events.HideMenuEvent
import com.symelia.ott.events.PlayEvent
import com.symelia.ott.events.ScreenStateChangedEvent
import com.symelia.ott.utils.Parser
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject

class CinemaPresenter(private val view: CinemaFragment) : BasePresenter() {

    override fun initialize() {
        super.initialize()

        postEvent(ScreenStateChangedEvent(CinemaFragment.TAG_CINEMA, true))
        view.loadUrl(returnUrl)
    }

    override fun prepareToDestroy() {
        // Skips the state event when isDestroyed is already true.
        if (isDestroyed) return

        postEvent(ScreenStateChangedEvent(CinemaFragment.TAG_CINEMA, false))
        super.prepareToDestroy()
    }

    // Receive data from web content
    fun checkUrl(url: String) {
        // Takes the prefix as sitting at the very start of the URL; for example, a URL made of
        // PROTOCOL followed by %7B%22action%22%3A%22hide%22%7D decodes to {"action":"hide"} and
        // ends in commandHide.
        val data = url.substring(PROTOCOL.length)
        val jsonString = URLDecoder.decode(data)
        try {
            val jObject = JSONObject(jsonString)

            val action = jObject.getString(TAG_ACTION)

            if (action == COMMAND_EXIT) {
                commandExit(jObject.getJSONObject(TAG_DATA))
            } else if (action == COMMAND_PLAY) {
                commandPlay(jObject.getJSONObject(TAG_DATA))
            } else if (action == COMMAND_HIDE) {
                commandHide()
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun commandExit(data: JSONObject) {
        try {
            // Return paused stream and hidden menu
            returnUrl = BASE_URL + data.getString("return_url")
        } catch (e: JSONException) {
            e.printStackTrace()
            // Without a return_url the base page is used next time, and both events are still
            // posted.
            returnUrl = BASE_URL
        }

        postEvent(PlayEvent())
        postEvent(HideMenuEvent())
    }

    private fun commandPlay(obj: JSONObject) {
        val film = Parser.parseFilm(obj)
        // A film that can't be parsed leaves returnUrl unchanged and posts nothing.
        if (film != null) {
            returnUrl = BASE_URL + film.returnUrl
            postEvent(PlayEvent(film))
            postEvent(HideMenuEvent())
        }
    }

    private fun commandHide() {
        postEvent(HideMenuEvent())
    }

    companion object {

        private const val TAG_ACTION = "action"
        private const val TAG_DATA = "data"

        private const val COMMAND_PLAY = "play"
        private const val COMMAND_EXIT = "close"
        private const val COMMAND_HIDE = "hide"

        // Prefix of the command URLs sent by the web content
        private const val PROTOCOL = "http://film.film/"
        private const val BASE_URL = "http://tvportal.example/webplayer/index.php"

        /**
         * A single value for the whole process; the last "play" or "close" command decides which
         * page initialize loads.
         */
        private var returnUrl = BASE_URL
    }

}
