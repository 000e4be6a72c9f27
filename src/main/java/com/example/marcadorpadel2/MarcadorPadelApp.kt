/*
 * Runs a padel scoreboard as one Compose screen whose whole match lives in a single immutable
 * EstadoPartido held by MarcadorPadelApp. Plain functions move that state along: iniciarPartido
 * forms the teams and the serving order, salirConfiguracion and empezarMarcador leave setup, and
 * sumarPunto scores one point and returns the text to announce. MarcadorPadelApp picks the screen
 * to show from the state's flags and keeps a stack of earlier states for undo. It also turns each
 * rise of the three trigger counters into a point or an undo. A finished match is stored once
 * through HistorialManager, and the history screen reads it back.
 */
package com.example.marcadorpadel2

import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.*
import kotlinx.coroutines.*
import java.text.SimpleDateFormat
import java.util.*

private val PALABRAS_PUNTOS = listOf("nada", "quince", "treinta", "cuarenta")

// Tiempo en mm:ss
fun formatoTiempo(ms: Long) = "%02d:%02d".format(ms / 60000, ms / 1000 % 60)

/**
 * Any value other than 1 gives team 2's name, so callers pass 1 or 2.
 */
fun nombreEquipo(e: EstadoPartido, equipo: Int) = if (equipo == 1) e.nombreEquipo1 else e.nombreEquipo2

// El orden de saque alterna equipos, así que el equipo al saque cambia cada juego
fun equipoAlSaque(e: EstadoPartido) = if (e.totalJuegosJugados % 2 == 0) e.equipoEmpiezaSacando else 3 - e.equipoEmpiezaSacando

// Solo con el marcador a la vista cuentan los puntos y el deshacer
fun enMarcador(e: EstadoPartido) =
    !e.mostrandoSplash && !e.mostrandoHistorial && !e.configurando && !e.mostrandoCalentamiento && !e.partidoTerminado

// Forma los equipos, sortea lo pedido y fija el orden de saque
fun iniciarPartido(e: EstadoPartido): EstadoPartido {
    // A fresh default state supplies the fallback for every team or player name left blank,
    // including names of only spaces, since ifBlank treats those as blank.
    val d = EstadoPartido()
    // Players are listed as team 1 (positions 0 and 1), then team 2 (positions 2 and 3). In random
    // mode the whole list is shuffled first, so the pairs themselves change.
    val j = listOf(e.p1.ifBlank { d.p1 }, e.p2.ifBlank { d.p2 }, e.p3.ifBlank { d.p3 }, e.p4.ifBlank { d.p4 })
        .let { if (e.modoArmadoEquipos == "ALEATORIO") it.shuffled() else it }
    val automatico = e.modoSorteo == "AUTOMATICO"
    // An automatic draw picks team 1 or 2 at random; a manual one keeps the team chosen on the
    // draw step.
    val saca = if (automatico) (1..2).random() else e.equipoEmpiezaSacando
    // primerSaqueE1 is 0 or 1 and picks which member of the pair serves first: with 1, team 1
    // becomes [j[1], j[0]]. Team 2 does the same on positions 2 and 3.
    val e1 = listOf(j[e.primerSaqueE1], j[1 - e.primerSaqueE1])
    val e2 = listOf(j[2 + e.primerSaqueE2], j[3 - e.primerSaqueE2])
    // a is the team that serves the first game and b the receiving one.
    val (a, b) = if (saca == 1) e1 to e2 else e2 to e1
    // ordenSaque alternates teams and, within each team, players, so game k is served by
    // ordenSaque[k % 4]. The standard format forces 6 games and 2 sets, and random scoring mode
    // picks classic or golden point here.
    val n = e.copy(
        nombreEquipo1 = e.nombreEquipo1.ifBlank { d.nombreEquipo1 }, nombreEquipo2 = e.nombreEquipo2.ifBlank { d.nombreEquipo2 },
        p1 = j[0], p2 = j[1], p3 = j[2], p4 = j[3],
        tipoPartido = if (e.modoEleccionPuntuacion == "ALEATORIO") listOf("CLÁSICO", "PUNTO DE ORO").random() else e.tipoPartido,
        juegosParaSet = if (e.esPartidoPersonalizado) e.juegosParaSet else 6,
        setsParaGanar = if (e.esPartidoPersonalizado) e.setsParaGanar else 2,
        ganadorSorteo = if (automatico) saca else e.ganadorSorteo, equipoEmpiezaSacando = saca,
        ordenSaque = listOf(a[0], b[0], a[1], b[1]), mostrandoSorteo = automatico
    )
    // An automatic draw stops on the draw screen to show its result; a manual one goes straight
    // on.
    return if (automatico) n else salirConfiguracion(n)
}

// Tras la configuración: al calentamiento si se eligió, si no al marcador
fun salirConfiguracion(e: EstadoPartido) =
    e.copy(configurando = false, mostrandoSorteo = false).let { if (it.mostrandoCalentamiento) it else empezarMarcador(it) }

/**
 * All three timers start at the same instant, so the first game and set are timed from when
 * scoring becomes possible, not from setup.
 */
fun empezarMarcador(e: EstadoPartido): EstadoPartido {
    val t = System.currentTimeMillis()
    return e.copy(mostrandoCalentamiento = false, tiempoInicioPartido = t, tiempoInicioSetActual = t, tiempoInicioJuegoActual = t)
}

// Suma un punto al equipo (1 o 2): devuelve el nuevo estado y lo que se anuncia
fun sumarPunto(e: EstadoPartido, equipo: Int, ahora: Long): Pair<EstadoPartido, String> {
    // u1 and u2 are 1 for the scoring team and 0 for the other, so every counter below adds to one
    // side only.
    val u1 = if (equipo == 1) 1 else 0
    val u2 = 1 - u1
    // A golden point is the point played at 3-3 (40-40) in golden point mode outside the
    // tie-break; whoever wins it also gets a golden point counted.
    val oro = !e.enTieBreak && e.tipoPartido == "PUNTO DE ORO" && e.pts1 == 3 && e.pts2 == 3
    val n = e.copy(
        pts1 = e.pts1 + u1, pts2 = e.pts2 + u2,
        puntosTotalesE1 = e.puntosTotalesE1 + u1, puntosTotalesE2 = e.puntosTotalesE2 + u2,
        puntosOroGanadosE1 = e.puntosOroGanadosE1 + if (oro) u1 else 0,
        puntosOroGanadosE2 = e.puntosOroGanadosE2 + if (oro) u2 else 0
    )
    val (g, p) = if (equipo == 1) n.pts1 to n.pts2 else n.pts2 to n.pts1
    // The game goes on unless the winner has at least 4 points (7 in the tie-break) and leads by
    // two, or it is a golden point. For example, 4-3 goes on and 5-3 wins; in golden point mode
    // 4-3 from 3-3 wins; in a tie-break 7-6 goes on and 8-6 wins. Points keep rising past deuce
    // instead of returning to 3-3.
    if (!oro && g - p < 2 || g < (if (e.enTieBreak) 7 else 4)) return n to marcadorEnPalabras(n)

    // Juego; el que lo gana al resto es un break (no en el tie-break)
    val esBreak = !e.enTieBreak && equipo != equipoAlSaque(e)
    val j1 = e.juegos1 + u1
    val j2 = e.juegos2 + u2
    // Points reset and the game count rises by one, which moves the serve to the next entry of
    // ordenSaque. The time from tiempoInicioJuegoActual to ahora is recorded as this game's
    // length.
    val juego = n.copy(
        pts1 = 0, pts2 = 0, juegos1 = j1, juegos2 = j2, totalJuegosJugados = e.totalJuegosJugados + 1,
        duracionesJuegos = e.duracionesJuegos + (ahora - e.tiempoInicioJuegoActual), tiempoInicioJuegoActual = ahora,
        breaksE1 = e.breaksE1 + if (esBreak) u1 else 0, breaksE2 = e.breaksE2 + if (esBreak) u2 else 0
    )
    val nombre = nombreEquipo(e, equipo)
    val (jg, jp) = if (equipo == 1) j1 to j2 else j2 to j1
    // A set needs at least juegosParaSet games and a two-game lead, or a tie-break win. With 6
    // games, 6-5 goes on, 7-5 wins and 6-6 starts a tie-break. With 1 game, 1-0 goes on and 1-1
    // starts a tie-break.
    if (!e.enTieBreak && (jg < e.juegosParaSet || jg - jp < 2)) {
        return juego.copy(enTieBreak = j1 == e.juegosParaSet && j2 == e.juegosParaSet) to "juego $nombre"
    }

    // Set
    val set = juego.copy(
        juegos1 = 0, juegos2 = 0, enTieBreak = false, sets1 = e.sets1 + u1, sets2 = e.sets2 + u2,
        historialSets = e.historialSets + "$j1-$j2",
        duracionSets = e.duracionSets + (ahora - e.tiempoInicioSetActual), tiempoInicioSetActual = ahora
    )
    // The match ends when either side reaches setsParaGanar; later points are blocked by
    // enMarcador, which checks partidoTerminado.
    val fin = maxOf(set.sets1, set.sets2) >= e.setsParaGanar
    return set.copy(partidoTerminado = fin) to (if (fin) "partido $nombre" else "set $nombre")
}

// El marcador del juego en palabras, primero el del equipo al saque
fun marcadorEnPalabras(e: EstadoPartido): String {
    // Tie-break points are read as plain numbers with team 1 first, for example 6 a 5.
    if (e.enTieBreak) return "${e.pts1} a ${e.pts2}"
    // s is the serving team's points and r the receiver's.
    val (s, r) = if (equipoAlSaque(e) == 1) e.pts1 to e.pts2 else e.pts2 to e.pts1
    // From 3-3 on, the call is deuce (or golden point), then advantage to whichever team has more
    // points, whoever serves. Below that both scores are words: with 3 for the server and 1 for
    // the receiver it gives cuarenta quince. Indexes stay at 3 or below, because a side reaching 4
    // while the other is under 3 has already won the game.
    return when {
        s == r && s >= 3 -> if (e.tipoPartido == "PUNTO DE ORO") "punto de oro" else "iguales"
        s >= 3 && r >= 3 -> "ventaja " + nombreEquipo(e, if (e.pts1 > e.pts2) 1 else 2)
        s == r -> "${PALABRAS_PUNTOS[s]} iguales"
        else -> "${PALABRAS_PUNTOS[s]} ${PALABRAS_PUNTOS[r]}"
    }
}

/**
 * Gives the digits for one team's half: the raw count in the tie-break. From 3-3 on, the leader
 * shows AD and the other side 40, and equal counts both show 40. Otherwise it is 0, 15, 30 or 40.
 */
fun textoPuntos(e: EstadoPartido, propios: Int, rivales: Int) = when {
    e.enTieBreak -> "$propios"
    propios >= 3 && rivales >= 3 -> if (propios > rivales) "AD" else "40"
    else -> listOf("0", "15", "30", "40")[propios]
}

// Partido terminado, tal como se guarda en el historial
fun partidoGuardado(e: EstadoPartido): PartidoGuardado {
    // Each set entry such as 6-4 becomes [6, 4], so each team's game total is a sum of first or
    // second numbers.
    val juegos = e.historialSets.map { set -> set.split("-").map { it.toInt() } }
    // The id and date come from the moment this runs, and the duration adds only the set
    // durations.
    return PartidoGuardado(
        id = System.currentTimeMillis(), fecha = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date()),
        equipo1 = e.nombreEquipo1, equipo2 = e.nombreEquipo2, resultado = e.historialSets.joinToString(" "),
        duracion = formatoTiempo(e.duracionSets.sum()), ptsE1 = e.puntosTotalesE1, ptsE2 = e.puntosTotalesE2,
        juegosE1 = juegos.sumOf { it[0] }, juegosE2 = juegos.sumOf { it[1] }, breaksE1 = e.breaksE1, breaksE2 = e.breaksE2,
        oroE1 = e.puntosOroGanadosE1, oroE2 = e.puntosOroGanadosE2, setsE1 = e.sets1, setsE2 = e.sets2, tipoPartido = e.tipoPartido
    )
}

/**
 * The trigger parameters are counters; AlSubir makes each rise of one act once. The other
 * callbacks go to the scoreboard's tap areas and undo button.
 */
@Composable
fun MarcadorPadelApp(
    onSpeak: (String) -> Unit, triggerPuntoA: Int, triggerPuntoB: Int, triggerDeshacer: Int,
    onVibrate: () -> Unit, onPuntoA: () -> Unit, onPuntoB: () -> Unit, onDeshacer: () -> Unit
) {
    val context = LocalContext.current
    // Holds the whole match; every screen change and every point replaces it with a copy.
    var estado by remember { mutableStateOf(EstadoPartido()) }
    // Estados anteriores a cada punto, para deshacer
    val anteriores = remember { ArrayList<EstadoPartido>() }
    // Asks the system document picker for an audio file. A cancelled pick returns null and leaves
    // the song unchanged.
    val elegirCancion = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) estado = estado.copy(cancionPersonalizadaUri = uri)
    }

    // Points count only on the scoreboard. The state is pushed before scoring, so undo restores
    // exactly what was shown.
    fun punto(equipo: Int) {
        if (!enMarcador(estado)) return
        anteriores.add(estado)
        val (nuevo, texto) = sumarPunto(estado, equipo, System.currentTimeMillis())
        estado = nuevo
        onVibrate()
        onSpeak(texto)
        // After this point partidoTerminado makes enMarcador false, so a finished match is saved
        // only once.
        if (nuevo.partidoTerminado) HistorialManager.guardarPartido(context, partidoGuardado(nuevo))
    }
    AlSubir(triggerPuntoA) { punto(1) }
    AlSubir(triggerPuntoB) { punto(2) }
    // Undo pops the newest stored state, also only on the scoreboard, so a finished match can't be
    // undone. With an empty stack nothing happens.
    AlSubir(triggerDeshacer) { if (enMarcador(estado) && anteriores.isNotEmpty()) estado = anteriores.removeAt(anteriores.lastIndex) }

    MaterialTheme(darkColorScheme(primary = SportyColors.AccentColor, onPrimary = Color.White)) {
        Surface(Modifier.fillMaxSize(), color = SportyColors.BackgroundConfig, contentColor = Color.White) {
            // The order of these checks sets priority. History is tested before setup and the
            // finished screen, so it can open over them and return to them by clearing its own
            // flag. The warm-up choice stored during setup shows only once configurando is false.
            when {
                estado.mostrandoSplash -> Pantalla {
                    // The splash removes itself after two seconds.
                    LaunchedEffect(Unit) { delay(2000); estado = estado.copy(mostrandoSplash = false) }
                    Text(stringResource(R.string.app_name), fontSize = 48.sp, fontWeight = FontWeight.Bold, color = SportyColors.CyanPP)
                }
                estado.mostrandoHistorial -> Historial { estado = estado.copy(mostrandoHistorial = false) }
                estado.mostrandoSorteo -> Pantalla {
                    Text("SORTEO", fontSize = 32.sp, color = SportyColors.GoldPP)
                    Text("Gana el sorteo: " + nombreEquipo(estado, estado.ganadorSorteo), fontSize = 24.sp)
                    Text("Saca: " + estado.ordenSaque[0], fontSize = 24.sp)
                    Boton("CONTINUAR") { estado = salirConfiguracion(estado) }
                }
                // The picker's result arrives through the launcher above, not through cambiar.
                estado.configurando -> Configuracion(estado, { estado = it }) { elegirCancion.launch(arrayOf("audio/*")) }
                // When the countdown ends or is skipped, the timers start and scoring begins.
                estado.mostrandoCalentamiento -> Calentamiento(estado, onSpeak) { estado = empezarMarcador(estado) }
                estado.partidoTerminado -> Pantalla {
                    Text("PARTIDO TERMINADO", fontSize = 32.sp, color = SportyColors.GoldPP)
                    Text("Ganador: " + nombreEquipo(estado, if (estado.sets1 > estado.sets2) 1 else 2), fontSize = 24.sp)
                    // Rebuilt from the state on each recomposition, for display only; the saved
                    // copy was made when the last point was scored.
                    Estadisticas(partidoGuardado(estado))
                    estado.duracionSets.forEachIndexed { i, d -> Text("Set ${i + 1}: ${formatoTiempo(d)}") }
                    Row {
                        // A new match clears the undo stack and starts from a default state
                        // without the splash.
                        Boton("NUEVO PARTIDO") { anteriores.clear(); estado = EstadoPartido(mostrandoSplash = false) }
                        Boton("HISTORIAL") { estado = estado.copy(mostrandoHistorial = true) }
                    }
                }
                else -> Marcador(estado, onPuntoA, onPuntoB, onDeshacer)
            }
        }
    }
}

// Cada subida del contador es una acción; la primera composición no cuenta
@Composable
private fun AlSubir(contador: Int, accion: () -> Unit) {
    // Holds the last counter value acted on. It starts at the first value, so the first
    // composition triggers nothing.
    val visto = remember { intArrayOf(contador) }
    LaunchedEffect(contador) {
        // Runs the action once for each step of the rise, so a jump from 2 to 4 runs it twice; a
        // lower value runs nothing.
        repeat(contador - visto[0]) { accion() }
        visto[0] = contador
    }
}

/**
 * Gives every full-page screen a centred, scrollable column.
 */
@Composable
private fun Pantalla(contenido: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    Arrangement.Center, Alignment.CenterHorizontally, contenido
)

/**
 * The chosen option is drawn gold on deep blue; the others use the theme's colours.
 */
@Composable
private fun Boton(texto: String, elegido: Boolean = false, onClick: () -> Unit) = Button(
    onClick, Modifier.padding(4.dp),
    colors = if (elegido) ButtonDefaults.buttonColors(SportyColors.GoldPP, SportyColors.DeepBlue) else ButtonDefaults.buttonColors()
) { Text(texto) }

// Fila de opciones; la elegida se resalta
@Composable
private fun Opciones(titulo: String, opciones: List<String>, elegida: Int, onElegir: (Int) -> Unit) {
    Text(titulo, color = SportyColors.YellowLine)
    // Each button reports its own index. An elegida of -1, which indexOf returns for an unknown
    // value, highlights nothing.
    Row { opciones.forEachIndexed { i, o -> Boton(o, i == elegida) { onElegir(i) } } }
}

@Composable
private fun Contador(titulo: String, valor: Int, onCambio: (Int) -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text("$titulo: $valor")
    // Values stay at 1 or more; there is no upper limit.
    Boton("−") { onCambio(maxOf(1, valor - 1)) }
    Boton("+") { onCambio(valor + 1) }
}

/**
 * Each field takes an equal share of its row.
 */
@Composable
private fun RowScope.Campo(etiqueta: String, valor: String, onCambio: (String) -> Unit) =
    OutlinedTextField(valor, onCambio, Modifier.weight(1f).padding(4.dp), label = { Text(etiqueta) }, singleLine = true)

@Composable
private fun Configuracion(e: EstadoPartido, cambiar: (EstadoPartido) -> Unit, onElegirCancion: () -> Unit) = Pantalla {
    // Steps run from 0 to 3 and are shown as 1/4 to 4/4.
    Text("CONFIGURACIÓN ${e.configStep + 1}/4", fontSize = 24.sp, color = SportyColors.GoldPP)
    when (e.configStep) {
        0 -> {
            Row {
                Campo("Equipo 1", e.nombreEquipo1) { cambiar(e.copy(nombreEquipo1 = it)) }
                Campo("Equipo 2", e.nombreEquipo2) { cambiar(e.copy(nombreEquipo2 = it)) }
            }
            Row {
                Campo("Jugador 1", e.p1) { cambiar(e.copy(p1 = it)) }
                Campo("Jugador 2", e.p2) { cambiar(e.copy(p2 = it)) }
            }
            Row {
                Campo("Jugador 3", e.p3) { cambiar(e.copy(p3 = it)) }
                Campo("Jugador 4", e.p4) { cambiar(e.copy(p4 = it)) }
            }
            val modos = listOf("NORMAL", "ALEATORIO")
            // The state stores the option text itself, so the index is looked up for display and
            // written back by position.
            Opciones("Equipos", modos, modos.indexOf(e.modoArmadoEquipos)) { cambiar(e.copy(modoArmadoEquipos = modos[it])) }
        }
        1 -> {
            val modos = listOf("ALEATORIO", "MANUAL")
            Opciones("Puntuación", modos, modos.indexOf(e.modoEleccionPuntuacion)) { cambiar(e.copy(modoEleccionPuntuacion = modos[it])) }
            val tipos = listOf("CLÁSICO", "PUNTO DE ORO")
            // The type can be chosen only in manual scoring mode; in random mode iniciarPartido
            // picks it.
            if (e.modoEleccionPuntuacion == "MANUAL") Opciones("Tipo", tipos, tipos.indexOf(e.tipoPartido)) { cambiar(e.copy(tipoPartido = tipos[it])) }
            Opciones("Formato", listOf("ESTÁNDAR", "PERSONALIZADO"), if (e.esPartidoPersonalizado) 1 else 0) {
                cambiar(e.copy(esPartidoPersonalizado = it == 1))
            }
            // The counters matter only in the custom format; otherwise iniciarPartido replaces
            // them with 6 and 2.
            if (e.esPartidoPersonalizado) {
                Contador("Juegos por set", e.juegosParaSet) { cambiar(e.copy(juegosParaSet = it)) }
                Contador("Sets para ganar", e.setsParaGanar) { cambiar(e.copy(setsParaGanar = it)) }
            }
        }
        2 -> {
            val modos = listOf("AUTOMATICO", "MANUAL")
            Opciones("Sorteo", modos, modos.indexOf(e.modoSorteo)) { cambiar(e.copy(modoSorteo = modos[it])) }
            // Team numbers are 1 and 2 but option indexes are 0 and 1, hence the shift by one.
            if (e.modoSorteo == "MANUAL") Opciones("Empieza sacando", listOf(e.nombreEquipo1, e.nombreEquipo2), e.equipoEmpiezaSacando - 1) {
                cambiar(e.copy(equipoEmpiezaSacando = it + 1))
            }
            // Con equipos aleatorios las parejas no se conocen hasta empezar
            if (e.modoArmadoEquipos == "NORMAL") {
                // primerSaqueE1 and primerSaqueE2 are indexes within each pair; iniciarPartido
                // uses them to order the serve.
                Opciones("Saca primero en ${e.nombreEquipo1}", listOf(e.p1, e.p2), e.primerSaqueE1) { cambiar(e.copy(primerSaqueE1 = it)) }
                Opciones("Saca primero en ${e.nombreEquipo2}", listOf(e.p3, e.p4), e.primerSaqueE2) { cambiar(e.copy(primerSaqueE2 = it)) }
            }
        }
        else -> {
            // The choice is stored straight in mostrandoCalentamiento, which routes to the warm-up
            // screen once setup is left.
            Opciones("Calentamiento", listOf("SIN CALENTAMIENTO", "CALENTAMIENTO"), if (e.mostrandoCalentamiento) 1 else 0) {
                cambiar(e.copy(mostrandoCalentamiento = it == 1))
            }
            if (e.mostrandoCalentamiento) {
                Opciones("Música", listOf("SIN MÚSICA", "CON MÚSICA"), if (e.calentamientoConMusica) 1 else 0) {
                    cambiar(e.copy(calentamientoConMusica = it == 1))
                }
                if (e.calentamientoConMusica) {
                    // Only the last path segment of the chosen URI is shown; with no URI the
                    // bundled track is used.
                    Text("Canción: " + (e.cancionPersonalizadaUri?.lastPathSegment ?: "incluida"))
                    Boton("ELEGIR CANCIÓN", onClick = onElegirCancion)
                }
            }
        }
    }
    Row {
        // Step 0 offers the history instead of going back.
        if (e.configStep > 0) Boton("ATRÁS") { cambiar(e.copy(configStep = e.configStep - 1)) }
        else Boton("HISTORIAL") { cambiar(e.copy(mostrandoHistorial = true)) }
        // The last step replaces SIGUIENTE with EMPEZAR, which builds the match through
        // iniciarPartido.
        if (e.configStep < 3) Boton("SIGUIENTE") { cambiar(e.copy(configStep = e.configStep + 1)) }
        else Boton("EMPEZAR") { cambiar(iniciarPartido(e)) }
    }
}

@Composable
private fun Calentamiento(e: EstadoPartido, onSpeak: (String) -> Unit, onFin: () -> Unit) {
    val context = LocalContext.current
    // The player lives in a state holder shared with the disposer and the volume helpers, so all
    // of them act on the same instance.
    val reproductor = remember { mutableStateOf<MediaPlayer?>(null) }
    // Holds the seconds left; 300 is five minutes.
    var restante by remember { mutableStateOf(300) }
    // The disposer built from the holder runs when this screen leaves composition, whether after
    // SALTAR or after the countdown ends.
    DisposableEffect(Unit) { MediaPlayerDisposer(reproductor) }
    // Runs once each time the screen is entered; leaving composition cancels it and its child
    // coroutines.
    LaunchedEffect(Unit) {
        if (e.calentamientoConMusica) {
            // La canción elegida o la pista incluida; si no se puede reproducir, sin música
            val uri = e.cancionPersonalizadaUri
            // MediaPlayer.create returns null when the source can't be played; apply is then
            // skipped and the warm-up runs without music. A created player loops at 0.15 volume on
            // both channels.
            reproductor.value = (if (uri != null) MediaPlayer.create(context, uri) else MediaPlayer.create(context, R.raw.calentamiento))
                ?.apply { isLooping = true; setVolume(0.15f, 0.15f); start() }
            // Launched as a child coroutine, so it runs beside the countdown instead of holding it
            // up.
            launch { restoreVolumeAfterDelay(reproductor) }
        }
        onSpeak("Empieza el calentamiento: cinco minutos.")
        // Counts down once a second. At 150 seconds left, half of the warm-up, a child coroutine
        // lowers the volume and makes an announcement.
        while (restante > 0) {
            delay(1000)
            restante--
            if (restante == 150) launch { lowerVolumeAndAnnounce(onSpeak, reproductor) }
        }
        // Runs when the count reaches 0; SALTAR calls the same callback early.
        onFin()
    }
    Pantalla {
        Text("CALENTAMIENTO", fontSize = 32.sp, color = SportyColors.GoldPP)
        // Seconds are turned into milliseconds for formatoTiempo, so 300 shows as 05:00.
        Text(formatoTiempo(restante * 1000L), fontSize = 72.sp, fontWeight = FontWeight.Bold)
        Boton("SALTAR", onClick = onFin)
    }
}

@Composable
private fun Marcador(e: EstadoPartido, onPuntoA: () -> Unit, onPuntoB: () -> Unit, onDeshacer: () -> Unit) {
    // A local clock, refreshed every second so the elapsed match time redraws.
    var ahora by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) { ahora = System.currentTimeMillis(); delay(1000) } }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(SportyColors.DarkRow).padding(8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("Sets ${e.sets1}-${e.sets2}  " + e.historialSets.joinToString(" "))
            // The server is the entry for the current game count in the four-player rotation, with
            // the tie-break flagged next to the name.
            Text("Saca: " + e.ordenSaque[e.totalJuegosJugados % 4] + if (e.enTieBreak) "  TIE-BREAK" else "", color = SportyColors.YellowLine)
            // Shows the time elapsed since empezarMarcador set tiempoInicioPartido.
            Text(formatoTiempo(ahora - e.tiempoInicioPartido))
            Boton("DESHACER", onClick = onDeshacer)
        }
        Row(Modifier.weight(1f)) {
            // Team 1's half gets the deep blue background, and each half sends its own callback.
            MitadEquipo(e, 1, Modifier.weight(1f).background(SportyColors.DeepBlue), onPuntoA)
            MitadEquipo(e, 2, Modifier.weight(1f), onPuntoB)
        }
    }
}

// Media pista de un equipo: un toque le da el punto
@Composable
private fun MitadEquipo(e: EstadoPartido, equipo: Int, modifier: Modifier, onPunto: () -> Unit) = Column(
    modifier.fillMaxHeight().clickable(onClick = onPunto).padding(8.dp), Arrangement.SpaceEvenly, Alignment.CenterHorizontally
) {
    Text(nombreEquipo(e, equipo), fontSize = 28.sp, fontWeight = FontWeight.Bold, color = SportyColors.CyanPP)
    Text(if (equipo == 1) "${e.p1} / ${e.p2}" else "${e.p3} / ${e.p4}")
    // Each half passes its own points first, so AD appears on the leading side.
    Text(if (equipo == 1) textoPuntos(e, e.pts1, e.pts2) else textoPuntos(e, e.pts2, e.pts1), fontSize = 72.sp, color = SportyColors.GoldPP)
    Text("Juegos: " + if (equipo == 1) e.juegos1 else e.juegos2, fontSize = 24.sp)
}

@Composable
private fun Estadisticas(p: PartidoGuardado) {
    Text("${p.equipo1} vs ${p.equipo2}: ${p.resultado}", fontWeight = FontWeight.Bold)
    Text("Tiempo: ${p.duracion} · ${p.tipoPartido}")
    Text("Puntos ${p.ptsE1}-${p.ptsE2} · Juegos ${p.juegosE1}-${p.juegosE2} · Breaks ${p.breaksE1}-${p.breaksE2} · Oro ${p.oroE1}-${p.oroE2}")
}

@Composable
private fun Historial(onVolver: () -> Unit) {
    val context = LocalContext.current
    // Loaded once on entering the screen; afterwards it changes only through BORRAR.
    var partidos by remember { mutableStateOf(HistorialManager.obtenerHistorial(context)) }
    Pantalla {
        Text("HISTORIAL", fontSize = 32.sp, color = SportyColors.GoldPP)
        if (partidos.isEmpty()) Text("No hay partidos guardados")
        partidos.forEach { p ->
            Column(Modifier.fillMaxWidth().padding(4.dp).background(SportyColors.CardConfig).padding(8.dp)) {
                Text(p.fecha, color = SportyColors.CyanPP)
                Estadisticas(p)
                // After the match is deleted by id, the list is read again, so the screen shows
                // what is stored.
                Boton("BORRAR") { HistorialManager.eliminarPartido(context, p.id); partidos = HistorialManager.obtenerHistorial(context) }
            }
        }
        Boton("VOLVER", onClick = onVolver)
    }
}
