/*
 * Does the same index-to-content-type lookup as ItemContentTypeAt, applying the content-type
 * function to items[index].
 */
package com.zenreza.tmplayer.ui.screen

class SecondItemContentTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
