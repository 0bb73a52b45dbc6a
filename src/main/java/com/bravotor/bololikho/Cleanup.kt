/*
 * Cleans dictated text in three passes: it removes listed filler words that stand alone, applies
 * the user's from=to replacements read from Prefs, then normalizes spacing and adds closing
 * punctuation.
 */
package com.bravotor.bololikho

import android.content.Context

/** Tidies dictated text: strips Bangla fillers, applies the user dictionary, fixes sentence shape. */
object Cleanup {

    private val FILLERS = listOf(
        "উম্\u200C", "উম", "মানে", "ই\u09AF\u09BCে", "আসলে মানে",
        "কি বলে", "হুম", "আহ্\u200C", "এই যে মানে",
    )

    fun clean(ctx: Context, raw: String): String {
        var text = raw.trim()
        if (text.isEmpty()) return text

        // strip lone fillers bounded by whitespace / comma / danda / start / end, longest first so
        // that a multi-word filler goes before the shorter filler it ends with
        for (f in FILLERS.sortedByDescending { it.length }) {
            // The lookarounds match a filler only as a whole token, and they do not consume the
            // neighbouring whitespace or punctuation; the extra spaces this leaves are collapsed
            // later.
            text = text.replace(
                Regex("(?<=^|\\s)" + Regex.escape(f) + "(?=\\s|$|[,।])"),
                " ",
            )
        }

        // dictionary: one "from=to" per line
        val dictText = Prefs.getDictionary(ctx)
        for (line in dictText.lines()) {
            val t = line.trim()
            if ('=' in t) {
                // With limit 2, the line "a=b=c" maps "a" to "b=c". Rules apply in order, so a
                // later rule can rewrite an earlier rule's output.
                val (a, b) = t.split('=', limit = 2).map { it.trim() }
                if (a.isNotEmpty() && b.isNotEmpty()) text = text.replace(a, b)
            }
        }

        // collapse whitespace + fix space before punctuation
        text = text.replace(Regex("\\s+"), " ").trim()
        // For example, "ok ." becomes "ok.".
        text = text.replace(Regex("\\s+([,।.!?])"), "$1")

        if (text.isNotEmpty() && text.last() !in "।.!?") {
            val question = listOf("কি", "কী", "কেন", "কখন", "কোথা\u09AF\u09BC", "কেমন", "কত", "কে", "কোন")
            val words = text.split(Regex("[\\s,।.!?]+"))
            val isQ = question.any { it in words }
            // The text gets "?" only when a listed word stands as a whole word and no danda is
            // present; otherwise it gets a danda.
            text += if (isQ && "।" !in text) "?" else "।"
        }
        return text
    }
}
