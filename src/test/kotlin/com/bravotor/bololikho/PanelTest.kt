/*
 * Checks the typing and mic panels through Host's visible buttons. It covers the language key,
 * backspace, the enter keys and the keyboard-switch keys. It also covers the mic button's saved
 * size and colour, and the mic during and after the 3-day trial kept by License. Buttons are found
 * by label and must be visible all the way up the view tree, so a hidden panel's keys do not
 * count.
 */
package com.bravotor.bololikho

import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import com.android.internal.view.IInputMethodManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import standin.Host
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PanelTest {

    /**
     * button throws when no visible button has the label; runCatching turns that into false.
     */
    private fun shown(h: Host, label: String) = runCatching { h.button(label) }.isSuccess

    /**
     * The cursor goes to the end so backspace works on the last characters.
     */
    private fun type(h: Host, text: String) { h.field.setText(text); h.field.setSelection(text.length) }

    @Test fun languageKeyFlipsRowsDigitsAndItsLabelBothWays() {
        val h = Host()
        h.press("⌨ টাইপ")
        h.press("English")
        // On English the key shows বাংলা, the digit row is Latin and Latin letters appear, while
        // Bangla digits and letters are hidden.
        assertTrue(shown(h, "বাংলা") && shown(h, "1") && shown(h, "q"))
        assertTrue(!shown(h, "১") && !shown(h, "ক") && !shown(h, "English"))
        h.press("বাংলা")
        assertTrue(shown(h, "English") && shown(h, "১") && !shown(h, "1"))
    }

    @Test fun backspaceDeletesACharAndLongPressTheLastWordOnBothPanels() {
        val h = Host()
        // The first pass runs on the mic panel shown at start, the second on the typing panel;
        // each pass ends by switching.
        for (nextPanel in listOf("⌨ টাইপ", "🎙 মাইক")) {
            type(h, "ami bhat  ")
            // Trace: ami bhat plus two spaces loses the trailing spaces and bhat, keeping the
            // space after ami.
            h.longPress("⌫")
            assertEquals("ami ", h.text)
            h.press("⌫")
            assertEquals("ami", h.text)
            h.longPress("⌫")
            assertEquals("", h.text)
            h.press(nextPanel)
        }
        // Back on the mic panel, a long press leaves a field of only spaces as it is.
        type(h, "   ")
        h.longPress("⌫")
        assertEquals("   ", h.text)
    }

    @Test fun enterSendsTheFieldsActionOrAnEnterKey() {
        val search = Host(imeOptions = EditorInfo.IME_ACTION_SEARCH)
        val actions = mutableListOf<Int>()
        search.field.setOnEditorActionListener { _, id, _ -> actions += id; true }
        // Both enter keys send the field's action when it has one.
        search.press("⏎ এন্টার")
        search.press("⌨ টাইপ"); search.press("⏎")
        assertEquals(listOf(EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEARCH), actions)

        val plain = Host(imeOptions = EditorInfo.IME_ACTION_NONE)
        val keys = mutableListOf<Int>()
        // Returning false leaves the key to the EditText, which inserts a new line for each Enter.
        plain.field.setOnKeyListener { _, code, e -> if (code == KeyEvent.KEYCODE_ENTER) keys += e.action; false }
        plain.press("⏎ এন্টার")
        plain.press("⌨ টাইপ"); plain.press("⏎")
        assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), keys)
        assertEquals("\n\n", plain.text)
    }

    @Test fun switchKeysAskForTheInputMethodPicker() {
        val invoker = "android.view.inputmethod.IInputMethodManagerGlobalInvoker"
        var asked = 0
        // A proxy for the system input method manager that counts picker requests and returns null
        // from every call.
        val system = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInputMethodManager::class.java)) { _, m, _ ->
            if (m.name == "showInputMethodPickerFromClient") asked++; null
        }
        val before = ReflectionHelpers.getStaticField<Any>(Class.forName(invoker), "sServiceCache")
        // The proxy is swapped into the invoker's static service cache and restored in finally, so
        // later tests get the original.
        ReflectionHelpers.setStaticField(Class.forName(invoker), "sServiceCache", system)
        try {
            val h = Host()
            h.press("কীবোর্ড বদলান")
            h.press("⌨ টাইপ"); h.press("কীবোর্ড বদলান (Gboard)")
        } finally { ReflectionHelpers.setStaticField(Class.forName(invoker), "sServiceCache", before) }
        assertEquals(2, asked)
    }

    @Test fun savedButtonSizeAndColourApplyAtEachStartWhileIdle() {
        val h = Host(mapOf("button_size" to 40, "color" to 1))
        val mic = h.button("🎙")
        val density = h.ctx.resources.displayMetrics.density
        fun look() = mic.layoutParams.width to (mic.background as GradientDrawable).color!!.defaultColor
        // Width follows size + 28 dp, so 40 gives 68 dp and 20 gives 48 dp; the colour is the ARGB
        // of COLORS at the saved index, as an Int.
        assertEquals((68 * density).toInt() to Prefs.COLORS[1].second.toInt(), look())
        h.ctx.getSharedPreferences("bololikho", 0).edit().putInt("button_size", 20).putInt("color", 2).commit()
        // A new start re-reads the saved size and colour while the engine is idle.
        h.service.onStartInputView(EditorInfo(), false)
        assertEquals((48 * density).toInt() to Prefs.COLORS[2].second.toInt(), look())
    }

    @Test fun micStartsWhileTheTrialLastsAndARestartKeepsItsRecordingColour() {
        val h = Host()
        val mic = h.button("🎙")
        // A long press starts recording; 200 ms covers the 150 ms after which the button's look
        // follows the engine.
        mic.performLongClick(); h.run(200)
        assertEquals(VoiceEngine.State.RECORDING, h.engine.state)
        h.service.onStartInputView(EditorInfo(), false)
        // A restart while recording keeps the recording colour instead of applying the saved one.
        assertEquals(0xFF9E2B25.toInt(), (mic.background as GradientDrawable).color!!.defaultColor)
    }

    @Test fun afterThreeDaysTheMicOnlyShowsTheTrialEndedMessageAndTypingStillWorks() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("license", 0).edit()
            .putLong("first_use", System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000 - 60_000).commit()
        val h = Host()
        assertTrue(h.status.startsWith("ট্রায়াল শেষ — মাইক বন্ধ।"))
        val ended = "৩ দিনের ট্রায়াল শেষ। মাইক আবার চালু করতে বলে লিখো অ্যাপ খুলে লাইসেন্স key বসিয়ে “সক্রিয় করুন” চাপুন।"
        h.press("🎙"); h.run(200)
        assertEquals(ended to VoiceEngine.State.IDLE, h.status to h.engine.state)
        h.longPress("🎙"); h.run(200)
        assertEquals(ended to VoiceEngine.State.IDLE, h.status to h.engine.state)
        // Neither the press nor the long press leaves a recording.
        assertEquals(0, Prefs.queueDir(h.ctx).listFiles().orEmpty().size)
        h.press("⌨ টাইপ"); h.press("ক")
        // The trial does not block typing.
        assertEquals("ক", h.text)
    }
}
