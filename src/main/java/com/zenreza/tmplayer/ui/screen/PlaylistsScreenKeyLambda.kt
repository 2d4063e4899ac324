/*
 * Maps a LazyColumn index to a key by applying the per-file key function to that list entry.
 */
package com.zenreza.tmplayer.ui.screen

import com.zenreza.tmplayer.data.model.AudioFile

internal class PlaylistsScreenKeyLambda(
    private val key: (AudioFile) -> Any,
    private val items: List<AudioFile>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
