/*
 * Same as NullItemKey: ignores the item and always returns null.
 */
package com.zenreza.tmplayer.ui.screen

object NullItemKey2 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
