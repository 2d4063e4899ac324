package com.zenreza.tmplayer.ui.screen

import kotlin.jvm.internal.Lambda

object DefaultItemKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {

    /**
     * Returns null for every item, so no explicit item key is supplied.
     */
    override fun invoke(obj: Any?): Nothing? = null
}
