package com.zenreza.tmplayer.ui.screen

enum class LibraryFilterOption {
    /**
     * Declaration order sets each ordinal, from ALL at 0 to OTHER at 3.
     */
    ALL, MP3, FLAC, OTHER
}
