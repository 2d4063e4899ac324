package com.zenreza.tmplayer.ui.screen

import com.zenreza.tmplayer.data.model.AudioFile

/**
 * How the library is ordered; names show through SortOptionLabel, so FILE_NAME reads "File_name".
 */
enum class LibrarySortOption(val comparator: Comparator<AudioFile>) {
    TITLE(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title ?: it.fileName }),
    ARTIST(compareBy(String.CASE_INSENSITIVE_ORDER) { it.artist ?: "" }),
    FILE_NAME(compareBy(String.CASE_INSENSITIVE_ORDER) { it.fileName }),
    SIZE(compareByDescending { it.size })
}
