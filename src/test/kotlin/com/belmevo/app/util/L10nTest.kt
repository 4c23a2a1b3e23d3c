/*
 * Checks that L10n.setLanguage switches every text and flag at once, and that a null or empty
 * choice falls back to the default Locale. Both tests change process-wide state, so restore puts
 * back the saved default locale and English after each test.
 */
package com.belmevo.app.util

import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class L10nTest {
    private val locale = Locale.getDefault()

    @After
    fun restore() {
        Locale.setDefault(locale)
        L10n.setLanguage("en")
    }

    @Test
    fun settingTheLanguageSwitchesEveryTextAtOnce() {
        L10n.setLanguage("zh")
        assertTrue(L10n.isZh && L10n.isZh())
        assertEquals("zh", L10n.languageFlow.value)
        assertEquals("取消", L10n.cancel)
        assertEquals("电脑互通", L10n.ComputerLink.title)
        assertEquals("06-05 · 语音 3字 · 编程 12轮", L10n.usageHeatDetail("06-05", 3, 12))

        L10n.setLanguage("en")
        assertFalse(L10n.isZh || L10n.isZh())
        assertEquals("Cancel", L10n.cancel)
        assertEquals("Computer Link", L10n.ComputerLink.title)
    }

    @Test
    fun noSavedChoiceFollowsTheSystemLocale() {
        // The zh-Hant-HK tag still gives isZh, and null and empty both count as no saved choice.
        Locale.setDefault(Locale.forLanguageTag("zh-Hant-HK"))
        L10n.setLanguage(null)
        assertTrue(L10n.isZh())
        Locale.setDefault(Locale.US)
        L10n.setLanguage("")
        assertFalse(L10n.isZh())
        // A saved choice wins over the locale.
        L10n.setLanguage("zh")
        assertTrue(L10n.isZh())
    }
}
