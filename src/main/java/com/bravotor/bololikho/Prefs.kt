/*
 * Reads the user's choices from one SharedPreferences file. The settings app writes them; the
 * keyboard only reads them, apart from the working Gemini model (setModel) and the history.
 */
package com.bravotor.bololikho

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.io.File

object Prefs {

    /** label, language name put into the prompt */
    val LANGUAGES = listOf("বাংলা" to "Bangla", "English" to "English")

    /** GeminiClient matches every tone after the first by its exact text. */
    val TONES = listOf("স্বাভাবিক", "ইমেইল", "আনুষ্ঠানিক দরখাস্ত", "ফেসবুক ক্যাপশন")

    /** name, ARGB colour of the mic button */
    val COLORS = listOf(
        "সবুজ" to 0xFF1B7F5C, "নীল" to 0xFF1E5AA8, "বেগুনি" to 0xFF6A3FA0, "কমলা" to 0xFFB85C12,
    )

    private const val HISTORY_MAX = 50

    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("bololikho", Context.MODE_PRIVATE)

    fun getApiKey(ctx: Context): String = sp(ctx).getString("api_key", "") ?: ""
    fun hasApiKey(ctx: Context): Boolean = getApiKey(ctx).isNotBlank()
    fun getModel(ctx: Context): String = sp(ctx).getString("model", "") ?: ""
    fun setModel(ctx: Context, model: String) = sp(ctx).edit().putString("model", model).apply()

    /** 0 auto, 1 Gemini only, 2 offline, 3 live */
    fun getMode(ctx: Context): Int = sp(ctx).getInt("mode", 0)
    fun getLangIndex(ctx: Context): Int = sp(ctx).getInt("lang", 0).coerceIn(LANGUAGES.indices)
    fun getToneIndex(ctx: Context): Int = sp(ctx).getInt("tone", 0).coerceIn(TONES.indices)
    fun getColorIndex(ctx: Context): Int = sp(ctx).getInt("color", 0).coerceIn(COLORS.indices)
    fun getButtonSize(ctx: Context): Int = sp(ctx).getInt("button_size", 60)
    fun getAutoSend(ctx: Context): Boolean = sp(ctx).getBoolean("auto_send", false)

    /** one from=to per line */
    fun getDictionary(ctx: Context): String = sp(ctx).getString("dictionary", "") ?: ""

    /** The words to spell exactly: the right side of each from=to line, and each plain line. */
    fun dictionaryWords(ctx: Context): List<String> = getDictionary(ctx).lines().mapNotNull { line ->
        line.substringAfter('=').trim().ifEmpty { null }
    }

    /** Newest first, at most HISTORY_MAX texts. */
    fun addHistory(ctx: Context, text: String) {
        val old = JSONArray(sp(ctx).getString("history", "[]"))
        val list = JSONArray().put(text)
        for (i in 0 until minOf(old.length(), HISTORY_MAX - 1)) list.put(old.getString(i))
        sp(ctx).edit().putString("history", list.toString()).apply()
    }

    fun queueDir(ctx: Context): File = File(ctx.filesDir, "queue").apply { mkdirs() }
}
