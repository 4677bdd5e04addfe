/*
 * Extends the cameras menu so that, after a group is picked, the list asks for focus and the
 * channels just shown hold it.
 */
package com.symelia.ott.menu.cameras

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.symelia.ott.R
import com.symelia.ott.models.ChannelsList
import com.symelia.ott.utils.requestFocusWithDelay

class TVCamerasFragment : CamerasFragment() {

    companion object {
        val KEY_GENRES = "genres"

        /**
         * Creates this subclass, and the key has the same value as the base class's, so the
         * inherited onCreate reads the flag unchanged.
         */
        fun newInstance(isNeedShowGenres: Boolean): Fragment {
            val fragment = TVCamerasFragment()
            val bundle = Bundle()
            bundle.putBoolean(KEY_GENRES, isNeedShowGenres)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onGenreSelected(channelsList: ChannelsList) {
        super.onGenreSelected(channelsList)
        // By this point super has swapped in the channels adapter, and the focus request comes 50
        // later.
        requireView().findViewById<RecyclerView>(R.id.mainList).requestFocusWithDelay(50)
    }
}
