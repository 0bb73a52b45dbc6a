/*
 * Drives dictation through KeyboardService in mode 1 against GeminiStandIn. GeminiStandIn accepts
 * only key k1, serves three models and reads a recording's bytes back as its transcript. Each test
 * seeds stored settings through Host and speaks with Mic. It then checks the field, the status
 * line, the history, the prompt GeminiStandIn received, the models it was asked for, and how many
 * recordings stay in the queue directory. GeminiStandIn is reset before each test, which also
 * clears forced statuses, asked models and the last request.
 */
package com.bravotor.bololikho

import android.view.inputmethod.EditorInfo
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.GeminiStandIn
import standin.Host
import standin.Mic

@RunWith(RobolectricTestRunner::class)
class GeminiTest {

    private val models = arrayOf(GeminiClient.DEFAULT_MODEL, "gemini-3.6-flash", "gemini-3.8-flash")

    @Before fun serve() = GeminiStandIn.reset("k1", *models)

    /**
     * Extra pairs come after the defaults in the map sum, so they win: online("api_key" to
     * "wrong") sends the key wrong, not k1.
     */
    private fun online(vararg prefs: Pair<String, Any>, imeOptions: Int = EditorInfo.IME_NULL) =
        Host(mapOf("api_key" to "k1", "mode" to 1) + prefs, imeOptions = imeOptions)

    /** Taps the mic, speaks, taps again and waits for the engine to go idle. */
    private fun dictate(h: Host, text: String) {
        val mic = h.button("🎙")
        // idle() runs the main looper's due tasks, so the tap's posted work is done before speech
        // starts.
        mic.performClick(); h.idle()
        Mic.say(h, text)
        mic.performClick()
        h.until("idle") { h.engine.state == VoiceEngine.State.IDLE }
    }

    /**
     * queueDir creates the directory, so listFiles does not return null here; the count is the
     * number of recordings kept for later.
     */
    private fun queued(h: Host) = Prefs.queueDir(h.ctx).listFiles()!!.size

    @Test fun dictationRotatesSegmentsAndInsertsEachOnce() {
        // Tone 1 is TONES[1], the email tone, and the dictionary line gives আমি as a word to spell
        // exactly; auto_send with a search field expects the search action after insertion.
        val h = online("dictionary" to "ami=আমি", "tone" to 1, "auto_send" to true,
            imeOptions = EditorInfo.IME_ACTION_SEARCH)
        var action = 0
        h.field.setOnEditorActionListener { _, id, _ -> action = id; true }
        val mic = h.button("🎙")
        mic.performClick(); h.idle()
        Mic.say(h, "প্রথম কথা")
        // Six seconds of looper time pass while still recording; the test expects the first
        // segment to be inserted, with a trailing space, before the mic is tapped again.
        h.run(6000)
        h.until("first segment") { h.text == "প্রথম কথা " }
        Mic.say(h, "দ্বিতীয় কথা")
        mic.performClick()
        h.until("result") { h.text == "প্রথম কথা দ্বিতীয় কথা" }
        h.run(300)
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)
        assertEquals("প্রথম কথা দ্বিতীয় কথা", h.text)
        assertEquals("প্রথম কথা দ্বিতীয় কথা",
            JSONArray(h.ctx.getSharedPreferences("bololikho", 0).getString("history", "[]")).getString(0))
        val prompt = GeminiStandIn.lastRequest.toString()
        // The prompt must name the language at index 0 (Bangla), the email tone and the dictionary
        // word.
        assertTrue(prompt.contains("in Bangla") && prompt.contains("polite professional email") &&
            prompt.contains("spelled exactly: আমি"))
        // No recording stays queued after a successful result.
        assertEquals(0, queued(h))
    }

    @Test fun rejectedKeyStopsAtTheFirstModelAndKeepsTheRecording() {
        val h = online("api_key" to "wrong")
        dictate(h, "কথা")
        // A rejected key is not retried on the other served models, and the server's
        // API_KEY_INVALID text reaches the status line.
        assertEquals(listOf(GeminiClient.DEFAULT_MODEL), GeminiStandIn.asked.distinct())
        assertTrue(h.status, h.status.startsWith("API key গ্রহণ হয়নি") && "API_KEY_INVALID" in h.status)
        assertEquals("", h.text)
        assertEquals(1, queued(h))
    }

    @Test fun missingSavedModelFallsBackAndTheWorkingModelIsSaved() {
        val h = online("model" to "gemini-old")
        dictate(h, "ভালো আছি")
        // gemini-old is not served, so it gets 404; exactly these two models are asked, in this
        // order, and the one that answered is saved.
        assertEquals(listOf("gemini-old", "gemini-3.6-flash"), GeminiStandIn.asked)
        assertEquals("ভালো আছি", h.text)
        assertEquals("gemini-3.6-flash", Prefs.getModel(h.ctx))
    }

    @Test fun errorsBecomeStatusText() {
        // Every served model answers 429; the expected message names gemini-3.8-flash and says the
        // recording is kept.
        models.forEach { GeminiStandIn.status[it] = 429 }
        val h = online()
        dictate(h, "কথা")
        assertEquals("আজকের ফ্রি সীমা (quota) শেষ (gemini-3.8-flash)। কিছুক্ষণ পরে আবার চেষ্টা করুন। রেকর্ডিং জমা আছে।", h.status)
        assertEquals(1, queued(h))

        val offline = Host(mapOf("api_key" to "k1", "mode" to 1), online = false)
        offline.press("🎙")
        assertEquals("ইন্টারনেট নেই। Auto মোডে দিলে অফলাইনে লেখা যাবে।", offline.status)

        // Every Host writes into the same preferences file without clearing it, so api_key must be
        // set to empty here to override the k1 written above.
        val keyless = Host(mapOf("api_key" to "", "mode" to 1))
        keyless.press("🎙")
        assertEquals("Gemini API key বসানো হয়নি। অ্যাপ খুলে key বসান, অথবা অফলাইন মোড ব্যবহার করুন।", keyless.status)
        assertEquals(VoiceEngine.State.IDLE, keyless.engine.state)
    }

    @Test fun tapWhileProcessingCancels() {
        val h = online()
        val mic = h.button("🎙")
        mic.performClick(); h.idle()
        Mic.say(h, "বাদ দাও")
        mic.performClick()
        // The second tap stops recording, and this third tap, while the result is pending,
        // cancels.
        mic.performClick()
        h.until("the last part sent") { queued(h) == 0 }
        // After the last part has been sent, the sleep and the looper time let any answer arrive,
        // and that answer must not reach the field.
        Thread.sleep(100); h.run(300)
        assertEquals("", h.text)
        assertEquals("বাতিল করা হয়েছে। আবার বলতে চাপুন।", h.status)
    }

    @Test fun queueRecordingKeepsALongFileAndDeletesAShortOne() {
        val h = Host(online = false)
        h.longPress("🎙")
        Mic.say(h, "পরে লিখব")
        h.press("🎙")
        assertEquals("রেকর্ডিং জমা আছে। অনলাইন হলে বলে লিখো অ্যাপ থেকে লিখে নিন।", h.status)
        val kept = Prefs.queueDir(h.ctx).listFiles()!!.single()
        h.longPress("🎙")
        // Overwrites the current recording with a few bytes, too short to keep, so it is deleted
        // and only the first file remains.
        Mic.recording(h).writeText("ছোট")
        h.press("🎙")
        assertEquals("খুব ছোট রেকর্ডিং। আবার বলুন।", h.status)
        assertEquals(listOf(kept), Prefs.queueDir(h.ctx).listFiles()!!.toList())
        // Offline, neither recording is sent.
        assertTrue(GeminiStandIn.asked.isEmpty())
    }

    @Test fun testKeyNamesTheWorkingModel() {
        val h = online()
        assertEquals("✓ key ঠিক আছে, মডেল ${GeminiClient.DEFAULT_MODEL} কাজ করছে। এখন বলে টেস্ট করুন।",
            GeminiClient.testKey(h.ctx))
        // With the default model failing, testKey is expected to find gemini-3.6-flash and store
        // it as the working model.
        GeminiStandIn.status[GeminiClient.DEFAULT_MODEL] = 500
        assertEquals("✓ key ঠিক আছে। ${GeminiClient.DEFAULT_MODEL} পাওয়া যায়নি, তবে gemini-3.6-flash কাজ করছে — লেখার সময় নিজে থেকে এটা ব্যবহার হবে।",
            GeminiClient.testKey(h.ctx))
        assertEquals("gemini-3.6-flash", Prefs.getModel(h.ctx))
    }
}
