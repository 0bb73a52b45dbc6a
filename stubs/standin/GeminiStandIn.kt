/*
 * TEST-SCOPE STAND-IN for Gemini's generateContent service, on LocalServer:
 * POST /v1beta/models/{model}:generateContent. It accepts one configured API key, sent in the
 * x-goog-api-key header or the key query parameter, and answers another key with 400
 * API_KEY_INVALID. Models it does not serve get 404, and a served model can be made to answer a
 * given status. It "transcribes" the inline audio by reading the recording's bytes as UTF-8 text,
 * and answers a text-only request with "OK". It keeps the last request and the models asked for.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object GeminiStandIn {

    @Volatile var apiKey = ""
    private val models = ConcurrentHashMap.newKeySet<String>()
    /** A served model that answers this status instead of a result. */
    val status = ConcurrentHashMap<String, Int>()
    /** Each model asked for, in order. */
    val asked = CopyOnWriteArrayList<String>()
    @Volatile var lastRequest: JSONObject? = null

    fun reset(key: String, vararg served: String) {
        LocalServer.start()
        apiKey = key; models.clear(); models.addAll(served); status.clear(); asked.clear(); lastRequest = null
    }

    private fun error(code: Int, message: String, status: String) = JSONObject().put("error",
        JSONObject().put("code", code).put("message", message).put("status", status)).toString()

    fun handle(ex: HttpExchange) {
        val model = ex.requestURI.path.substringAfter("/v1beta/models/").substringBefore(':')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val key = ex.requestHeaders.getFirst("x-goog-api-key") ?: query["key"]
        val body = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        asked.add(model)
        val (code, answer) = when {
            ex.requestMethod != "POST" -> 405 to error(405, "Method not allowed", "INVALID_ARGUMENT")
            key != apiKey -> 400 to error(400, "API key not valid. Please pass a valid API key. (API_KEY_INVALID)", "INVALID_ARGUMENT")
            model !in models -> 404 to error(404, "models/$model is not found", "NOT_FOUND")
            status[model] != null -> status.getValue(model) to error(status.getValue(model), "forced status", "UNAVAILABLE")
            else -> 200 to JSONObject().put("candidates", JSONArray().put(JSONObject().put("content",
                JSONObject().put("parts", JSONArray().put(JSONObject().put("text", transcribe(body))))))).toString()
        }
        LocalServer.reply(ex, code, answer.toByteArray())
    }

    private fun transcribe(body: String): String {
        val request = JSONObject(body)
        lastRequest = request
        val parts = request.getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
        for (i in 0 until parts.length()) {
            val audio = parts.getJSONObject(i).optJSONObject("inline_data") ?: continue
            return String(Base64.getDecoder().decode(audio.getString("data")), Charsets.UTF_8).trim()
        }
        return "OK"
    }
}
