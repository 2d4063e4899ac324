package com.zenreza.tmplayer.ui.player

/**
 * Enum class to manage repeat modes
 */
enum class RepeatMode {
    /**
     * Declaration order fixes ordinals: OFF is 0, ONE is 1, ALL is 2.
     */
    OFF,      // No repeat
    ONE,      // Repeat current song
    ALL       // Repeat all songs in queue
}
