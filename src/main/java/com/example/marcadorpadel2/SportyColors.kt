package com.example.marcadorpadel2

import androidx.compose.ui.graphics.Color

// --- PALETA DE COLORES ---
object SportyColors {
    /**
     * Literals are 0xAARRGGBB, so the leading FF keeps every color fully opaque.
     */
    val DeepBlue = Color(0xFF003566)
    val DarkRow = Color(0xFF1B263B)
    val CyanPP = Color(0xFF00D4FF)
    val GoldPP = Color(0xFFFFD700)

    // Configuración y Acciones
    val BackgroundConfig = Color(0xFF0D1B2A) // Fondo oscuro
    val AccentColor = Color(0xFF38A3A5)
    val AccentColorLighter = Color(0xFF57CC99)
    val CardConfig = Color(0xFF1B263B)       // Igual que DarkRow
    val YellowLine = Color(0xFFE9FF70)       // Para líneas amarillas
}
