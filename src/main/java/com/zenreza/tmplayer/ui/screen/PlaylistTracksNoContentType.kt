/*
 * Content-type function that returns null for any item, so every row shares one type.
 */
package com.zenreza.tmplayer.ui.screen

internal object PlaylistTracksNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
