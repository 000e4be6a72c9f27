/*
 * Drives the real activity under Robolectric. Buttons are pressed through semantics click and
 * set-text actions found by their text, and points come from volume keys, media buttons or taps.
 * Results are checked in the merged semantics tree, in the last text spoken by TextToSpeech and in
 * the stored history. Each step is followed by esperar, which flushes Compose state and advances
 * the main looper clock, so the two-second splash and the warm-up countdown pass in simulated
 * time. Each test builds the controller before using a, and cerrar tears the activity down
 * afterwards.
 */
package com.example.marcadorpadel2

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.view.KeyEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MarcadorPadelAppTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Reads the activity from the controller, so it works only after iniciar or a test has built
     * it.
     */
    private val a get() = controller.get()

    /**
     * Waits three seconds, so the two-second splash is over before the test begins.
     */
    private fun iniciar() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        esperar(3000)
    }

    @After fun cerrar() {
        // Takes the activity through pause, stop and destroy and lets queued work run, so each
        // test starts with a fresh activity.
        controller.pause().stop().destroy()
        esperar()
    }

    private fun esperar(ms: Long = 200) {
        // Sending apply notifications makes state written outside a composition schedule a
        // recomposition. idleFor then advances the simulated clock by ms and runs whatever falls
        // due.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /**
     * Reads only Text properties, so a text field contributes its label but not its typed value.
     */
    private fun textos(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    /**
     * Merged nodes join the texts of a clickable area's children, so a team half's node holds its
     * name, players and score.
     */
    private fun nodos() = raiz(a.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    private fun textos() = nodos().flatMap(::textos)
    private fun ve(texto: String) = assertTrue("$texto en ${textos()}", texto in textos())
    /**
     * Returns the last string spoken by the most recent TextToSpeech instance.
     */
    private fun dicho() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    private fun pulsar(texto: String, i: Int = 0) {
        // Takes the i-th node whose texts include the label, for example i = 1 for the second
        // minus button, and fails if there are fewer.
        nodos().filter { texto in textos(it) }[i].config[SemanticsActions.OnClick].action!!.invoke()
        esperar()
    }

    private fun pasos(vararg botones: String) = botones.forEach { pulsar(it) }

    private fun escribir(etiqueta: String, texto: String) {
        // Finds the text field by its label and replaces its whole content, which may be empty.
        nodos().first { etiqueta in textos(it) }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(texto))
        esperar()
    }

    /**
     * Each press is a key-down only, followed by esperar so its effect shows before the next
     * press.
     */
    private fun tecla(codigo: Int, veces: Int) = repeat(veces) { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, codigo)); esperar() }

    /**
     * Volume up; the tests expect it to score for team 1.
     */
    private fun a1(veces: Int = 1) = tecla(KeyEvent.KEYCODE_VOLUME_UP, veces)
    /**
     * Volume down; the tests expect it to score for team 2.
     */
    private fun b1(veces: Int = 1) = tecla(KeyEvent.KEYCODE_VOLUME_DOWN, veces)

    // Paso de formato: juegos por set y sets para ganar desde 6 y 2
    private fun formato(juegos: Int, sets: Int) {
        // The counters appear only after the custom format is chosen.
        pulsar("PERSONALIZADO")
        // Assumes the defaults of 6 games and 2 sets: formato(4, 1) presses the first minus twice
        // and the second once.
        repeat(6 - juegos) { pulsar("−") }
        repeat(2 - sets) { pulsar("−", 1) }
    }

    // Configura con tipo elegido y sorteo manual (saca EQUIPO A)
    private fun empezar(tipo: String = "CLÁSICO", juegos: Int = 6, sets: Int = 2) {
        // On step 1, picks manual scoring and then the requested type.
        pasos("SIGUIENTE", "MANUAL", tipo)
        formato(juegos, sets)
        // Step 2 picks a manual draw, so the draw screen is skipped and the match opens on the
        // scoreboard.
        pasos("SIGUIENTE", "MANUAL", "SIGUIENTE", "EMPEZAR")
    }

    private fun botonMultimedia(codigo: Int) {
        // getDeclaredField sees only fields declared in the object's own class, and the !! fails
        // the test if a field holds null.
        fun campo(o: Any, nombre: String) = o.javaClass.getDeclaredField(nombre).apply { isAccessible = true }.get(o)!!
        // Walks from the activity's private mediaSession through two nested mCallback fields to a
        // MediaSession.Callback, then sends it a key-down media button intent.
        val callback = campo(campo(campo(a, "mediaSession"), "mCallback"), "mCallback") as MediaSession.Callback
        callback.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, codigo)))
        esperar()
    }

    @Test fun arrancaConSplashYLuegoConfiguracion() {
        // Built without iniciar, so the splash is still visible after 200 ms.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        esperar()
        ve("Marcador Pádel")
        esperar(3000)
        ve("CONFIGURACIÓN 1/4")
    }

    @Test fun configuraNombresYFormatoYLlegaAlSorteo() {
        iniciar()
        escribir("Equipo 1", "Rojos")
        pasos("SIGUIENTE")
        formato(4, 1)
        // On step 2, pressing the player names makes Jugador 2 and Jugador 4 the first servers of
        // their pairs. The draw stays automatic, so the sorteo screen appears.
        pasos("SIGUIENTE", "Jugador 2", "Jugador 4", "SIGUIENTE", "EMPEZAR")
        ve("SORTEO")
        // The draw is random, so either winner is accepted, but that winner's chosen first server
        // must serve.
        val rojos = "Gana el sorteo: Rojos" in textos()
        if (!rojos) ve("Gana el sorteo: EQUIPO B")
        ve(if (rojos) "Saca: Jugador 2" else "Saca: Jugador 4")
        pulsar("CONTINUAR")
        ve("Rojos")
        ve(if (rojos) "Saca: Jugador 2" else "Saca: Jugador 4")
    }

    @Test fun equiposAleatoriosNombresVaciosYOrdenDeSaque() {
        iniciar()
        escribir("Equipo 1", "")
        escribir("Jugador 2", " ")
        // Blank and space-only names fall back to the defaults. Random teams shuffle the four
        // players, and the manual draw has EQUIPO B serve.
        pasos("ALEATORIO", "SIGUIENTE", "SIGUIENTE", "MANUAL", "EQUIPO B", "SIGUIENTE", "EMPEZAR")
        ve("EQUIPO A")
        // Each half shows its pair as a / b, with team 1's half first.
        val parejas = textos().filter { " / " in it }.map { it.split(" / ") }
        assertEquals((1..4).map { "Jugador $it" }.toSet(), parejas.flatten().toSet())
        // Saca el primero de EQUIPO B, luego el de EQUIPO A, luego sus compañeros
        listOf(parejas[1][0], parejas[0][0], parejas[1][1], parejas[0][1]).forEach {
            ve("Saca: $it")
            // A love game moves the serve to the next player in the rotation.
            a1(4)
        }
    }

    @Test fun juegoConTeclasDeVolumenYToques() {
        iniciar()
        a1() // fuera del marcador no cuenta
        empezar()
        a1()
        // A repeat count of 1 marks a held key; the next assertion expects it to add no point.
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1)) // mantenida
        assertEquals("quince nada", dicho())
        // Each counted point vibrates for 100 ms.
        assertEquals(100L, shadowOf(a.getSystemService(Vibrator::class.java)).milliseconds)
        // Taps team 2's half, whose merged node includes its name.
        pulsar("EQUIPO B")
        assertEquals("quince iguales", dicho())
        a1(2)
        assertEquals("cuarenta quince", dicho())
        a1()
        assertEquals("juego EQUIPO A", dicho())
        ve("Juegos: 1")
    }

    @Test fun ventajaBreakYFinDelPartidoGuardado() {
        iniciar()
        empezar("CLÁSICO", juegos = 1, sets = 1)
        // Three points each make 3-3, called deuce in classic scoring.
        repeat(3) { a1(); b1() }
        assertEquals("iguales", dicho())
        a1()
        assertEquals("ventaja EQUIPO A", dicho())
        ve("AD")
        b1()
        assertEquals("iguales", dicho())
        // From 4-4, two points give 6-4, a two-point lead that wins the game.
        a1(2)
        assertEquals("juego EQUIPO A", dicho())
        // 1-0 no es set: hace falta ventaja de dos juegos; el segundo, al resto, es break
        ve("Saca: Jugador 3")
        // A love game against the serve makes it 2-0, which wins the set and, with one set to win,
        // the match.
        a1(4)
        assertEquals("partido EQUIPO A", dicho())
        ve("Ganador: EQUIPO A")
        ve("EQUIPO A vs EQUIPO B: 2-0")
        // Team 1 scored 6 + 4 points and team 2 scored 4; the second game was a break.
        ve("Puntos 10-4 · Juegos 2-0 · Breaks 1-0 · Oro 0-0")
        a1() // terminado, ya no cuenta
        pulsar("HISTORIAL")
        ve("EQUIPO A vs EQUIPO B: 2-0")
        // Only one match is stored, so the point after the end did not save again.
        assertEquals(1, HistorialManager.obtenerHistorial(a).size)
        pulsar("VOLVER")
        ve("PARTIDO TERMINADO")
    }

    @Test fun puntoDeOroYTieBreak() {
        iniciar()
        empezar("PUNTO DE ORO", juegos = 1, sets = 1)
        repeat(3) { a1(); b1() }
        assertEquals("punto de oro", dicho())
        // At 3-3 in golden point mode, the next point wins the game outright and counts as a
        // golden point.
        a1()
        assertEquals("juego EQUIPO A", dicho())
        // Team 2 takes the next game for 1-1 with one game per set, which starts a tie-break. With
        // two games played, Jugador 2, third in the rotation, serves.
        b1(4)
        ve("Saca: Jugador 2  TIE-BREAK")
        repeat(6) { a1(); b1() }
        assertEquals("6 a 6", dicho())
        // 7-6 is not enough in a tie-break; the 8-6 below wins it, the set (recorded as 2-1) and
        // the match.
        a1()
        ve("7")
        a1()
        ve("EQUIPO A vs EQUIPO B: 2-1")
        // Points for team 1 are 4 + 0 + 8 = 12, and for team 2 3 + 4 + 6 = 13.
        ve("Puntos 12-13 · Juegos 2-1 · Breaks 0-0 · Oro 1-0")
    }

    @Test fun deshacerConBotonesMultimedia() {
        iniciar()
        empezar()
        // Play/pause with an empty stack changes nothing. The assertion after a1(3) expects a game
        // to have been won, so these presses must have added at least one point.
        botonMultimedia(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) // nada que deshacer
        botonMultimedia(KeyEvent.KEYCODE_MEDIA_NEXT)
        botonMultimedia(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        a1(3)
        ve("Juegos: 1")
        // Pause undoes the winning point, so no side shows one game any more and 40 shows again.
        botonMultimedia(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertFalse("Juegos: 1" in textos())
        ve("40")
        pulsar("DESHACER")
        ve("30")
        // The test expects every point undone: 0 shows and no 15 remains.
        repeat(4) { botonMultimedia(KeyEvent.KEYCODE_MEDIA_PLAY) }
        ve("0")
        assertFalse("15" in textos())
    }

    @Test fun historialMasRecientePrimeroYBorrado() {
        iniciar()
        pulsar("HISTORIAL")
        ve("No hay partidos guardados")
        pulsar("VOLVER")
        for (nombre in listOf("Uno", "Dos")) {
            escribir("Equipo 1", nombre)
            empezar(juegos = 1, sets = 1)
            // With one game per set and one set to win, eight points for team 1 win two love games
            // and the match.
            a1(8)
            pulsar("NUEVO PARTIDO")
        }
        pulsar("HISTORIAL")
        val lista = textos().filter { "vs EQUIPO B" in it }
        // The newer match is listed first.
        assertEquals(listOf("Dos vs EQUIPO B: 2-0", "Uno vs EQUIPO B: 2-0"), lista)
        // BORRAR on the first card deletes the newest match.
        pulsar("BORRAR")
        assertEquals(listOf("Uno vs EQUIPO B: 2-0"), textos().filter { "vs EQUIPO B" in it })
        assertEquals(1, HistorialManager.obtenerHistorial(a).size)
    }

    @Test fun calentamientoConCancionElegida() {
        var reproductor: MediaPlayer? = null
        // Captures the player that the warm-up creates.
        ShadowMediaPlayer.setCreateListener { p, _ -> reproductor = p }
        iniciar()
        pasos("SIGUIENTE", "SIGUIENTE", "SIGUIENTE", "CALENTAMIENTO", "CON MÚSICA", "ELEGIR CANCIÓN")
        val pedido = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.intent.action)
        val cancion = Uri.parse("content://musica/cancion.mp3")
        // Registers the song's media info so the shadow player can be created for this URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, cancion), ShadowMediaPlayer.MediaInfo(60000, 0))
        // Delivers the picker's result as if the user had chosen the file.
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(cancion))
        esperar()
        ve("Canción: cancion.mp3")
        // EMPEZAR shows the automatic draw, and CONTINUAR leaves setup for the warm-up.
        pasos("EMPEZAR", "CONTINUAR")
        ve("05:00")
        assertTrue(shadowOf(reproductor).isReallyPlaying)
        esperar(155_000) // cada segundo espera también a su fotograma
        assertEquals("Dos minutos y medio restantes.", dicho())
        esperar(155_000)
        // Once the rest of the countdown has run, the scoreboard shows, and the player's END state
        // means it was released when the warm-up left composition.
        ve("DESHACER")
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(reproductor).state)
    }
}
