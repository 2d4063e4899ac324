/*
 * Reports whether a run of consecutive pieces, starting at a given piece index, is already
 * downloaded.
 */
package com.zenreza.tmplayer.data.service

import org.libtorrent4j.TorrentHandle

// ═══════════════════════════════════════════════════
// FUNCIÓN: Verificar si inicio está listo
// ═══════════════════════════════════════════════════
internal fun isBeginningReady(
    handle: TorrentHandle, 
    piecesToCheck: Int,
    startPiece: Int
): Boolean {
    // The check stops at the first missing piece, so true only if all are present. With startPiece
    // 10 and piecesToCheck 3 it checks pieces 10, 11 and 12, and a count of zero or less returns
    // true.
    for (i in 0 until piecesToCheck) {
        if (!handle.havePiece(startPiece + i)) {
            return false
        }
    }
    return true
}
