/*
 * Defines fixed, fully opaque accent colors as Compose ARGB constants. A nested object redefines
 * five of the eleven accents under the same names, so callers pick a shade by qualifying the name.
 */
package com.ixbenix.flagmile.ui

import androidx.compose.ui.graphics.Color

// Accent palette; LightOverride holds alternative shades for some of these accents.
object Bright {
    val red = Color(0xFFFF3B30)
    val orange = Color(0xFFFF9500)
    val yellow = Color(0xFFFFCC00)
    val green = Color(0xFF34C759)
    val teal = Color(0xFF30B0C7)
    val blue = Color(0xFF0A84FF)
    val indigo = Color(0xFF5E5CE6)
    val purple = Color(0xFFBF5AF2)
    val pink = Color(0xFFFF2D55)
    val brand = Color(0xFFFF6A2B)
    val brandText = Color(0xFFFF7A3D)

    /**
     * Red, orange, yellow, green, teal and pink have no entry here, so only the outer value exists
     * for them.
     */
    object LightOverride {
        val blue = Color(0xFF007AFF)
        val indigo = Color(0xFF5856D6)
        val purple = Color(0xFFAF52DE)
        val brand = Color(0xFFE4531A)
        val brandText = Color(0xFFD9480F)
    }
}
