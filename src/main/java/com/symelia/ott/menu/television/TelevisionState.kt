/*
 * Shared channel-list state; both list fields start at the general playlist's first entry, which
 * must exist on first access.
 */
package com.symelia.ott.menu.television

import com.symelia.ott.ResourceKeeper
import com.symelia.ott.models.ChannelsList

object TelevisionState {
  var currentChannelsList: ChannelsList = ResourceKeeper.generalPlaylist[0]
  var selectedChannelsList: ChannelsList = ResourceKeeper.generalPlaylist[0]
  var playlist = ResourceKeeper.generalPlaylist
}
