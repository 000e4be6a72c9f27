/*
 * Ducks the current player to 15% volume while speaking a fixed time warning, then restores full
 * volume.
 */
package com.example.marcadorpadel2

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun lowerVolumeAndAnnounce(hablar: (String) -> Unit, reproductor: MutableState<MediaPlayer?>) {
    reproductor.value?.setVolume(0.15f, 0.15f)
    hablar("Dos minutos y medio restantes.")
    // The 3500 ms pause keeps the music low while the speech plays.
    delay(3500)
    reproductor.value?.setVolume(1f, 1f)
}
