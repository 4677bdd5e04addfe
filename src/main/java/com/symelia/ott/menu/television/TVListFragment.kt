/*
 * Channel list screen built on ListFragment, with its two flags stored in the arguments by
 * newInstance. While the list fills, a child-attach listener waits for the row tagged with
 * VideoPresenter's current channel, focuses it after 100 ms and then removes itself. A genre
 * change refocuses the list after 50 ms.
 */
package com.symelia.ott.menu.television

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.R
import com.symelia.ott.models.Channel
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.utils.requestFocusWithDelay
import com.symelia.ott.video.VideoPresenter

class TVListFragment : ListFragment() {
    companion object {
        fun newInstance(isFavoritePlaylist: Boolean, isNeedShowGenres: Boolean): ListFragment {
            val fragment = TVListFragment()
            val arguments = Bundle()
            arguments.putBoolean(KEY_PLAYLIST, isFavoritePlaylist)
            arguments.putBoolean(KEY_GENRES, isNeedShowGenres)
            fragment.arguments = arguments
            return fragment
        }
    }

    private val requestFocusListener = RequestFocusListener()

    override fun onStart() {
        super.onStart()
        // Once the row of the current channel is attached, focus moves to it. The one listener is
        // taken off first, so starts that found no such row do not pile up listeners.
        view?.findViewById<RecyclerView>(R.id.mainList)?.removeOnChildAttachStateChangeListener(requestFocusListener)
        view?.findViewById<RecyclerView>(R.id.mainList)?.addOnChildAttachStateChangeListener(requestFocusListener)
    }

    override fun onGenreSelected(channelsList: ChannelsList) {
        super.onGenreSelected(channelsList)
        view?.findViewById<RecyclerView>(R.id.mainList)?.run {
            // Focus goes to the list as a whole, 50 ms later, after the base class has handled the
            // new genre.
            requestFocusWithDelay(50)
        }
    }

    private inner class RequestFocusListener : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            // as? Channel gives null for rows whose tag is not a Channel.
            if (view.tag as? Channel == VideoPresenter.State.currentChannel) {
                view.requestFocusWithDelay (100)
                // Removing itself after the first match keeps later scrolling from pulling focus
                // back to the current channel.
                this@TVListFragment.view!!.findViewById<RecyclerView>(R.id.mainList).removeOnChildAttachStateChangeListener(this)
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {

        }
    }
}
