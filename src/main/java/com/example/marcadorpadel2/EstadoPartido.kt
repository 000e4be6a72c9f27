/*
 * Holds the complete state of a padel scoreboard as one immutable value: screen flags, setup
 * choices, player and team names, the running score, tie-break flag, timings and per-team
 * statistics. Every field has a default, so the no-argument constructor gives the starting state:
 * splash shown, configuration active, six games per set, two sets to win and all counters at zero.
 */
package com.example.marcadorpadel2

import android.net.Uri

/**
 * As a data class it gets structural equals and copy, so a change means building a new instance
 * with copy rather than mutating fields. The mode and match-type fields are plain strings with no
 * checking here, so any text is accepted. A null cancionPersonalizadaUri means no custom song has
 * been chosen.
 */
data class EstadoPartido(
    val mostrandoSplash: Boolean = true,
    val mostrandoHistorial: Boolean = false,

    // Control de flujo de menú
    val configStep: Int = 0,
    val modoArmadoEquipos: String = "NORMAL",
    val modoEleccionPuntuacion: String = "ALEATORIO",
    val modoSorteo: String = "AUTOMATICO",
    val mostrandoSorteo: Boolean = false,

    // Calentamiento Opcional con Música
    val mostrandoCalentamiento: Boolean = false,
    val calentamientoConMusica: Boolean = false,
    val cancionPersonalizadaUri: Uri? = null,

    // Parámetros de configuración de partido
    val configurando: Boolean = true,
    val partidoTerminado: Boolean = false,
    val tipoPartido: String = "CLÁSICO",
    val esPartidoPersonalizado: Boolean = false,
    val juegosParaSet: Int = 6,
    val setsParaGanar: Int = 2,

    // Jugadores y Equipos
    val nombreEquipo1: String = "EQUIPO A",
    val nombreEquipo2: String = "EQUIPO B",
    val p1: String = "Jugador 1",
    val p2: String = "Jugador 2",
    val p3: String = "Jugador 3",
    val p4: String = "Jugador 4",
    val primerSaqueE1: Int = 0,
    val primerSaqueE2: Int = 0,
    val equipoEmpiezaSacando: Int = 1,
    val ganadorSorteo: Int = 1,
    val ordenSaque: List<String> = emptyList(),

    // Marcador
    val pts1: Int = 0,
    val pts2: Int = 0,
    val juegos1: Int = 0,
    val juegos2: Int = 0,
    val sets1: Int = 0,
    val sets2: Int = 0,
    val historialSets: List<String> = emptyList(),
    val totalJuegosJugados: Int = 0,

    // Estado Tie-Break
    val enTieBreak: Boolean = false,

    // Tiempos
    val tiempoInicioPartido: Long = 0L,
    val tiempoInicioSetActual: Long = 0L,
    val tiempoInicioJuegoActual: Long = 0L,
    val duracionSets: List<Long> = emptyList(),
    val duracionesJuegos: List<Long> = emptyList(),

    // --- ESTADÍSTICAS DETALLADAS ---
    val breaksE1: Int = 0,
    val breaksE2: Int = 0,
    val puntosTotalesE1: Int = 0,
    val puntosTotalesE2: Int = 0,
    val puntosOroGanadosE1: Int = 0,
    val puntosOroGanadosE2: Int = 0
)
