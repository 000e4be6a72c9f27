package com.example.marcadorpadel2

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class MediaPlayerDisposer(private val mpDelegate: MutableState<MediaPlayer?>) : DisposableEffectResult {
    /**
     * Stop is called only while playing, then release follows; a null player makes both steps
     * no-ops.
     */
    override fun dispose() {
        try {
            if (mpDelegate.value?.isPlaying == true) mpDelegate.value?.stop()
            mpDelegate.value?.release()
        } catch (e: Exception) {
            // Los errores al detener o liberar el reproductor se ignoran
        }
    }
}
