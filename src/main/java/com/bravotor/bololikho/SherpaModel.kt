/*
 * Manages the offline model files under filesDir/offline-bn: it checks that they exist, downloads
 * them and removes them. download walks FILES in order on a new thread and streams each file into
 * a ".part" file. It checks the exact size and, when a hash is given, the SHA-256, then renames
 * the file into place. At the end it resets SherpaEngine so the next recognizer picks up the new
 * files. isReady compares sizes only, and delete also resets the engine.
 */
package com.bravotor.bololikho

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * অফলাইন মডেল ম্যানেজার — মডেল ডাউনলোড, ইন্টিগ্রিটি-চেক, ফাইল পাথ।
 * sherpa-onnx Vosk-bn streaming zipformer (transducer: int8 encoder/joiner + ফ্লোট decoder)।
 * মডেল একবার ডাউনলোড → internal storage → পরে সব-অফলাইন। সাইজ ~২৮ MB।
 */
object SherpaModel {

    /**
     * sha256 is lowercase hex; an empty string skips the hash check and leaves only the size
     * check.
     */
    data class ModelFile(val name: String, val size: Long, val sha256: String)

    // UI-তে দেখানোর আনুমানিক মোট সাইজ
    const val TOTAL_MB_TEXT = "প্রায় ২৮ MB"

    // একটি পিন করা Hugging Face revision থেকে ফাইল
    private const val BASE =
        "https://huggingface.co/model-owner/vosk-small-streaming-bn-int8/resolve/19d0fc5890941faab7b080a26b6821f3d456fbf1/"

    val FILES = listOf(
        ModelFile("encoder.int8.onnx", 26_214_060, "8457d3a60b2baf0cf98079f3480ef7f192f62b0f7c6312dd181f9cf36869449a"),
        ModelFile("decoder.onnx", 2_093_080, "fc03e8ca154593b95748198a56de115d4e6048d97c41692f93dfefb05f3693b4"),
        ModelFile("joiner.int8.onnx", 259_417, "2b2a22fbe5b79b0c900541f10cff1ac5518bd210e4c127cd647a31d8b286e25d"),
        ModelFile("tokens.txt", 6_252, ""), // SHA-256 নেই; শুধু exact-size চেক করা হয়
    )
    /**
     * 26,214,060 + 2,093,080 + 259,417 + 6,252 = 28,572,809 bytes; this is the denominator for
     * percent and shows as 28 in the MB status text.
     */
    val TOTAL_BYTES = FILES.sumOf { it.size }

    /**
     * mkdirs runs on every call, so callers can read or write files without checking that the
     * directory exists.
     */
    fun dir(ctx: Context): File = File(ctx.filesDir, "offline-bn").apply { mkdirs() }

    /** সব ফাইল আছে আর সাইজ মিলছে কি? */
    fun isReady(ctx: Context): Boolean = FILES.all { f ->
        val file = File(dir(ctx), f.name)
        // Only the length is compared, so a file of the right length counts as ready without being
        // hashed.
        file.exists() && file.length() == f.size
    }

    /** মডেল মুছে ফেলা ও recognizer বাতিল */
    fun delete(ctx: Context) {
        // Every file in the directory is removed, leftover .part files included; if listFiles
        // returns null, nothing is deleted. The engine is reset so a cached recognizer is not
        // kept.
        dir(ctx).listFiles()?.forEach { it.delete() }
        SherpaEngine.reset()
    }

    /**
     * সব ফাইল ব্যাকগ্রাউন্ড থ্রেডে একটি-একটি করে ডাউনলোড করে।
     * onProgress(merged%, status) ; onDone(ok, message)
     */
    fun download(ctx: Context, onProgress: (Int, String) -> Unit, onDone: (Boolean, String) -> Unit) {
        // Both callbacks run on this background thread, so callers that update UI need to switch
        // threads themselves.
        Thread {
            try {
                var doneBytes = 0L
                for (f in FILES) {
                    val target = File(dir(ctx), f.name)
                    // A complete file is skipped but still added to doneBytes, so progress
                    // continues from there; with only the encoder present it starts at
                    // 100*26,214,060/28,572,809 = 91%.
                    if (target.exists() && target.length() == f.size) {
                        doneBytes += f.size
                        onProgress(percent(doneBytes), "${f.name} আগেই আছে")
                        continue
                    }
                    // Data goes to a .part file first, so an interrupted download never sits under
                    // the real name where isReady would see it.
                    val part = File(dir(ctx), f.name + ".part")
                    val url = URL(BASE + f.name)
                    (url.openConnection() as HttpURLConnection).run {
                        connectTimeout = 20_000; readTimeout = 60_000
                        instanceFollowRedirects = true
                        try {
                            // Reading responseCode opens the connection; any non-2xx code aborts,
                            // and finally still disconnects.
                            if (responseCode !in 200..299) throw Exception("ডাউনলোড ব্যর্থ (HTTP $responseCode)")
                            inputStream.use { input ->
                                part.outputStream().use { out ->
                                    val buf = ByteArray(65_536)
                                    var fileBytes = 0L
                                    while (true) {
                                        val n = input.read(buf)
                                        if (n <= 0) break
                                        out.write(buf, 0, n)
                                        fileBytes += n
                                        // Called once per read of up to 64 KiB, so callers get
                                        // many calls. The MB figures use integer division, so
                                        // 1,999,999 bytes shows as 1.
                                        onProgress(percent(doneBytes + fileBytes),
                                            "ডাউনলোড হচ্ছে… ${(doneBytes + fileBytes) / 1_000_000} / ${TOTAL_BYTES / 1_000_000} MB")
                                    }
                                }
                            }
                            // A short or long file deletes its part and aborts the whole run;
                            // files already renamed stay, so a retry skips them.
                            if (part.length() != f.size) {
                                part.delete()
                                throw Exception("${f.name} পুরো ডাউনলোড হয়নি। আবার চেষ্টা করুন।")
                            }
                            // tokens.txt has no hash, so it passes on size alone.
                            if (f.sha256.isNotEmpty() && sha256(part) != f.sha256) {
                                part.delete()
                                throw Exception("${f.name} যাচাই মেলেনি। আবার ডাউনলোড করুন।")
                            }
                            // A target still present here had the wrong size, since a correct one
                            // was skipped above; it is removed before the rename.
                            if (target.exists()) target.delete()
                            if (!part.renameTo(target)) throw Exception("ফাইল সেভ হয়নি। ফোনে জায়গা আছে কিনা দেখুন।")
                            doneBytes += f.size
                        } finally {
                            disconnect()
                        }
                    }
                }
                // This is reached only after every file is in place.
                SherpaEngine.reset() // নতুন ফাইল লোড করতে পুরোনো recognizer বাতিল
                onDone(true, "✓ অফলাইন বাংলা মডেল তৈরি। এখন ইন্টারনেট ছাড়াই বাংলায় লেখা যাবে।")
            } catch (e: Exception) {
                // The first failure ends the loop; a fallback text is used when the exception
                // carries no message.
                onDone(false, "মডেল ডাউনলোড হয়নি: ${e.message ?: "ইন্টারনেট সমস্যা"}। Wi-Fi-তে আবার চেষ্টা করুন।")
            }
        }.start()
    }

    /**
     * Multiplying before dividing keeps the integer precision, Long arithmetic avoids overflow,
     * and the result is clamped to 0..100.
     */
    private fun percent(done: Long) = if (TOTAL_BYTES == 0L) 0
        else (100 * done / TOTAL_BYTES).toInt().coerceIn(0, 100)

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65_536)
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Two lowercase hex digits per byte give 64 characters, in the same form as the hashes in
        // FILES.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
