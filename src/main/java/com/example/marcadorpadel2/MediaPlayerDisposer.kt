/*
 * Supplies DisposableEffect cleanup: the held player is stopped if playing, then released, and any
 * exception is ignored.
 */
package com.example.marcadorpadel2

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class MediaPlayerDisposer(private val reproductor: MutableState<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        try {
            // stop() is only called while playing, which avoids an illegal-state error.
            if (reproductor.value?.isPlaying == true) reproductor.value?.stop()
            reproductor.value?.release()
        } catch (e: Exception) {
            // Los errores al detener o liberar el reproductor se ignoran
        }
    }
}
