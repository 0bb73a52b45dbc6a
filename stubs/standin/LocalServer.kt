/*
 * TEST-SCOPE STAND-IN for the outside hosts that the keyboard calls over https: Gemini's
 * generateContent service and the model-file host. One small HTTP server on this machine's
 * loopback serves both (GeminiStandIn and ModelHost), and a URL stream handler sends https
 * requests for those two hosts to it, so the project's code runs unchanged. Any other https host
 * fails as it would with no network.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object LocalServer {

    private val HOSTS = setOf("generativelanguage.googleapis.com", "huggingface.co")

    @Volatile private var server: HttpServer? = null

    /** Starts the server and installs the routing, once for the whole JVM. */
    @Synchronized fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/v1beta/models/") { GeminiStandIn.handle(it) }
            createContext("/") { ModelHost.handle(it) }
            start()
            // The routing may have been installed by another class loader's copy of this object,
            // so it reads the port from the JVM-wide properties.
            System.setProperty("standin.port", address.port.toString())
        }
        if (System.getProperty("standin.routed") == null) {
            System.setProperty("standin.routed", "1")
            URL.setURLStreamHandlerFactory { if (it == "https") Route() else null }
        }
    }

    private class Route : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            if (u.host !in HOSTS) throw IOException("no network for ${u.host}")
            val port = System.getProperty("standin.port").toInt()
            return URL("http", InetAddress.getLoopbackAddress().hostAddress, port, u.file).openConnection()
        }
    }

    fun reply(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
