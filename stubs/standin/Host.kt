/*
 * TEST-SCOPE STAND-IN for the Android host, shared by the tests and the launcher (start/). On this
 * machine Robolectric is Android, and Host does the host's part and no more: it seeds the stored
 * settings that the settings app would write, gives the device a network with INTERNET or none,
 * binds the real KeyboardService to an EditText the way Android does, and presses the keyboard's
 * visible buttons.
 */
package standin

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.bravotor.bololikho.KeyboardService
import com.bravotor.bololikho.VoiceEngine
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.time.Duration

class Host(prefs: Map<String, Any> = emptyMap(), online: Boolean = true, imeOptions: Int = EditorInfo.IME_NULL) {

    val ctx: Context = RuntimeEnvironment.getApplication()
    val field: EditText
    val service: KeyboardService
    val root: View

    init {
        val edit = ctx.getSharedPreferences("bololikho", Context.MODE_PRIVATE).edit()
        prefs.forEach { (k, v) ->
            when (v) { is Int -> edit.putInt(k, v); is Boolean -> edit.putBoolean(k, v); else -> edit.putString(k, v.toString()) }
        }
        edit.commit()
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        field = EditText(activity).apply { this.imeOptions = imeOptions }
        activity.setContentView(field)
        field.requestFocus()
        service = Robolectric.buildService(KeyboardService::class.java).create().get()
        root = service.onCreateInputView()
        val info = EditorInfo()
        val ic = field.onCreateInputConnection(info)
        ReflectionHelpers.callInstanceMethod<Any>(service, "doStartInput",
            from(InputConnection::class.java, ic), from(EditorInfo::class.java, info),
            from(Boolean::class.javaPrimitiveType, false))
        service.onStartInputView(info, false)
        idle()
    }

    val text get() = field.text.toString()
    val status get() = ReflectionHelpers.getField<TextView>(service, "statusView").text.toString()
    val engine get() = ReflectionHelpers.getField<VoiceEngine>(service, "engine")

    private fun shown(v: View): Boolean = generateSequence(v) { it.parent as? View }.all { it.visibility == View.VISIBLE }

    private fun buttons(v: View): List<Button> = when (v) {
        is Button -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun button(label: String): Button = buttons(root).firstOrNull { it.text == label && shown(it) }
        ?: error("no visible button '$label'")

    fun press(label: String) { button(label).performClick(); idle() }
    fun longPress(label: String) { button(label).performLongClick(); idle() }

    /** Runs the main looper's tasks that are due now. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper run for ms of its time, giving background work real time beside it. */
    fun run(ms: Long) {
        repeat((ms / 50).toInt()) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        idle()
    }

    /** Runs due tasks until the condition holds, for at most 10 s of real time. */
    fun until(what: String, condition: () -> Boolean) {
        // Counted in sleeps, since Robolectric's clocks stand still between looper steps.
        repeat(1000) { idle(); if (condition()) return; Thread.sleep(10) }
        error("timed out waiting for $what; field '$text', status '$status'")
    }
}
