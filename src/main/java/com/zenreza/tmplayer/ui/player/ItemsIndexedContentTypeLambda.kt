package com.zenreza.tmplayer.ui.player

import com.zenreza.tmplayer.data.model.AudioFile

/**
 * Every row reports null, so all rows share one content type.
 */
class ItemsIndexedContentTypeLambda(
    private val items: List<AudioFile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Bounds check on the item; no content type is assigned
        items.get(index)
        return null
    }
}
