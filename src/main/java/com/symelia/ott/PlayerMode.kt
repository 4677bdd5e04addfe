/*
 * Names the two modes the player can run in.
 */
package com.symelia.ott

enum class PlayerMode {
    STREAM,
    CINEMA
}
