/*
 * Selects between the general and the favorite television playlists.
 */
package com.symelia.ott

enum class TVPlaylist {
    GENERAL,
    FAVORITE
}
