/*
 * Covers the offline paths. These are SherpaEngine over model files that ModelHost places, the
 * phone's SpeechRecognizer driven through Robolectric's ShadowSpeechRecognizer, SherpaModel's
 * download, check and delete, and Cleanup's shaping of recognised text. The engine tests go
 * through Host and Mic like the online ones. Download runs asynchronously and is awaited on a
 * latch. Before each test the engine and ModelHost are reset and the microphone is plugged in.
 */
package com.bravotor.bololikho

import android.speech.SpeechRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import standin.Host
import standin.Mic
import standin.ModelHost
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OfflineTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val names = SherpaModel.FILES.map { it.name }.toTypedArray()
    /**
     * The served path of tokens.txt; the wrong-hash test reuses it with another file name.
     */
    private val tokensPath = "/model-owner/vosk-small-streaming-bn-int8/resolve/19d0fc5890941faab7b080a26b6821f3d456fbf1/tokens.txt"

    @Before fun fresh() { SherpaEngine.reset(); ModelHost.clear(); Mic.plugIn() }

    /**
     * Fires an error on the newest SpeechRecognizer, then runs the looper so the keyboard's
     * reaction shows.
     */
    private fun error(h: Host, code: Int) {
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(code); h.idle()
    }

    @Test fun sherpaInsertsEachUtteranceOnceCleaned() {
        ModelHost.place(ctx, *names)
        // Mode 3, with one dictionary entry that rewrites ভাত as ভাত-মাছ.
        val h = Host(mapOf("mode" to 3, "dictionary" to "ভাত=ভাত-মাছ"))
        val mic = h.button("🎙")
        mic.performClick(); h.idle()
        Mic.say(h, "উম আমি ভাত খাই")
        // The filler উম is dropped, the entry is applied and । is added; the trailing space comes
        // before the next utterance.
        h.until("first utterance") { h.text == "আমি ভাত-মাছ খাই। " }
        // With no silence after it, this utterance reaches no silence endpoint, so the test stops
        // the mic to get it.
        Mic.say(h, "তুমি কেমন আছ", silenceMs = 0)
        mic.performClick()
        h.until("tail") { h.engine.state == VoiceEngine.State.IDLE && h.text != "আমি ভাত-মাছ খাই। " }
        h.idle()
        assertEquals("আমি ভাত-মাছ খাই। তুমি কেমন আছ?", h.text)
        // History keeps the whole dictation as one entry, and there the first utterance has no ।.
        assertTrue(h.ctx.getSharedPreferences("bololikho", 0).getString("history", "")!!
            .contains("আমি ভাত-মাছ খাই তুমি কেমন আছ?"))
    }

    @Test fun sherpaFailingToStartGivesItsMessage() {
        ModelHost.place(ctx, *names)
        val h = Host(mapOf("mode" to 2))
        // decoder.onnx is deleted while the SherpaEngine monitor is held across the tap.
        // OnlineRecognizer refuses to start with a model file missing, so the start fails with the
        // model message and the engine returns to IDLE.
        synchronized(SherpaEngine) {
            h.button("🎙").performClick()
            File(SherpaModel.dir(ctx), "decoder.onnx").delete()
        }
        h.until("error") { h.status.startsWith("অফলাইন বাংলা মডেল চালু হয়নি।") }
        assertEquals(VoiceEngine.State.IDLE, h.engine.state)
    }

    private fun download(): Triple<Boolean, String, List<Int>> {
        val progress = mutableListOf<Int>()
        var result = false to ""
        // The callback's result and progress are read only after the latch opens, which is awaited
        // for at most 20 s.
        val done = CountDownLatch(1)
        SherpaModel.download(ctx, { p, _ -> progress.add(p) }) { ok, msg -> result = ok to msg; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return Triple(result.first, result.second, progress)
    }

    @Test fun downloadCompletesTheModelAndDeleteRemovesIt() {
        // Three model files are present, so tokens.txt is the one left for the download to fetch.
        ModelHost.place(ctx, "encoder.int8.onnx", "decoder.onnx", "joiner.int8.onnx")
        assertFalse(SherpaModel.isReady(ctx))
        ModelHost.serve(tokensPath, ByteArray(6252) { 'a'.code.toByte() })
        val (ok, msg, progress) = download()
        assertTrue(msg, ok)
        assertEquals(100, progress.last())
        assertTrue(SherpaModel.isReady(ctx))
        // delete removes every file, leaving the model directory empty.
        SherpaModel.delete(ctx)
        assertFalse(SherpaModel.isReady(ctx))
        assertEquals(0, SherpaModel.dir(ctx).listFiles()!!.size)
    }

    @Test fun downloadWithAWrongHashLeavesNoFile() {
        ModelHost.place(ctx, "encoder.int8.onnx")
        // decoder.onnx is served with bytes that fail the check; the expected message is that
        // failure plus the retry advice, and only encoder.int8.onnx stays.
        ModelHost.serve(tokensPath.replace("tokens.txt", "decoder.onnx"), ByteArray(2_093_080))
        val (ok, msg, _) = download()
        assertFalse(ok)
        assertEquals("মডেল ডাউনলোড হয়নি: decoder.onnx যাচাই মেলেনি। আবার ডাউনলোড করুন।। Wi-Fi-তে আবার চেষ্টা করুন।", msg)
        assertEquals(listOf("encoder.int8.onnx"), SherpaModel.dir(ctx).list()!!.toList())
    }

    @Test fun phoneRecognizerResultIsCleanedAndInserted() {
        // Only the phone's recognizer is made available; no model files are placed.
        Mic.phoneRecognizer(ctx)
        val h = Host(mapOf("mode" to 2))
        h.press("🎙")
        Mic.say(h, "উম কেমন আছ")
        // উম is dropped and the sentence ends with ? because it is a question.
        assertEquals("কেমন আছ?", h.text)
        assertEquals("লেখা বসানো হয়েছে ✓ আবার বলতে মাইকে চাপুন", h.status)
        assertTrue(h.ctx.getSharedPreferences("bololikho", 0).getString("history", "")!!.contains("কেমন আছ?"))
    }

    @Test fun phoneRecognizerRetriesInEnglishOnce() {
        Mic.phoneRecognizer(ctx)
        val h = Host(mapOf("mode" to 2))
        h.press("🎙")
        // With Bangla unavailable, the keyboard retries in English, and the English text still
        // ends with ।.
        error(h, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
        Mic.say(h, "hello")
        assertEquals("hello।", h.text)
        assertEquals("বাংলা অফলাইন নেই বলে English-এ লেখা হয়েছে — অ্যাপ থেকে অফলাইন বাংলা মডেল ডাউনলোড করলে বাংলায় লিখবে", h.status)

        h.press("🎙")
        // Two no-match errors in a row end with the not-understood message; a permission error
        // then ends in IDLE with its own message.
        error(h, SpeechRecognizer.ERROR_NO_MATCH)
        error(h, SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("কথা বোঝা যায়নি। আবার বলুন, অথবা লম্বা চাপ দিয়ে রেকর্ড জমা রাখুন।", h.status)
        h.press("🎙")
        error(h, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        assertEquals("মাইক্রোফোন permission দেওয়া হয়নি। অ্যাপ খুলে permission দিন।", h.status)
        assertEquals(VoiceEngine.State.IDLE, h.engine.state)
    }

    @Test fun noRecognizerAtAll() {
        // There are no model files and no phone recognizer.
        val h = Host(mapOf("mode" to 2))
        h.press("🎙")
        assertTrue(h.status.startsWith("অফলাইন বাংলা মডেল ডাউনলোড করা নেই, ফোনের recognition-ও নেই।"))
    }

    @Test fun cleanupShapesText() {
        val edit = ctx.getSharedPreferences("bololikho", 0).edit()
        // commit writes at once, so Cleanup reads these three lines: two replacements and one
        // plain word.
        edit.putString("dictionary", "ঢাকা=ঢাকা শহর\nশহর=নগর\nশুধু শব্দ").commit()
        // উম and the separate মানে are dropped while মানেটা stays, so only whole words are
        // removed.
        assertEquals("আমি মানেটা জানি।", Cleanup.clean(ctx, "উম আমি মানেটা মানে জানি"))
        // ঢাকা becomes ঢাকা শহর, and the next line then turns শহর into নগর, so entries apply in
        // order to the running text.
        assertEquals("ঢাকা নগর সুন্দর।", Cleanup.clean(ctx, "ঢাকা সুন্দর"))
        // Spaces before punctuation go, and an existing ! ends the sentence without an added ।.
        assertEquals("ভালো, তাই ঠিক!", Cleanup.clean(ctx, "ভালো  , তাই ঠিক !"))
        assertEquals("তুমি কখন আসবে?", Cleanup.clean(ctx, "তুমি কখন আসবে"))
        assertEquals("আমি তাকে চিনি।", Cleanup.clean(ctx, "আমি তাকে চিনি"))
        // With a । already in the text, the question word কখন still ends in ।, not ?.
        assertEquals("আমি যাব। তুমি কখন আসবে।", Cleanup.clean(ctx, "আমি যাব। তুমি কখন আসবে"))
    }
}
