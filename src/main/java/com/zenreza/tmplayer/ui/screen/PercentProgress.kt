package com.zenreza.tmplayer.ui.screen

/**
 * Progress supplier turning a percentage into a fraction between 0 and 1.
 */
internal class PercentProgress(
    private val pct: Int,
) : () -> Float {
    /**
     * For example, 45 gives 0.45. Values are not clamped, so 150 gives 1.5.
     */
    override fun invoke(): Float = pct / 100f
}
