/*
 * Starts the keyboard the way Android does, with Robolectric as the host (see README):
 *   mvn -B test -Dtest=StartKeyboard -Dprefs='mode=2;color=1' -Dpress='⌨ টাইপ|আ|English|a|wait:500'
 * -Dprefs seeds Prefs' stored values (name=value;...; true/false and whole numbers are stored as
 * such, \n is a new line), -Dnetwork=none takes INTERNET away, and -Dpress names the steps, split
 * by '|': a visible button's label, long:LABEL for a long press, wait:MS to let the main looper
 * run that long beside the background work, say:TEXT to speak into the microphone stand-in.
 * -Dkey=K starts the Gemini stand-in accepting the API key K (seed it with api_key=K), and
 * -Dmodel=ready puts the offline model's files in place. The phone has a speech recognizer. The field's text and the status line are printed
 * after each step.
 */
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.bravotor.bololikho.GeminiClient
import com.bravotor.bololikho.SherpaModel
import standin.GeminiStandIn
import standin.Host
import standin.Mic
import standin.ModelHost

@RunWith(RobolectricTestRunner::class)
class StartKeyboard {

    private fun value(v: String): Any = when {
        v == "true" || v == "false" -> v.toBoolean()
        v.toIntOrNull() != null -> v.toInt()
        else -> v.replace("\\n", "\n")
    }

    @Test fun start() {
        val prefs = System.getProperty("prefs", "").split(';').filter { '=' in it }
            .associate { it.substringBefore('=').trim() to value(it.substringAfter('=')) }
        System.getProperty("key")?.let { GeminiStandIn.reset(it, GeminiClient.DEFAULT_MODEL, "gemini-3.6-flash", "gemini-3.8-flash") }
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("model") == "ready") ModelHost.place(app, *SherpaModel.FILES.map { it.name }.toTypedArray())
        Mic.plugIn()
        Mic.phoneRecognizer(app)
        val host = Host(prefs, online = System.getProperty("network") != "none")
        println("[start] field='${host.text}' status='${host.status}'")
        for (step in System.getProperty("press", "").split('|').filter { it.isNotEmpty() }) {
            when {
                step.startsWith("wait:") -> host.run(step.substringAfter(':').toLong())
                step.startsWith("say:") -> Mic.say(host, step.substringAfter(':'))
                step.startsWith("long:") -> host.longPress(step.substringAfter(':'))
                else -> host.press(step)
            }
            // A button's look follows the engine 150 ms after a press.
            host.run(200)
            println("[$step] field='${host.text}' status='${host.status}'")
        }
    }
}
