/*
 * The 3-day trial. The first call records the first-use time in the app's SharedPreferences; the
 * mic is allowed while less than 3 days have passed since then. Nothing in this code activates a
 * licence.
 */
package com.bravotor.bololikho

import android.content.Context

object License {

    private const val TRIAL_MS = 3L * 24 * 60 * 60 * 1000

    fun isAllowed(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences("license", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        var first = prefs.getLong("first_use", 0L)
        if (first == 0L) { first = now; prefs.edit().putLong("first_use", now).apply() }
        return now - first in 0 until TRIAL_MS
    }
}
