/*
 * Renders LineIcon off-screen at 48×48 px with density 1, so one dp is one pixel, and checks the
 * alpha of chosen pixels. Grid units are doubled. For example, a circle at 12,12 with radius 6
 * lands at centre 24,24 with radius 12, so 36,24 and 24,12 are inked and the centre is not.
 */
package com.ixbenix.flagmile.ui

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.jetbrains.skia.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Test

/** A 48 px icon: the 24-unit grid at scale 2, strokes 3.2 px wide. */
class LineIconTest {
    private fun draw(svg: String, rotation: Float = 0f): Bitmap {
        val scene = ImageComposeScene(48, 48, Density(1f)) { LineIcon(svg, Color.Red, 48.dp, rotation = rotation) }
        // Closing in finally releases the scene even if rendering fails.
        try { return Bitmap.makeFromImage(scene.render()) } finally { scene.close() }
    }

    /** Which of the given pixels the stroke covers. */
    private fun Bitmap.inked(vararg px: Pair<Int, Int>) = px.map { (x, y) -> (getColor(x, y) ushr 24) > 128 }

    @Test fun circleRectAndPathWhereTheMarkupPutsThem() {
        assertEquals(listOf(true, true, false), draw("""<circle cx="12" cy="12" r="6"/>""").inked(36 to 24, 24 to 12, 24 to 24))
        assertEquals(listOf(true, true), draw("""<rect x="4" y="4" width="16" height="16"/>""").inked(8 to 24, 8 to 8))
        // rx="4" rounds the corners, so the corner pixel at 8,8 stays clear.
        assertEquals(listOf(true, false), draw("""<rect x="4" y="4" width="16" height="16" rx="4"/>""").inked(8 to 24, 8 to 8))
        // The path M4 20h16 becomes a line at y 40, from x 8 to x 40.
        assertEquals(listOf(true, false), draw("""<path d="M4 20h16"/>""").inked(24 to 40, 24 to 30))
        assertEquals(listOf(true, true, true), draw(Icons.user).inked(24 to 9, 24 to 25, 10 to 40))
    }

    @Test fun rotationTurnsIt() {
        val up = """<path d="M12 3v6"/>"""
        assertEquals(listOf(true, false), draw(up).inked(24 to 12, 36 to 24))
        // The stroke runs from y 6 to 18 at x 24. Turned 90° clockwise about the centre, it lies
        // along y 24 from x 30 to 42.
        assertEquals(listOf(false, true), draw(up, rotation = 90f).inked(24 to 12, 36 to 24))
    }
}
