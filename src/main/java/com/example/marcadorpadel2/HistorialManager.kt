/*
 * Keeps a history of finished matches as one JSON array string in private SharedPreferences, with
 * one object per match. Each method reads the whole array, using "[]" when nothing has been saved
 * yet. The two writers build a new string and store it back with apply(). Saving appends at the
 * end, so the stored order is oldest first, and reading turns every object back into a
 * PartidoGuardado, with defaults for any missing field.
 */
package com.example.marcadorpadel2

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object HistorialManager {
    private const val PREFS_NAME = "PadelPrefs"
    private const val KEY_HISTORIAL = "historial_partidos"

    // Guarda el partido que acaba de terminar
    fun guardarPartido(context: Context, partido: PartidoGuardado) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored value that is not a valid JSON array makes the JSONArray constructor throw,
        // here and in the other two methods.
        val historialJsonStr = prefs.getString(KEY_HISTORIAL, "[]")

        val jsonArray = JSONArray(historialJsonStr)
        // These key names must match the keys read back in obtenerHistorial, or the renamed field
        // loads as its default.
        val nuevoPartidoJson = JSONObject().apply {
            put("id", partido.id)
            put("fecha", partido.fecha)
            put("equipo1", partido.equipo1)
            put("equipo2", partido.equipo2)
            put("resultado", partido.resultado)
            put("duracion", partido.duracion)
            put("ptsE1", partido.ptsE1)
            put("ptsE2", partido.ptsE2)
            put("juegosE1", partido.juegosE1)
            put("juegosE2", partido.juegosE2)
            put("breaksE1", partido.breaksE1)
            put("breaksE2", partido.breaksE2)
            put("oroE1", partido.oroE1)
            put("oroE2", partido.oroE2)
            put("setsE1", partido.setsE1)
            put("setsE2", partido.setsE2)
            put("tipoPartido", partido.tipoPartido)
        }

        jsonArray.put(nuevoPartidoJson)

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following obtenerHistorial already sees the new match.
        prefs.edit().putString(KEY_HISTORIAL, jsonArray.toString()).apply()
    }

    // Recupera todo el historial de la memoria
    fun obtenerHistorial(context: Context): List<PartidoGuardado> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val historialJsonStr = prefs.getString(KEY_HISTORIAL, "[]")
        val jsonArray = JSONArray(historialJsonStr)

        val listaPartidos = mutableListOf<PartidoGuardado>()

        for (i in 0 until jsonArray.length()) {
            val json = jsonArray.getJSONObject(i)
            listaPartidos.add(
                PartidoGuardado(
                    id = json.optLong("id", 0L),
                    fecha = json.optString("fecha", ""),
                    equipo1 = json.optString("equipo1", ""),
                    equipo2 = json.optString("equipo2", ""),
                    resultado = json.optString("resultado", ""),
                    duracion = json.optString("duracion", ""),
                    ptsE1 = json.optInt("ptsE1", 0),
                    ptsE2 = json.optInt("ptsE2", 0),
                    juegosE1 = json.optInt("juegosE1", 0),
                    juegosE2 = json.optInt("juegosE2", 0),
                    breaksE1 = json.optInt("breaksE1", 0),
                    breaksE2 = json.optInt("breaksE2", 0),
                    oroE1 = json.optInt("oroE1", 0),
                    oroE2 = json.optInt("oroE2", 0),
                    setsE1 = json.optInt("setsE1", 0),
                    setsE2 = json.optInt("setsE2", 0),
                    tipoPartido = json.optString("tipoPartido", "CLÁSICO")
                )
            )
        }
        // Devolvemos la lista invertida para ver el más reciente arriba primero
        return listaPartidos.reversed()
    }

    /**
     * Removes every entry whose id equals the given one, so duplicate ids all go. An unknown id
     * rewrites the same list, and entries stored without an id read as 0L, so id 0 removes them.
     */
    fun eliminarPartido(context: Context, id: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val historialJsonStr = prefs.getString(KEY_HISTORIAL, "[]")
        val jsonArray = JSONArray(historialJsonStr)
        val nuevoArray = JSONArray()

        for (i in 0 until jsonArray.length()) {
            val jsonObj = jsonArray.getJSONObject(i)
            if (jsonObj.optLong("id", 0L) != id) {
                nuevoArray.put(jsonObj)
            }
        }
        prefs.edit().putString(KEY_HISTORIAL, nuevoArray.toString()).apply()
    }
}
