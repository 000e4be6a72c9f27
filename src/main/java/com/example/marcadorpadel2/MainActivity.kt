/*
 * Hosts the landscape padel scoreboard and turns hardware buttons into scoring events. Volume
 * keys, and media buttons arriving at a session backed by a silent audio stream, increment three
 * Compose state counters. Those counters go into MarcadorPadelApp along with callbacks for speech
 * and vibration. onCreate starts text-to-speech, the silent AudioTrack with its writer thread, and
 * the MediaSession, and onDestroy stops the writer loop and releases each of them.
 */
package com.example.marcadorpadel2

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.util.Locale
import kotlin.concurrent.thread

class MainActivity : ComponentActivity(), TextToSpeech.OnInitListener {
    private var tts: TextToSpeech? = null
    private var mediaSession: MediaSession? = null

    private var audioManager: AudioManager? = null
    private var silenceTrack: AudioTrack? = null
    @Volatile private var isPlayingSilence = false

    /**
     * These are counters rather than flags, so each event yields a new value even when the same
     * action repeats, and every press reaches the composable as a change. Volume up and media next
     * feed A, and volume down and media previous feed B.
     */
    private var triggerPuntoA by mutableStateOf(0)
    private var triggerPuntoB by mutableStateOf(0)
    /**
     * Raised by play, pause and play/pause media buttons and by onDeshacer.
     */
    private var triggerDeshacer by mutableStateOf(0)

    /**
     * Volume keys score points only on the first ACTION_DOWN, so one press counts once. Returning true
     * consumes the key so the volume never changes.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> { if (event.repeatCount == 0) triggerPuntoA++; return true }
                KeyEvent.KEYCODE_VOLUME_DOWN -> { if (event.repeatCount == 0) triggerPuntoB++; return true }
            }
        }
        // Key-up events of the volume keys, and all other keys, go to the default handling.
        return super.dispatchKeyEvent(event)
    }

    // --- MOTOR DE VIBRACIÓN ---
    fun vibrarTelefono() {
        try {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            if (vibrator != null && vibrator.hasVibrator()) {
                // VibrationEffect exists from API 26, so older releases use the plain 100 ms
                // duration overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    vibrator.vibrate(100)
                }
            }
        } catch (e: Exception) {
            Log.e("PadelScore", "Error de vibración o dispositivo sin motor", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        tts = TextToSpeech(this, this)
        iniciarReproductorFantasmaYReloj()

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = SportyColors.BackgroundConfig) {
                    MarcadorPadelApp(
                        onSpeak = { texto -> tts?.speak(texto, TextToSpeech.QUEUE_FLUSH, null, null) },
                        triggerPuntoA = triggerPuntoA,
                        triggerPuntoB = triggerPuntoB,
                        triggerDeshacer = triggerDeshacer,
                        onVibrate = { vibrarTelefono() },
                        onPuntoA = { triggerPuntoA++ },
                        onPuntoB = { triggerPuntoB++ },
                        onDeshacer = { triggerDeshacer++ }
                    )
                }
            }
        }
    }

    /**
     * Bars are hidden again each time the window regains focus, and with this behavior a swipe
     * shows them only briefly.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun iniciarReproductorFantasmaYReloj() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager?.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)

        val sampleRate = 44100
        // getMinBufferSize returns a negative error code for an unsupported format, and the check
        // below then skips the silent track entirely.
        val bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)

        if (bufferSize > 0) {
            silenceTrack = AudioTrack(
                AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM
            )
            silenceTrack?.play()
            isPlayingSilence = true
            // The writer thread keeps the stream fed with zeros, and in MODE_STREAM write blocks
            // until the buffer has room, so the loop does not spin freely. The array holds
            // bufferSize shorts, twice the minimum size in bytes. The flag is volatile so that
            // this thread sees onDestroy clear it.
            thread {
                val silenceData = ShortArray(bufferSize)
                while (isPlayingSilence) { silenceTrack?.write(silenceData, 0, silenceData.size) }
            }
        }

        // The session is created even when the silent track could not be built.
        mediaSession = MediaSession(this, "PadelSession").apply {
            setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
            val playbackState = PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .build()
            setPlaybackState(playbackState)

            setCallback(object : MediaSession.Callback() {
                override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                    val keyEvent = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    // Only key-down is acted on, so a press counts once, and key-up events and
                    // unlisted keys go to the default handling.
                    if (keyEvent != null && keyEvent.action == KeyEvent.ACTION_DOWN) {
                        when (keyEvent.keyCode) {
                            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                                triggerDeshacer++
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_NEXT -> { triggerPuntoA++; return true }
                            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> { triggerPuntoB++; return true }
                        }
                    }
                    return super.onMediaButtonEvent(mediaButtonIntent)
                }
            })
            isActive = true
        }
    }

    /**
     * The Spanish (Spain) voice is set only after a successful init, and on failure speech keeps
     * its default language.
     */
    override fun onInit(status: Int) { if (status == TextToSpeech.SUCCESS) { tts?.language = Locale("es", "ES") } }
    /**
     * The flag is cleared before the track is released so the writer loop stops, and then the
     * audio focus and the session are released before the superclass call.
     */
    override fun onDestroy() { tts?.shutdown(); isPlayingSilence = false; silenceTrack?.release(); audioManager?.abandonAudioFocus(null); mediaSession?.release(); super.onDestroy() }
}
