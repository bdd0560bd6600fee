@file:JvmName("IconsKt")

package com.ixbenix.flagmile.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp

/**
 * Renders an icon given as inner SVG markup (circles/rects/paths on a 24×24
 * grid) as a stroked Canvas path, scaled to [size] and rotated by [rotation]
 * degrees.
 */
@Composable
fun LineIcon(svgBody: String, color: Color, size: Dp, modifier: Modifier = Modifier, rotation: Float = 0f) {
    // Keyed on the markup, so parsing reruns only when svgBody changes, not on every
    // recomposition.
    val path = remember(svgBody) { svgPaths(svgBody) }
    Box(modifier.size(size).rotate(rotation), contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.size(size)) {
            // Path is authored in 24×24 units; scale it onto the canvas size. The stroke is given
            // in the same units, since the scale below applies to it too.
            val scale = this.size.width / 24f
            val stroke = Stroke(
                width = 1.6f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            // The pivot stays at the origin so grid point (0,0) lands on the canvas top-left; a
            // centre pivot would shift the icon.
            scale(scale, pivot = Offset.Zero) {
                drawPath(path, color, style = stroke)
            }
        }
    }
}

/**
 * Minimal SVG parser: handles only `circle` (`cx`, `cy`, `r`), `rect`
 * (`x`, `y`, `width`, `height`, optional `rx`) and `path` (`d`) elements.
 */
private fun svgPaths(svg: String): Path {
    val path = Path()

    // [^/]* stops at the first '/', so an element whose attributes contain '/' is not matched and
    // is dropped.
    val elementRegex = Regex("<(path|circle|rect)\\s+([^/]*)/>")
    elementRegex.findAll(svg).forEach { el ->
        val tag = el.groupValues[1]
        val attrs = Regex("(\\w+)=\"([^\"]*)\"").findAll(el.groupValues[2]).associate { a ->
            a.groupValues[1] to a.groupValues[2]
        }
        when (tag) {
            "circle" -> {
                // A missing attribute throws NullPointerException, and a non-numeric one throws
                // NumberFormatException.
                val cx = attrs["cx"]!!.toFloat()
                val cy = attrs["cy"]!!.toFloat()
                val r = attrs["r"]!!.toFloat()
                // cx=12, cy=8, r=3.75 gives the bounding box 8.25..15.75 × 4.25..11.75.
                path.addOval(Rect(cx - r, cy - r, cx + r, cy + r))
            }
            "rect" -> {
                val x = attrs["x"]!!.toFloat()
                val y = attrs["y"]!!.toFloat()
                val w = attrs["width"]!!.toFloat()
                val h = attrs["height"]!!.toFloat()
                // Without rx the corners are square. rx is used for both corner radii, and ry is
                // never read.
                val rx = attrs["rx"]?.toFloat() ?: 0f
                path.addRoundRect(RoundRect(x, y, x + w, y + h, rx, rx))
            }
            "path" -> {
                // A path with no d attribute adds nothing.
                val d = attrs["d"] ?: ""
                path.addPath(PathParser().parsePathString(d).toPath())
            }
        }
    }

    path.fillType = PathFillType.NonZero
    return path
}
