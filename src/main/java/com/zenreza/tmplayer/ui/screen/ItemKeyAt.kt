/*
 * Maps a list index to an item key by applying the key function to items[index].
 */
package com.zenreza.tmplayer.ui.screen

class ItemKeyAt(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(items[index])
}
