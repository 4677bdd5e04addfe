/*
 * Event carrying two read-only booleans given at construction.
 */
package com.symelia.ott.events

class RefreshChannelsViewEvent(val isFavoritePlaylist: Boolean, val isNeedShowGenres: Boolean) : Event()
