/*
 * Event carrying one Channel, fixed at construction and read-only.
 */
package com.symelia.ott.events

import com.symelia.ott.models.Channel

class FavoriteChangeEvent(val channel: Channel) : Event()
