/*
 * Adapts a key function taking (index, AudioFile) into a key lookup by index alone over items.
 */
package com.zenreza.tmplayer.ui.player

import com.zenreza.tmplayer.data.model.AudioFile

class ItemsIndexedKeyLambda(
    private val key: (Int, AudioFile) -> Any,
    private val items: List<AudioFile>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items.get(index))
}
