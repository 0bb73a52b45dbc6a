/*
 * Callbacks for voice input: status, optional partial text, final text and errors; only onPartial
 * has a default.
 */
package com.bravotor.bololikho

interface VoiceListener {
    fun onStatus(text: String)            // স্ট্যাটাস বার্তা
    fun onPartial(text: String) { }       // চলতি (আংশিক) লেখা; ডিফল্টে কিছু করে না
    fun onResult(text: String)            // চূড়ান্ত টেক্সট
    fun onError(message: String)          // ত্রুটি বার্তা
}
