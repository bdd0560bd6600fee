/*
 * Renders SettingsMenu with the dark tokens into an 800×1000 px off-screen scene and writes it as
 * a PNG. The output path is the first argument, or target/settings-menu.png.
 */
package com.ixbenix.flagmile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import java.io.File
import org.jetbrains.skia.EncodedImageFormat

/** Example: composes the settings menu in the dark palette and writes what it draws to a PNG. */
fun main(args: Array<String>) {
    // Taking the absolute file gives a bare file name a parent directory, which mkdirs needs.
    val out = File(args.firstOrNull() ?: "target/settings-menu.png").absoluteFile
    // At density 2 the menu lays out in 400×500 dp.
    val scene = ImageComposeScene(800, 1000, Density(2f)) {
        Box(Modifier.fillMaxSize().background(Tokens.DARK.bg).padding(8.dp)) {
            SettingsMenu(Tokens.DARK, "English", onOpen = { println("open $it") }, onPickLanguage = { println("pick language") })
        }
    }
    // The scene is closed in finally, even if encoding fails.
    val png = try { scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes } finally { scene.close() }
    out.parentFile.mkdirs()
    out.writeBytes(png)
    println(out.path)
}
