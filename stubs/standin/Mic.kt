/*
 * TEST-SCOPE STAND-IN for the microphone. Robolectric's MediaRecorder writes no file, its
 * AudioRecord reads no sound and its SpeechRecognizer hears nothing, so `say` hands spoken text to
 * whichever recognizer is listening: into the current recording file (padded to 2000 bytes, as a
 * recorder would have written audio), as 16-bit samples of one character's code point each
 * followed by silence for the sherpa-onnx engine, or as the phone recognizer's result.
 */
package standin

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.bravotor.bololikho.VoiceEngine
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

object Mic {

    private val samples = ConcurrentLinkedQueue<Short>()

    /** Feeds AudioRecord from the queue; an empty queue reads nothing for a moment. */
    fun plugIn() {
        samples.clear()
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    var n = 0
                    while (n < sizeInShorts) { audioData[offsetInShorts + n] = samples.poll() ?: break; n++ }
                    if (n == 0) Thread.sleep(5)
                    return n
                }
            }
        }
    }

    /** Registers a speech recognition service with the package manager, as a phone has. */
    fun phoneRecognizer(ctx: Context) {
        val component = ComponentName("com.phone.speech", "com.phone.speech.Recognizer")
        val pm = shadowOf(ctx.packageManager)
        pm.addServiceIfNotPresent(component)
        pm.addIntentFilterForService(component, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    fun recording(host: Host): File = ReflectionHelpers.getField(host.engine, "recordFile")

    fun say(host: Host, text: String, silenceMs: Int = 1500) {
        val engine = host.engine
        when {
            engine.state == VoiceEngine.State.RECORDING -> recording(host).let { f ->
                val before = if (f.exists()) f.readText().trim() + " " else ""
                f.writeText((before + text).padEnd(2000))
            }
            ReflectionHelpers.getField<Boolean>(engine, "sherpaActive") -> {
                text.codePoints().forEach { samples.add(it.toShort()) }
                repeat(16 * silenceMs) { samples.add(0) }
                // Speaking takes as long as the engine needs to hear it.
                repeat(2000) { if (samples.isNotEmpty()) Thread.sleep(5) }
            }
            else -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        }
        host.idle()
    }
}
