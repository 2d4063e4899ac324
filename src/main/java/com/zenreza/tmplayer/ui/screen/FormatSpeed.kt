package com.zenreza.tmplayer.ui.screen

import java.util.Locale

/** A rate in bytes per second as text: 512 gives "512 B/s", 1536 "1.5 KB/s". */
internal fun Int.formatSpeed(): String = when {
    this >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB/s", this / (1024f * 1024f))
    this >= 1024 -> String.format(Locale.US, "%.1f KB/s", this / 1024f)
    else -> "$this B/s"
}
