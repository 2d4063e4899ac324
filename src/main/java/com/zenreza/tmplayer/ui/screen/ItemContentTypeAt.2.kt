package com.zenreza.tmplayer.ui.screen

/**
 * Turns a list index into the content type of the item at that index; index must be within items.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
