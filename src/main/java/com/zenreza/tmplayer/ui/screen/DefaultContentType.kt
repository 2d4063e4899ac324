/*
 * Supplies a content-type lookup that ignores its argument and always returns null.
 */
package com.zenreza.tmplayer.ui.screen

object DefaultContentType : Function1<Any?, Nothing?> {

    override fun invoke(obj: Any?): Nothing? = null
}
