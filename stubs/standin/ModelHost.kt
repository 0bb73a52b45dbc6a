/*
 * TEST-SCOPE STAND-IN for the model-file host that SherpaModel downloads from: it serves the files
 * a test gives it under their paths, and 404 for anything else. It runs on LocalServer. `place`
 * stands for a download done earlier: the model files at their sizes, with no real model in them.
 */
package standin

import android.content.Context
import com.bravotor.bololikho.SherpaModel
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

object ModelHost {

    private val files = ConcurrentHashMap<String, ByteArray>()

    fun serve(path: String, bytes: ByteArray) { LocalServer.start(); files[path] = bytes }

    fun clear() = files.clear()

    /** Puts the named model files on the phone at their full sizes, as a finished download leaves them. */
    fun place(ctx: Context, vararg names: String) = SherpaModel.FILES.filter { it.name in names }.forEach {
        RandomAccessFile(File(SherpaModel.dir(ctx), it.name), "rw").use { f -> f.setLength(it.size) }
    }

    fun handle(ex: HttpExchange) {
        val bytes = files[ex.requestURI.path]
        if (bytes == null) LocalServer.reply(ex, 404, "Not Found".toByteArray())
        else LocalServer.reply(ex, 200, bytes)
    }
}
