package com.zenreza.tmplayer.ui.screen

/**
 * Turns a list index into the key of the item at that index; index must be within items.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
