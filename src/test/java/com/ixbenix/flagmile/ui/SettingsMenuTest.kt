/*
 * Composes SettingsMenu in the dark palette with "Deutsch" as the current language. It then checks
 * the order of the rows by their top edges and checks which callback each tap reaches.
 */
package com.ixbenix.flagmile.ui

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class SettingsMenuTest {
    @get:Rule val rule = createComposeRule()

    @Test fun rowsInOrderWithLanguageAboveTheLastAndTapsCallBack() {
        val opened = ArrayList<String>()
        var languagePicks = 0
        rule.setContent { SettingsMenu(Tokens.DARK, "Deutsch", { opened += it }, { languagePicks++ }) }

        // The expected order is the SETTINGS_MENU rows with the Language row placed just before
        // the last one.
        val titles = SETTINGS_MENU.dropLast(1).map { it.title } + "Language" + SETTINGS_MENU.last().title
        // Each row merges its texts into one tappable node: these are the rows' tops.
        val tops = titles.map { rule.onNodeWithText(it).getUnclippedBoundsInRoot().top }
        assertTrue(tops.zipWithNext().all { (upper, lower) -> upper < lower })
        val language = rule.onNodeWithText("Deutsch").getUnclippedBoundsInRoot().top
        // The current language name sits in the Language row, so it shares that row's top.
        assertEquals(tops[titles.size - 2], language)

        SETTINGS_MENU.forEach { rule.onNodeWithText(it.title).performClick() }
        // Each row passes its key to onOpen, in menu order, and none of these taps counts as a
        // language pick.
        assertEquals(SETTINGS_MENU.map { it.key }, opened)
        assertEquals(0, languagePicks)
        rule.onNodeWithText("Deutsch").performClick()
        assertEquals(1, languagePicks)
        // Tapping the language row adds no open.
        assertEquals(SETTINGS_MENU.size, opened.size)
    }
}
