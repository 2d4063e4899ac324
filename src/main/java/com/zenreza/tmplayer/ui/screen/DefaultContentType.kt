package com.zenreza.tmplayer.ui.screen

import kotlin.jvm.internal.Lambda

object DefaultContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {

    /**
     * Null content type for every item, so all items share one type.
     */
    override fun invoke(obj: Any?): Nothing? = null
}
