/*
 * Waits four seconds, then returns whichever player is held at that moment to full volume.
 */
package com.example.marcadorpadel2

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun restoreVolumeAfterDelay(reproductor: MutableState<MediaPlayer?>) {
    delay(4000)
    reproductor.value?.setVolume(1f, 1f)
}
