/*
 * TEST-SCOPE STAND-IN for the model-file host that SherpaModel downloads from: it serves the files
 * a test gives it under their paths, and 404 for anything else. It runs on LocalServer.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap

object ModelHost {

    private val files = ConcurrentHashMap<String, ByteArray>()

    fun serve(path: String, bytes: ByteArray) { LocalServer.start(); files[path] = bytes }

    fun clear() = files.clear()

    fun handle(ex: HttpExchange) {
        val bytes = files[ex.requestURI.path]
        if (bytes == null) LocalServer.reply(ex, 404, "Not Found".toByteArray())
        else LocalServer.reply(ex, 200, bytes)
    }
}
