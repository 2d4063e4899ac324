/*
 * Adapts a per-file content-type function to LazyColumn's index-based form by looking up the file
 * at each index.
 */
package com.zenreza.tmplayer.ui.screen

import com.zenreza.tmplayer.data.model.AudioFile

internal class PlaylistTracksContentTypeLambda(
    private val contentType: (AudioFile) -> Any?,
    private val items: List<AudioFile>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
