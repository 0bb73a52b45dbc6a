/*
 * Starts the keyboard in a field and checks its first status line. It then types Bangla and, after
 * the language key, English on the typing panel, and ends with the mic panel's space key, all into
 * one field.
 */
package com.bravotor.bololikho

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test fun keyboardStartsInAFieldAndKeysOnBothPanelsType() {
        val h = Host()
        assertEquals("মাইকে চাপ দিয়ে বলুন (বাংলা + English) — লেখা এখানেই বসবে", h.status)
        h.press("⌨ টাইপ")
        "আমি২".forEach { c -> h.press(c.toString()) }
        h.press("␣ স্পেস")
        h.press("English")
        "Hi 5".forEach { c -> if (c == ' ') h.press("␣ স্পেস") else h.press(c.toString()) }
        h.press("🎙 মাইক")
        h.press("␣ স্পেস")
        assertEquals("আমি২ Hi 5 ", h.text)
    }
}
