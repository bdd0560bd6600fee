/*
 * Defines two fixed color palettes for Compose UI, a dark one and a light one, as instances of one
 * data class whose fields name roles such as background, translucent layers, borders, text levels
 * and error color. Many layer and border colors are the foreground color at low alpha, so they
 * tint whatever lies beneath them. Callers pick DARK or LIGHT and read its fields. Both palettes
 * keep the default radius of 22.
 */
package com.ixbenix.flagmile.ui

import androidx.compose.ui.graphics.Color

/**
 * Every field except radius must be passed. Because this is a data class, copy(...) can build a
 * variant palette that changes only a few roles.
 */
data class Tokens(
    val fg: Color,
    val bg: Color,
    val glass: Color,
    val glass2: Color,
    val glass3: Color,
    val edge: Color,
    val edge2: Color,
    val tile: Color,
    val text: Color,
    val muted: Color,
    val faint: Color,
    val white: Color,
    val ink: Color,
    val bad: Color,
    val headerBg: Color,
    val floatBg: Color,
    val menuBg: Color,
    val primaryHover: Color,
    val shadow: Color,
    val radius: Int = 22,
) {
    companion object {
        /**
         * Replaces the alpha rather than scaling it, so fgA(white, 0.045f) gives white at 4.5%
         * opacity.
         */
        private fun fgA(fg: Color, a: Float): Color = fg.copy(alpha = a)

        /**
         * The alpha of glass, glass2 and glass3 rises from 0.045 to 0.11, so higher layers look
         * lighter over the near-black bg. muted and faint use the same off-white as text at 0.52
         * and 0.30 alpha.
         */
        val DARK = Tokens(
            fg = Color(0xFFFFFFFF),
            bg = Color(0xFF07080B),
            glass = fgA(Color(0xFFFFFFFF), 0.045f),
            glass2 = fgA(Color(0xFFFFFFFF), 0.075f),
            glass3 = fgA(Color(0xFFFFFFFF), 0.11f),
            edge = fgA(Color(0xFFFFFFFF), 0.085f),
            edge2 = fgA(Color(0xFFFFFFFF), 0.16f),
            tile = fgA(Color(0xFFFFFFFF), 0.09f),
            text = Color(0xFFF4F5F7),
            muted = Color(244, 245, 247).copy(alpha = 0.52f),
            faint = Color(244, 245, 247).copy(alpha = 0.30f),
            white = Color(0xFFFFFFFF),
            ink = Color(0xFF0A0B0E),
            bad = Color(0xFFFF8A8A),
            headerBg = Color(30, 33, 42).copy(alpha = 0.92f),
            floatBg = Color(22, 24, 30).copy(alpha = 0.76f),
            menuBg = Color(0xFF15171C),
            primaryHover = Color(0xFFE9EAEE),
            shadow = Color(0, 0, 0).copy(alpha = 0.85f),
        )

        /**
         * The white and ink roles are inverted here: white holds near-black and ink holds pure
         * white. The glass layers are white at 0.62 and 0.85 alpha, then fully opaque, instead of
         * a foreground tint.
         */
        val LIGHT = Tokens(
            fg = Color(0xFF0E1014),
            bg = Color(0xFFECEEF2),
            glass = Color.White.copy(alpha = 0.62f),
            glass2 = Color.White.copy(alpha = 0.85f),
            glass3 = Color.White,
            edge = fgA(Color(0xFF0E1014), 0.09f),
            edge2 = fgA(Color(0xFF0E1014), 0.18f),
            tile = fgA(Color(0xFF0E1014), 0.06f),
            text = Color(0xFF0F1115),
            muted = Color(0xFF0F1115).copy(alpha = 0.58f),
            faint = Color(0xFF0F1115).copy(alpha = 0.36f),
            white = Color(0xFF0F1115),
            ink = Color(0xFFFFFFFF),
            bad = Color(0xFFC62F2F),
            headerBg = Color(214, 218, 226).copy(alpha = 0.94f),
            floatBg = Color.White.copy(alpha = 0.90f),
            menuBg = Color.White,
            primaryHover = Color(0xFF2A2D33),
            shadow = Color(30, 36, 48).copy(alpha = 0.20f),
        )
    }
}
