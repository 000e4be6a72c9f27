package com.example.marcadorpadel2

// =========================================================================
// DATA CLASS (guarda tanto breaks como oros por lado)
// =========================================================================
data class PartidoGuardado(
    val id: Long,
    val fecha: String,
    val equipo1: String,
    val equipo2: String,
    val resultado: String,
    val duracion: String,
    val ptsE1: Int, val ptsE2: Int,
    val juegosE1: Int, val juegosE2: Int,
    val breaksE1: Int, val breaksE2: Int,
    val oroE1: Int, val oroE2: Int,
    val setsE1: Int, val setsE2: Int,
    val tipoPartido: String
)
