/*
 * Turns a recorded audio file into cleaned-up written text, and checks the API key, by calling the
 * Gemini generateContent REST endpoint. Both transcribe and testKey build the same model chain:
 * the saved model first, then the fallback models, with duplicates removed. They try each model in
 * turn through post, which calls postOnce. Non-2xx replies become user-facing messages through
 * errorMessage and googleReason. The key, model, language, tone and dictionary all come from
 * Prefs. A model that succeeds but is not the saved one is written back with Prefs.setModel, so
 * the next call starts with it; every failure surfaces as a GeminiException.
 */
package com.bravotor.bololikho

import android.content.Context
import android.util.Base64

import java.io.File
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Gemini-র generateContent এন্ডপয়েন্ট দিয়ে অডিও থেকে লেখা তৈরি করে:
 * https://generativelanguage.googleapis.com/v1beta/models/{model}:generateContent
 */
object GeminiClient {

    /** সেভ করা মডেল না থাকলে এটাই আগে চেষ্টা করা হয়। */
    const val DEFAULT_MODEL = "gemini-3.5-flash-lite"

    /** প্রথম মডেল ব্যর্থ হলে এগুলো পরপর চেষ্টা করা হয়। */
    private val FALLBACK_MODELS = listOf("gemini-3.6-flash", "gemini-3.8-flash")

    /**
     * অডিও → ক্লিন-আপ করা লিখিত টেক্সট। ইন্টারনেট ও key লাগে।
     * কোনো একটা মডেল ব্যর্থ হলে বাকিগুলো আপনিই ট্রাই করে; যে মডেল কাজ করে সেটাই
     * পরের বার ডিফল্ট হয়ে যায়।
     */
    fun transcribe(ctx: Context, audioFile: File): String {
        // The key is checked before any network work, so a missing key never reaches post.
        val key = Prefs.getApiKey(ctx)
        if (key.isBlank()) throw GeminiException("Gemini API key বসানো হয়নি। অ্যাপ খুলে সেটিংসে key বসান।")

        // A blank stored model falls back to DEFAULT_MODEL. For example, if the saved model is
        // "gemini-3.6-flash", distinct turns the list into [3.6-flash, 3.8-flash], so only two
        // calls are made.
        val savedModel = Prefs.getModel(ctx).ifBlank { DEFAULT_MODEL }
        // সেভ করা মডেল আগে, তারপর ফলব্যাক মডেলগুলো
        val models = (listOf(savedModel) + FALLBACK_MODELS).distinct()

        // Holds the most recent model's failure, so the final throw reports the last model tried.
        var lastError: GeminiException? = null
        for ((index, model) in models.withIndex()) {
            try {
                val text = transcribeWithModel(ctx, audioFile, key, model)
                // The model is saved only after a non-empty text comes back, so an HTTP success
                // with empty output never changes the default.
                if (model != savedModel) Prefs.setModel(ctx, model) // যেটা কাজ করলো, সেটাই ডিফল্ট থাকুক
                return text
            } catch (e: GeminiException) {
                lastError = e
                // key নিজে খারাপ — বাকি মডেল ট্রাই করে লাভ নেই, তাৎক্ষণিক জানিয়ে দিন
                if (e.userMessage.startsWith("API key")) throw e
                // শেষ মডেলও ব্যর্থ — তার স্বাভাবিক বার্তাই দেখান
                if (index == models.lastIndex) throw e
            }
        }
        throw lastError ?: GeminiException("লেখা হয়নি। আবার চেষ্টা করুন।")
    }

    /** একটা নির্দিষ্ট মডেল দিয়ে ট্রান্সক্রাইব। */
    @Throws(GeminiException::class)
    private fun transcribeWithModel(ctx: Context, audioFile: File, key: String, model: String): String {
        // The stored language index selects a pair, and its second element is the language name
        // placed in the prompt.
        val langName = Prefs.LANGUAGES[Prefs.getLangIndex(ctx)].second
        val tone = Prefs.TONES[Prefs.getToneIndex(ctx)]
        // All dictionary words are joined into one comma-separated string; an empty dictionary
        // gives an empty string, which skips rule 6 below.
        val dict = Prefs.dictionaryWords(ctx).joinToString(", ")

        val prompt = buildString {
            append("You are a dictation engine. Transcribe the spoken audio and rewrite it as clean written text in ")
            append(langName).append(". Rules: ")
            append("1) Remove filler words (um, uh, মানে, উম্‌). ")
            append("2) If the speaker corrects themselves, keep only the final corrected version. ")
            append("3) Add correct punctuation and paragraph breaks. ")
            append("4) Keep names, numbers, dates and amounts exactly as spoken. ")
            // The tone string is matched exactly against these labels; any other value, including
            // a new label added to Prefs.TONES, gets the natural-style rule.
            when (tone) {
                "ইমেইল" -> append("5) Format as a polite professional email. ")
                "আনুষ্ঠানিক দরখাস্ত" -> append("5) Use a formal application/letter tone with proper greeting and closing structure if it fits. ")
                "ফেসবুক ক্যাপশন" -> append("5) Make it an engaging social media caption, short lines. ")
                else -> append("5) Natural everyday written style. ")
            }
            if (dict.isNotBlank()) append("6) These words/names must be spelled exactly: ").append(dict).append(". ")
            append("Output ONLY the final text, no explanation, no quotes, no markdown.")
        }

        // NO_WRAP leaves line breaks out of the Base64 output, so it sits in a single JSON string
        // value. The whole file is read into memory first.
        val audioB64 = Base64.encodeToString(audioFile.readBytes(), Base64.NO_WRAP)

        // A single content carries the prompt text part followed by the inline audio part declared
        // as audio/m4a.
        val body = JSONObject().apply {
            put("contents", JSONArray().put(JSONObject().apply {
                put("parts", JSONArray()
                    .put(JSONObject().put("text", prompt))
                    .put(JSONObject().put("inline_data",
                        JSONObject().put("mime_type", "audio/m4a").put("data", audioB64))))
            }))
            // ডিকটেশনে "ভাবার" দরকার নেই — minimal = দ্রুততম
            put("generationConfig", JSONObject().put("thinkingConfig",
                JSONObject().put("thinkingLevel", "minimal")))
        }

        // The read timeout is longer here (45 s) than in testKey (30 s), because this request
        // uploads audio.
        val (code, resp) = post(model, key, body, connectTimeoutMs = 15_000, readTimeoutMs = 45_000)
        if (code !in 200..299) {
            throw GeminiException(errorMessage(code, resp, model))
        }

        // A 2xx body without any candidates is treated as a failure, and the loop in transcribe
        // moves on to the next model.
        val candidates: JSONArray? = JSONObject(resp).optJSONArray("candidates")
        if (candidates == null || candidates.length() == 0) {
            throw GeminiException("Gemini থেকে লেখা পাওয়া যায়নি। আবার চেষ্টা করুন।")
        }
        val parts = candidates.getJSONObject(0).optJSONObject("content")?.optJSONArray("parts")
        val sb = StringBuilder()
        // The text of every part of the first candidate is joined; a part without a text field
        // adds an empty string, because optString defaults to "".
        if (parts != null) for (i in 0 until parts.length()) sb.append(parts.getJSONObject(i).optString("text"))
        val text = sb.toString().trim()
        // Output that is only whitespace counts as unrecognised speech, and the next model is
        // tried.
        if (text.isEmpty()) throw GeminiException("কথা বোঝা যায়নি। একটু পরিষ্কার করে আবার বলুন।")
        return text
    }

    /** সেটিংস স্ক্রিনের key পরীক্ষা — মডেল চেইন দিয়ে যাচাই করে */
    fun testKey(ctx: Context): String {
        val key = Prefs.getApiKey(ctx)
        if (key.isBlank()) throw GeminiException("আগে API key বসিয়ে সেভ করুন, তারপর পরীক্ষা করুন।")
        val savedModel = Prefs.getModel(ctx).ifBlank { DEFAULT_MODEL }
        // dictation-এর মতোই ফলব্যাক মডেলগুলোও চেষ্টা করে
        val models = (listOf(savedModel) + FALLBACK_MODELS).distinct()
        var lastError: GeminiException? = null
        // Each model gets a small "write only OK" request capped at 16 output tokens. Only the
        // HTTP status is checked; the reply text is ignored.
        for (model in models) {
            val body = JSONObject().apply {
                put("contents", JSONArray().put(JSONObject().apply {
                    put("parts", JSONArray().put(JSONObject().put("text", "শুধু OK লিখুন")))
                }))
                put("generationConfig", JSONObject()
                    .put("thinkingConfig", JSONObject().put("thinkingLevel", "minimal"))
                    .put("maxOutputTokens", 16))
            }
            try {
                val (code, resp) = post(model, key, body, connectTimeoutMs = 15_000, readTimeoutMs = 30_000)
                if (code !in 200..299) throw GeminiException(errorMessage(code, resp, model))
                // যে মডেল আসলে কাজ করল, সেটাই সেভ করা ডিফল্ট হয়ে যাক
                if (model != savedModel) Prefs.setModel(ctx, model)
                // The message says whether the saved model itself worked or a fallback replaced
                // it.
                return if (model == savedModel) "✓ key ঠিক আছে, মডেল $model কাজ করছে। এখন বলে টেস্ট করুন।"
                       else "✓ key ঠিক আছে। $savedModel পাওয়া যায়নি, তবে $model কাজ করছে — লেখার সময় নিজে থেকে এটা ব্যবহার হবে।"
            } catch (e: GeminiException) {
                if (e.userMessage.startsWith("API key")) throw e  // key নিজে খারাপ — আর চালিয়ে লাভ নেই
                lastError = e
            }
        }
        // After every model fails with a non-key error, the last model's message is thrown.
        throw lastError ?: GeminiException("key পরীক্ষা হয়নি। ইন্টারনেট দেখে আবার চেষ্টা করুন।")
    }

    /**
     * একটা নির্দিষ্ট মডেলে POST। প্রথমে key header-এ পাঠায়; 400/401/403 এলে
     * একবার query-param key দিয়ে চেষ্টা করে।
     */
    private fun post(
        model: String, key: String, body: JSONObject,
        connectTimeoutMs: Int, readTimeoutMs: Int,
    ): Pair<Int, String> {
        val first = postOnce(model, key, body, connectTimeoutMs, readTimeoutMs, headerKey = true)
        // Any status other than 400, 401 or 403, including 2xx, 404, 429 and 5xx, is returned
        // without the second attempt.
        if (first.first !in listOf(400, 401, 403)) return first
        // দ্বিতীয় চেষ্টা সফল হলে সেটাই, না-হলে প্রথম (header) ফলাফল ফেরত দিই
        val second = postOnce(model, key, body, connectTimeoutMs, readTimeoutMs, headerKey = false)
        // A retry that also fails returns the header attempt's result. For example, 403 then 401
        // yields the 403 response for errorMessage.
        return if (second.first in 200..299) second else first
    }

    private fun postOnce(
        model: String, key: String, body: JSONObject,
        connectTimeoutMs: Int, readTimeoutMs: Int, headerKey: Boolean,
    ): Pair<Int, String> {
        val base = "https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent"
        // In query mode the key is URL-encoded and appended as ?key=.
        val url = URL(if (headerKey) base else "$base?key=${URLEncoder.encode(key, "UTF-8")}")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            if (headerKey) setRequestProperty("x-goog-api-key", key)
        }
        try {
            // The JSON body is sent as UTF-8 bytes. Reading responseCode afterwards completes the
            // request.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Error statuses have their body on errorStream, which may be null; in that case the
            // response is the empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val resp = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return code to resp
        } catch (e: SocketTimeoutException) {
            // This catch comes before the generic Exception catch, so timeouts get their own
            // message; otherwise the broader catch would take them.
            throw GeminiException("Gemini উত্তর দিতে দেরি করছে (timeout)। রেকর্ডিং জমা আছে — নেট ভালো হলে আবার লেখা যাবে।")
        } catch (e: GeminiException) {
            throw e
        } catch (e: Exception) {
            throw GeminiException("ইন্টারনেট সংযোগে সমস্যা। রেকর্ডিং জমা রাখা হয়েছে — অনলাইন হলে অ্যাপ থেকে আবার লেখা যাবে।")
        } finally {
            // The connection is released on success and on every exception path.
            conn.disconnect()
        }
    }

    /** Google-এর error body থেকে message (না থাকলে status) বের করে। */
    private fun googleReason(resp: String): String = try {
        // Any parse failure, such as an empty or HTML body, gives an empty suffix instead of an
        // exception.
        val err = JSONObject(resp).optJSONObject("error")
        // The error's message is preferred; status is used only when message is blank or absent.
        val msg = err?.optString("message")?.takeIf { it.isNotBlank() }
            ?: err?.optString("status")?.takeIf { it.isNotBlank() }
        if (msg != null) " (Google: $msg)" else ""
    } catch (_: Exception) { "" }

    /**
     * The messages for a 400 whose body mentions API_KEY, and for 401 or 403, start with "API
     * key". transcribe and testKey match that prefix to stop trying other models. All other
     * messages let the chain continue.
     */
    private fun errorMessage(code: Int, resp: String, model: String): String = when {
        // This case must stay above the plain 400 case, or a key rejection would read as a bad
        // request.
        code == 400 && resp.contains("API_KEY", ignoreCase = true) ->
            "API key গ্রহণ হয়নি — key-টা আবার মিলিয়ে বসান, Gemini API চালু আছে কিনা দেখুন।" + googleReason(resp)
        code == 400 -> "অনুরোধে সমস্যা (400, মডেল $model)। সেটিংসে মডেলের নাম যাচাই করুন।" + googleReason(resp)
        code == 401 || code == 403 -> "API key গ্রহণ হয়নি — key-টা আবার মিলিয়ে বসান, Gemini API চালু আছে কিনা দেখুন।" + googleReason(resp)
        code == 404 -> "মডেল $model পাওয়া যায়নি (404)।"
        code == 429 -> "আজকের ফ্রি সীমা (quota) শেষ ($model)। কিছুক্ষণ পরে আবার চেষ্টা করুন। রেকর্ডিং জমা আছে।"
        // Any status of 500 or above maps to the temporary server message. Unlisted codes, such as
        // 3xx or 408, fall to the generic message.
        code >= 500 -> "Google সার্ভারে সাময়িক সমস্যা ($code)। রেকর্ডিং জমা আছে, পরে আবার চেষ্টা করুন।"
        else -> "Gemini error ($code, মডেল $model)। রেকর্ডিং জমা রাখা হয়েছে।"
    }
}
