/*
 * Provides an on-screen input method whose main panel records speech through a VoiceEngine and
 * commits the recognized text into whatever field is focused, with a typed Bangla/English panel as
 * a fallback. The service builds both panels once in onCreateInputView and switches between them
 * by visibility. The engine reports back through the VoiceListener callbacks, and each callback is
 * posted to the main handler before it touches views or the input connection. The mic button's
 * look follows engine.state, which updateMic reads after a short delay.
 */
package com.bravotor.bololikho

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * The engine is created in onCreate and destroyed in onDestroy, so it exists for the whole life of
 * the service and any view that calls it.
 */
class KeyboardService : InputMethodService(), VoiceListener {

    private lateinit var engine: VoiceEngine
    /**
     * Every view update and text commit made from a listener callback goes through this handler,
     * so it runs on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    private var statusView: TextView? = null
    private var micButton: Button? = null
    /**
     * Chooses Bangla or English rows in the typing panel. It lives on the service, so a rebuilt
     * typing box reads the current value.
     */
    private var typingLangBn = true
    private var voiceBox: LinearLayout? = null
    private var typingBox: LinearLayout? = null

    override fun onCreate() {
        super.onCreate()
        engine = VoiceEngine(this, this)
    }

    override fun onDestroy() {
        engine.destroy()
        super.onDestroy()
    }

    /**
     * Truncates toward zero, so dp(12) at density 2.75 gives 33 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun roundBg(color: Int, radiusDp: Int = 16) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radiusDp).toFloat()
    }

    override fun onCreateInputView(): View {
        // Picks the saved colour entry by index and uses its second component as the accent.
        val accent = Prefs.COLORS[Prefs.getColorIndex(this)].second.toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFFFF8EC.toInt())
            setPadding(dp(12), dp(10), dp(12), dp(12))
        }

        // শুধু ভয়েস প্যানেল
        voiceBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(voiceBox)

        statusView = TextView(this).apply {
            text = "মাইকে চাপ দিয়ে বলুন (বাংলা + English) — লেখা এখানেই বসবে"
            textSize = 15f
            setTextColor(0xFF083B2C.toInt())
            gravity = Gravity.CENTER
            minLines = 2
            setPadding(dp(8), dp(4), dp(8), dp(8))
        }
        voiceBox!!.addView(statusView)

        // The diameter in dp is the saved button size plus 28. A saved 60 gives 88 dp with a
        // corner radius of 44, which makes a circle.
        val micSize = Prefs.getButtonSize(this) + 28
        micButton = Button(this).apply {
            text = "🎙"
            textSize = 34f
            setTextColor(0xFFFFFFFF.toInt())
            background = roundBg(accent, micSize / 2)
            layoutParams = LinearLayout.LayoutParams(dp(micSize), dp(micSize)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            // A tap starts live recognition. A long press starts a queued recording instead, and
            // returning true stops the tap from also firing.
            setOnClickListener { engine.start(); updateMic() }
            setOnLongClickListener { engine.startQueueRecording(); updateMic(); true }
        }
        voiceBox!!.addView(micButton)

        val hint = TextView(this).apply {
            text = "লম্বা চাপ = রেকর্ড জমা রাখা (পরে Gemini দিয়ে লেখা)"
            textSize = 12f
            setTextColor(0xFF666666.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(6), 0, dp(8))
        }
        voiceBox!!.addView(hint)

        // ব্যবহারিক বোতামের সারি
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
        }
        row.addView(key("⌨ টাইপ") { showTyping(true) })
        row.addView(key("কীবোর্ড বদলান") {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
        })
        // A weight of 1.6 makes the space key wider than its 1.0 neighbours, because every key
        // shares the row width.
        row.addView(key("␣ স্পেস", 1.6f) { currentInputConnection?.commitText(" ", 1) })
        row.addView(key("⌫") {
            currentInputConnection?.deleteSurroundingText(1, 0)
        }.apply { setOnLongClickListener { deleteWords(); true } })
        row.addView(key("⏎ এন্টার") { sendEnter() })
        voiceBox!!.addView(row)

        // টাইপ প্যানেল (শুরুতে লুকানো)
        typingBox = buildTypingBox()
        // The typing panel starts hidden, so the input view opens on the voice panel.
        typingBox!!.visibility = View.GONE
        root.addView(typingBox)

        return root
    }

    /**
     * A width of 0 together with the weight lets the row share its width in proportion to each
     * key's weight.
     */
    private fun key(label: String, weight: Float = 1f, action: () -> Unit): Button =
        Button(this).apply {
            text = label; textSize = 16f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(0xFF083B2C.toInt())
            background = roundBg(0xFFEADFC8.toInt(), 12)
            layoutParams = LinearLayout.LayoutParams(0, dp(52), weight).apply {
                setMargins(dp(4), 0, dp(4), 0)
            }
            setOnClickListener { action() }
        }

    /**
     * Exactly one of the two panels is visible at a time.
     */
    private fun showTyping(show: Boolean) {
        typingBox?.visibility = if (show) View.VISIBLE else View.GONE
        voiceBox?.visibility = if (show) View.GONE else View.VISIBLE
    }

    // ── টাইপ প্যানেল: সাধারণ কীবোর্ড লেআউট, বাংলা + English ─────────
    private fun buildTypingBox(): LinearLayout {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // বাংলা বর্ণমালা (চলিত কীবোর্ডের মতো ১০-১০ চাবি)
        val bnRows = listOf(
            listOf("অ","আ","ই","ঈ","উ","ঊ","এ","ঐ","ও","ঔ"),
            listOf("ক","খ","গ","ঘ","ঙ","চ","ছ","জ","ঝ","ঞ"),
            listOf("ট","ঠ","ড","ঢ","ণ","ত","থ","দ","ধ","ন"),
            listOf("প","ফ","ব","ভ","ম","য","র","ল","শ","ষ"),
            listOf("স","হ","ড়","ঢ়","য়","া","ি","ী","ু","ূ"),
            listOf("ৃ","ে","ৈ","ো","ৌ","ং","ঃ","ঁ","্","।")
        )
        val enRows = listOf(
            listOf("q","w","e","r","t","y","u","i","o","p"),
            listOf("a","s","d","f","g","h","j","k","l","@"),
            listOf("z","x","c","v","b","n","m",".",",","?"),
            listOf("A","B","C","D","E","F","G","H","I","J"),
            listOf("K","L","M","N","O","P","Q","R","S","T"),
            listOf("U","V","W","X","Y","Z","-","_","/","#")
        )
        val numRow = listOf("১","২","৩","৪","৫","৬","৭","৮","৯","০")
        val numRowEn = listOf("1","2","3","4","5","6","7","8","9","0")

        // Each button captures its own string and commits it as-is, so vowel signs and the hasant
        // are inserted as single code points.
        fun charRow(chars: List<String>): LinearLayout =
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                chars.forEach { c ->
                    addView(keyBtn(c) { currentInputConnection?.commitText(c, 1) })
                }
            }

        val rowsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Reads typingLangBn on each call. It always puts the digit row first, then six rows of
        // ten keys.
        fun renderRows() {
            rowsBox.removeAllViews()
            rowsBox.addView(charRow(if (typingLangBn) numRow else numRowEn))
            val rows = if (typingLangBn) bnRows else enRows
            rows.forEach { rowsBox.addView(charRow(it)) }
        }
        renderRows()
        box.addView(rowsBox)

        // নিচের সারি: ভাষা বদল, স্পেস, ব্যাক, এন্টার + ভয়েস ও Gboard-এ ফেরা
        val bottom = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        bottom.addView(keyBtn("🎙 মাইক", 1.4f) { showTyping(false) })
        // The label is fixed when the box is built and names the language to switch to, so a
        // toggle must rebuild the box to refresh it.
        bottom.addView(keyBtn(if (typingLangBn) "English" else "বাংলা", 1.4f) {
            typingLangBn = !typingLangBn
            // সহজ উপায়: বক্সটা নতুন করে বানানো
            box.removeAllViews()
            // The fresh box reads the flipped flag and is visible by default, which suits this
            // case because the typing panel is the one on screen.
            val fresh = buildTypingBox()
            typingBox = fresh
            // The voice box's parent is the root. The old box is removed and the new one appended,
            // which keeps it last, after the voice box.
            val parent = voiceBox?.parent as? LinearLayout
            parent?.let { p ->
                p.removeView(box)
                p.addView(fresh)
            }
        })
        bottom.addView(keyBtn("␣ স্পেস", 2f) { currentInputConnection?.commitText(" ", 1) })
        bottom.addView(keyBtn("⌫", 1.2f) {
            currentInputConnection?.deleteSurroundingText(1, 0)
        }.apply { setOnLongClickListener { deleteWords(); true } })
        bottom.addView(keyBtn("⏎", 1.2f) { sendEnter() })
        box.addView(bottom)

        val switchRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        switchRow.addView(keyBtn("কীবোর্ড বদলান (Gboard)", 1f) {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
        })
        box.addView(switchRow)

        return box
    }

    private fun keyBtn(label: String, weight: Float = 1f, action: () -> Unit): Button =
        Button(this).apply {
            text = label; textSize = 17f
            setTextColor(0xFF083B2C.toInt())
            background = roundBg(0xFFFFFFFF.toInt(), 10)
            layoutParams = LinearLayout.LayoutParams(0, dp(50), weight).apply {
                setMargins(dp(2), dp(2), dp(2), dp(2))
            }
            setOnClickListener { action() }
        }

    /**
     * Runs each time the keyboard is shown, so a changed button size or colour preference takes
     * effect without recreating the view.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        val micSize = Prefs.getButtonSize(this) + 28
        micButton?.let {
            it.layoutParams = LinearLayout.LayoutParams(dp(micSize), dp(micSize)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            // The accent colour is applied only while idle, so it does not overwrite the recording
            // colour.
            if (engine.state == VoiceEngine.State.IDLE)
                it.background = roundBg(Prefs.COLORS[Prefs.getColorIndex(this)].second.toInt(), micSize / 2)
        }
        if (engine.state == VoiceEngine.State.IDLE) {
            // When License.isAllowed is false, the idle prompt is replaced with a trial-ended
            // notice that points to the typing panel.
            statusView?.text = if (License.isAllowed(this))
                "মাইকে চাপ দিয়ে বলুন (বাংলা + English) — লেখা এখানেই বসবে"
            else "ট্রায়াল শেষ — মাইক বন্ধ। বলে লিখো অ্যাপ খুলে লাইসেন্স key বসান। হাতে টাইপ করা যাবে (⌨ টাইপ)।"
        }
    }

    /**
     * Reads engine.state 150 ms after the call rather than at once. It uses a fixed radius of 48,
     * unlike the size-based radius used elsewhere.
     */
    private fun updateMic() = main.postDelayed({
        val recording = engine.state != VoiceEngine.State.IDLE
        micButton?.text = if (recording) "⏹" else "🎙"
        micButton?.background = roundBg(
            if (recording) 0xFF9E2B25.toInt() else Prefs.COLORS[Prefs.getColorIndex(this)].second.toInt(), 48
        )
    }, 150)

    private fun sendEnter() {
        val ic = currentInputConnection ?: return
        // Missing editor info yields 0, which equals IME_ACTION_UNSPECIFIED and so sends a raw
        // Enter.
        val action = currentInputEditorInfo?.imeOptions?.and(EditorInfo.IME_MASK_ACTION) ?: 0
        // A field declaring an action such as search or send gets that action. Otherwise a key
        // down/up pair is sent, which usually inserts a newline.
        if (action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED) {
            ic.performEditorAction(action)
        } else {
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        }
    }

    // কার্সরের আগের শেষ শব্দটি (পেছনের ফাঁকা জায়গাসহ) মুছে ফেলে
    private fun deleteWords() {
        val ic = currentInputConnection ?: return
        // Only the last 50 characters are examined, so a longer unbroken run is deleted only as
        // far as that window reaches.
        val before = ic.getTextBeforeCursor(50, 0)?.toString() ?: ""
        val trimmed = before.trimEnd()
        // For "ami bhat  " the trimmed text is 8 long and the last space is at 3, so last is 4 and
        // 2+4=6 characters are deleted. With no space at all, the whole trimmed text is deleted.
        // Text that is only whitespace gives 0, and nothing is deleted.
        val last = trimmed.length - (trimmed.lastIndexOf(' ') + 1)
        if (last > 0) ic.deleteSurroundingText(before.length - trimmed.length + last, 0)
    }

    override fun onStatus(text: String) { main.post { statusView?.text = text; updateMic() } }
    override fun onPartial(text: String) {
        main.post {
            // Each partial is committed permanently with a trailing space rather than as composing
            // text.
            currentInputConnection?.commitText("$text ", 1)
            statusView?.text = "লাইভ লেখা বসছে… বলতে থাকুন"
            updateMic()
        }
    }
    override fun onResult(text: String) {
        main.post {
            currentInputConnection?.let { ic ->
                if (text.isNotBlank()) ic.commitText(text, 1)
                if (Prefs.getAutoSend(this)) main.postDelayed({ sendEnter() }, 250)
                statusView?.text = "লেখা বসানো হয়েছে ✓ আবার বলতে মাইকে চাপুন"
            } ?: run {
                statusView?.text = text
                Toast.makeText(this, text, Toast.LENGTH_LONG).show()
            }
            updateMic()
        }
    }
    override fun onError(message: String) {
        // An empty message keeps the current status text, but the mic is still refreshed.
        main.post { if (message.isNotEmpty()) statusView?.text = message; updateMic() }
    }
}
