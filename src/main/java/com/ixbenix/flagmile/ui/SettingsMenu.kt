/*
 * Builds the settings screen as a column of tappable rows. SettingsMenu renders the fixed
 * SETTINGS_MENU entries through MenuRow and reports a tap with that entry's key via onOpen. It
 * inserts a language row before the final entry, which reports through onPickLanguage instead and
 * shows languageName as its subtitle. MenuRow lays out one row: an icon tile, a title, a one-line
 * subtitle and a trailing chevron, all coloured from the passed tokens.
 */
package com.ixbenix.flagmile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Order matters, because SettingsMenu shows whichever entry is listed last below the language row;
 * each key is the value that onOpen receives.
 */
val SETTINGS_MENU = listOf(
  MenuItem("account", "Account", "Your Beepster account, email language, sign out", Icons.user),
  MenuItem("voice", "Voice control", "Hands-free, wake word, smart understanding", Icons.mic),
  MenuItem("sensors", "Sensors", "GPS, Bluetooth, weather, simulator", Icons.sensors),
  MenuItem("alerts", "Alerts & units", "Vibrate, beep, speak, notifications, metric or imperial", Icons.bell),
  MenuItem("look", "Appearance", "Dark or light, accent colour, map style", Icons.sun),
  MenuItem("app", "Get the app & about", "Android app, iPhone tips, version, privacy", Icons.download),
)

@Composable
fun SettingsMenu(tokens: Tokens, languageName: String, onOpen: (String) -> Unit, onPickLanguage: () -> Unit) {
  Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
    // SETTINGS_MENU must stay non-empty, since last() below throws on an empty list.
    for (m in SETTINGS_MENU.dropLast(1)) {
      // Each lambda captures its own m, so tapping the second row calls onOpen("voice").
      MenuRow(tokens, m.icon, m.title, m.subtitle) { onOpen(m.key) }
    }
    // The language row sits just above the last menu entry.
    MenuRow(tokens, Icons.globe, "Language", languageName) { onPickLanguage() }
    val last = SETTINGS_MENU.last()
    MenuRow(tokens, last.icon, last.title, last.subtitle) { onOpen(last.key) }
  }
}

@Composable
fun MenuRow(tokens: Tokens, icon: String, title: String, subtitle: String, onClick: () -> Unit) {
  // clip comes before clickable so the press feedback stays inside the 14dp rounded shape, and
  // padding comes after clickable so the padded margin is also tappable.
  Row(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(start = 8.dp, top = 11.dp, end = 10.dp, bottom = 11.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(tokens.tile), contentAlignment = Alignment.Center) {
      LineIcon(icon, tokens.text, 22.dp)
    }
    Spacer(Modifier.width(12.dp))
    // weight(1f) gives the text all width left after the 34dp tile, the 12dp gap and the chevron,
    // which keeps the chevron at the right edge; long subtitles end in an ellipsis.
    Column(Modifier.weight(1f)) {
      Text(title, style = TextStyle(fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.5.sp), color = tokens.text)
      Text(subtitle, style = TextStyle(fontSize = 12.9.sp, lineHeight = 18.7.sp), color = tokens.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    LineIcon(Icons.chevron, tokens.faint, 18.dp, rotation = -90f)
  }
}
