/*
 * Provides helpers shared by the tests: one resets the app's shared playlist repository, and one
 * writes a short WAV file for tests that need real audio.
 */
package com.zenreza.tmplayer

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zenreza.tmplayer.data.repository.PlaylistRepository
import com.zenreza.tmplayer.ui.viewmodel.PlaylistViewModel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Drops the process-wide repository, so this test's application gets a new, empty database. */
fun freshRepository(): PlaylistRepository {
    // The field is static, so reflection sets it with a null receiver. Nulling it makes
    // getSharedRepository build a new repository.
    PlaylistViewModel::class.java.getDeclaredField("sharedRepository").apply { isAccessible = true }.set(null, null)
    return PlaylistViewModel.getSharedRepository(ApplicationProvider.getApplicationContext<Application>())
}

/** A mono 16-bit PCM WAV tone. */
fun writeWav(f: File, seconds: Double = 1.0, hz: Int = 440, rate: Int = 8000): File {
    // For 1.0 s at 8000 Hz, n = 8000 samples, giving 16000 data bytes and a file of 16044 bytes.
    val n = (seconds * rate).toInt()
    val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size is the whole file minus 8 bytes: a 36-byte header remainder plus the data.
    b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
    // fmt chunk: 16 bytes long, PCM format 1, one channel, rate, byte rate rate*2, block align 2,
    // 16 bits.
    b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    b.put("data".toByteArray()).putInt(n * 2)
    // A sine wave with peak amplitude 8000.
    for (i in 0 until n) b.putShort((sin(2 * PI * hz * i / rate) * 8000).toInt().toShort())
    f.parentFile?.mkdirs()
    f.writeBytes(b.array())
    return f
}
