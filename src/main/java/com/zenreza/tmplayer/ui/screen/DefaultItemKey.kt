package com.zenreza.tmplayer.ui.screen

/**
 * Supplies an item-key lookup that returns null for every argument it receives.
 */
object DefaultItemKey : Function1<Any?, Nothing?> {

    override fun invoke(obj: Any?): Nothing? = null
}
