/*
 * Turns a mic tap into text through one of three paths: short AAC segments sent to GeminiClient
 * while recording continues, a sherpa-onnx streaming decoder on its own thread, or the platform
 * SpeechRecognizer with a bn-BD to en-US retry. start() picks the path from the Prefs mode,
 * connectivity and whether an API key is stored, and stop() moves the running session on according
 * to `state`. Work is split across main-thread Handler timers, a single-thread executor for
 * transcription and a worker thread for sherpa. The volatile flags `cancelled` and
 * `deliveredPartial` decide whether a late result is dropped or cut down to its newest tail before
 * it reaches VoiceListener.
 */
package com.bravotor.bololikho

import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

/**
 * Captures speech and turns it into text, using one of:
 *  - record-then-send: mic → on-device m4a/AAC segments → Gemini transcribes each segment.
 *  - sherpa-onnx streaming with the downloaded offline Bangla model.
 *  - Android SpeechRecognizer (bn-BD, falling back to en-US), offline preferred.
 *
 * The mode from Prefs decides which one is tried first.
 */
class VoiceEngine(private val ctx: Context, private val listener: VoiceListener) {

    /**
     * IDLE lets start() open a session, and any other state makes start() behave as stop().
     * RECORDING is the MediaRecorder path, LISTENING covers both sherpa and SpeechRecognizer, and
     * PROCESSING means the final Gemini call is still running.
     */
    enum class State { IDLE, RECORDING, LISTENING, PROCESSING }

    var state: State = State.IDLE
        private set

    /**
     * Timers run here, and executor results are posted here so that onPartial and the Gemini
     * onResult reach the listener on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // ---- shared ----
    private var recordFile: File? = null
    /**
     * Set by startRecording. When true, no segments are rotated and finishRecording keeps the file
     * instead of transcribing it.
     */
    private var queueOnly = false

    /**
     * Posted 180 s after recording starts. It acts only if still RECORDING and then finalizes
     * exactly as a user tap would. finishRecording and destroy remove it.
     */
    private val autoStop = Runnable {
        if (state == State.RECORDING) {
            listener.onStatus("৩ মিনিট হয়ে গেছে — লেখা শেষ করছি। বাকিটা আবার চেপে বলুন।")
            stop()
        }
    }

    // ---- record-then-send state ----
    private val segmentExecutor = Executors.newSingleThreadExecutor()
    /**
     * Guarded by synchronizing on the list itself, because executor tasks append while
     * finishRecording and startRecording read or clear it. The single-thread executor runs tasks
     * FIFO, so entries keep recording order.
     */
    private val segmentTexts = mutableListOf<String>()       // completed segment transcripts, in order
    /**
     * Set by stop() during PROCESSING and reset by startRecording. Executor tasks check it before
     * posting, and the check is repeated inside the posted block.
     */
    @Volatile private var cancelled = false
    /**
     * Becomes true once any piece of text has been handed to onPartial. The final onResult then
     * sends only the newest tail, because earlier pieces were already inserted.
     */
    @Volatile private var deliveredPartial = false

    // Mid-recording segment rotation: every CYCLE_MS the current file is closed and sent for
    // transcription while recording continues into a new file.
    private val CYCLE_MS = 6000L
    /**
     * Reschedules itself after each rotation, so the chain ends at the first tick where state is
     * no longer RECORDING. Example: a 20 s dictation rotates at 6, 12 and 18 s, sending three
     * segments early and leaving about 2 s for finishRecording.
     */
    private val segmentRotate = object : Runnable {
        override fun run() {
            // queue mode records continuously — the <=3-min auto-stop still finalizes it.
            if (state != State.RECORDING || queueOnly) return
            rotateSegment()
            main.postDelayed(this, CYCLE_MS)
        }
    }

    // ---- recognizer state ----
    private var recognizer: android.speech.SpeechRecognizer? = null
    /**
     * Limits the bn-BD to en-US fallback to one retry per session. fallbackEnglish makes onResults
     * add the English-fallback notice. startOffline resets both.
     */
    private var triedEnglish = false
    private var fallbackEnglish = false

    // ---- sherpa-onnx offline (real Bangla model) ----
    private var sherpaActive = false
    /**
     * Written on the main thread by stop() and destroy(), and read on every pass of the sherpa
     * read loop, which takes about 100 ms each.
     */
    @Volatile private var sherpaStop = false

    /** Converts digits to Bangla numerals: 123 -> ১২৩. */
    private fun bnNum(n: Int): String = n.toString().map { if (it.isDigit()) "০১২৩৪৫৬৭৮৯"[it - '0'] else it }.joinToString("")

    /**
     * Needs an active network whose capabilities include INTERNET. The VALIDATED capability is not
     * checked.
     */
    fun isOnline(): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Tap to start (when online, capture-until-stop) or stop (when recording/listening). */
    fun start() {
        // Because of this guard the same tap both starts and stops a session.
        if (state != State.IDLE) { stop(); return }
        // The license check comes before mode selection, so it blocks the offline paths as well.
        if (!License.isAllowed(ctx)) { listener.onError(
            "৩ দিনের ট্রায়াল শেষ। মাইক আবার চালু করতে বলে লিখো অ্যাপ খুলে লাইসেন্স key বসিয়ে “সক্রিয় করুন” চাপুন।"); return }
        val mode = Prefs.getMode(ctx)
        // Counts as online only when there is a network and an API key is stored. The mode 1
        // branches check each one separately to give a specific error.
        val online = isOnline() && Prefs.hasApiKey(ctx)

        // Order matters, since the first match wins. Mode 3 prefers sherpa, then Gemini, then
        // shows an error. Mode 0 uses sherpa when the model is ready. Mode 2 always goes offline.
        // Mode 1 insists on network and key. Everything else uses Gemini if online, otherwise
        // offline. Example: mode 0, no model, network but no key gives online=false, so the else
        // branch starts offline recognition.
        when {
            mode == 3 ->
                if (SherpaModel.isReady(ctx)) startOffline()
                else if (online) {
                    listener.onStatus("লাইভ মডেল ডাউনলোড হয়নি — অ্যাপ থেকে অফলাইন বাংলা মডেল নামালে বলার সাথে সাথে লেখা আসবে। আপাতত অংশে অংশে Gemini দিয়ে লিখছি…")
                    startRecording(false)
                } else listener.onError("লাইভ লেখার জন্য অ্যাপ থেকে অফলাইন বাংলা মডেল (প্রায় ২৮ MB) ডাউনলোড করুন।")
            mode == 0 && SherpaModel.isReady(ctx) -> startOffline()
            mode == 2 -> startOffline()
            mode == 1 && !isOnline() ->
                listener.onError("ইন্টারনেট নেই। Auto মোডে দিলে অফলাইনে লেখা যাবে।")
            mode == 1 && !Prefs.hasApiKey(ctx) ->
                listener.onError("Gemini API key বসানো হয়নি। অ্যাপ খুলে key বসান, অথবা অফলাইন মোড ব্যবহার করুন।")
            online -> startRecording(false)
            else -> { listener.onStatus("অফলাইন মোডে শুনছি…"); startOffline() }
        }
    }

    /** Records to the queue folder without sending the recording for transcription. */
    fun startQueueRecording() {
        // Same tap toggle as start(), but with no mode or connectivity checks, since nothing is
        // sent.
        if (state != State.IDLE) { stop(); return }
        if (!License.isAllowed(ctx)) { listener.onError("৩ দিনের ট্রায়াল শেষ। মাইক আবার চালু করতে বলে লিখো অ্যাপ খুলে লাইসেন্স key বসিয়ে “সক্রিয় করুন” চাপুন।"); return }
        startRecording(true)
    }

    /** Stop a listening/recording session early — finish, send, insert (Gemini) or wrap up (SR). */
    fun stop() {
        // Each active state finishes in its own way: recording is finalized here, listening is
        // only signalled and finishes asynchronously, and processing is abandoned.
        when (state) {
            State.RECORDING -> finishRecording()
            State.LISTENING -> {
                listener.onStatus("লিখছি…")
                // The sherpa loop sees the flag after its current read returns, then decodes the
                // rest and delivers the result on its own thread. stopListening leads to onResults
                // or onError.
                if (sherpaActive) { sherpaStop = true }
                else try { recognizer?.stopListening() } catch (_: Exception) {}
            }
            State.PROCESSING -> {
                // Treat the in-flight run as cancelled: a new dictation may start now and the
                // stale callback must never paste into the (possibly new) focused field.
                cancelled = true; state = State.IDLE
                listener.onStatus("বাতিল করা হয়েছে। আবার বলতে চাপুন।"); listener.onError("")
            }
            State.IDLE -> Unit
        }
    }

    /**
     * Both timers are removed before the recorder is released, so no rotation runs against a
     * released recorder. Setting sherpaStop ends the worker loop, and the worker releases its own
     * AudioRecord.
     */
    fun destroy() {
        sherpaStop = true
        main.removeCallbacks(autoStop); main.removeCallbacks(segmentRotate)
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        try { recognizer?.destroy() } catch (_: Exception) {}
        recognizer = null
        state = State.IDLE
    }

    // =====================================================================
    // Record → on-device file → Gemini
    // =====================================================================

    private var recorder: MediaRecorder? = null

    /**
     * Per-session flags and segment texts are reset before the new file is created. In queue mode
     * this first file is the stored recording.
     */
    private fun startRecording(queueOnly: Boolean = false) {
        this.queueOnly = queueOnly
        cancelled = false
        deliveredPartial = false
        synchronized(segmentTexts) { segmentTexts.clear() }
        // Files are named by millisecond timestamp inside the queue folder, which is where failed
        // segments are also left.
        val file = File(Prefs.queueDir(ctx), "rec_${System.currentTimeMillis()}.m4a")
        recordFile = file
        try {
            // The Context-taking constructor is used on API 31 and later, and the deprecated
            // no-arg one on older versions.
            val rec = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // 64 kbps is used only for this first file, while rotated segments use 48 kbps via
            // newRecorder. At those rates a 6 s segment is about 48 KB or 36 KB.
            rec.setAudioEncodingBitRate(64000)
            rec.setAudioSamplingRate(16000)
            rec.setOutputFile(file.absolutePath)
            rec.prepare()
            rec.start()
            // Assigned only after start() succeeds, so a failure leaves recorder null and no
            // timers posted.
            recorder = rec
            state = State.RECORDING
            listener.onStatus(if (queueOnly)
                "রেকর্ড হচ্ছে (জমা থাকবে)… থামাতে আবার চাপুন (একবারে সর্বোচ্চ ৫৫ সেকেন্ড)"
                else "শুনছি… বলতে থাকুন, লেখা অংশে অংশে আসবে। শেষে আবার চাপুন")
            // Posted in both modes, so queue recordings are also capped at 3 minutes.
            main.postDelayed(autoStop, 180_000L)   // safety cap (3 min)
            // Start background transcription of completed segments — normal dictation only.
            if (!queueOnly) main.postDelayed(segmentRotate, CYCLE_MS)
        } catch (e: Exception) {
            state = State.IDLE
            listener.onError("মাইক্রোফোন চালু হয়নি। মাইক permission দেওয়া আছে কিনা দেখুন।")
        }
    }

    /** Build a fresh, fully configured MediaRecorder writing to [file]. */
    private fun newRecorder(file: File): MediaRecorder {
        // Same setup as startRecording apart from bit rate. Exceptions from prepare or start go to
        // the caller.
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioEncodingBitRate(48000)
        r.setAudioSamplingRate(16000)
        r.setOutputFile(file.absolutePath)
        r.prepare()
        r.start()
        return r
    }

    private fun rotateSegment() {
        // With no current file there is nothing to rotate.
        val oldFile = recordFile ?: return
        // stop() can throw when almost no audio was written. That is ignored and the file is then
        // judged by its size.
        try { recorder?.stop() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        val nextFile = File(Prefs.queueDir(ctx), "rec_${System.currentTimeMillis()}.m4a")
        try {
            // The new recorder starts before the old file is sent, so capture continues while
            // transcription runs in the background.
            recorder = newRecorder(nextFile)
            recordFile = nextFile
        } catch (e: Exception) {
            // On failure the state drops to IDLE. The next segmentRotate tick and autoStop then do
            // nothing because state is no longer RECORDING.
            state = State.IDLE
            listener.onError("মাইক্রোফোন চালু হয়নি। মাইক permission দেওয়া আছে কিনা দেখুন।")
            return
        }
        // Files under 2000 bytes are treated as empty and deleted without sending.
        if (oldFile.exists() && oldFile.length() >= 2000) {
            segmentExecutor.execute {
                try {
                    // A blocking call on the executor thread. The file is deleted only on success,
                    // so a failed segment stays in the queue folder.
                    val t = GeminiClient.transcribe(ctx, oldFile)
                    oldFile.delete()
                    // Appended even after cancellation. Only delivery to the listener is gated by
                    // `cancelled`.
                    synchronized(segmentTexts) { segmentTexts.add(t) }
                    if (!cancelled) {
                        deliveredPartial = true
                        main.post { listener.onPartial(t) }
                    }
                } catch (e: Exception) {
                    if (!cancelled) main.post { listener.onStatus("একটা অংশ লেখা হয়নি, বাকিটা চলছে…") }
                }
            }
        } else {
            oldFile.delete()
        }
    }

    private fun finishRecording() {
        // Timers are removed first so that no rotation swaps the recorder while it is being
        // finalized.
        main.removeCallbacks(autoStop); main.removeCallbacks(segmentRotate)
        val file = recordFile
        try { recorder?.stop() } catch (_: Exception) {}   // tiny recording -> empty file
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null

        // Queue mode keeps any file of 2000 bytes or more for later transcription from the app,
        // and deletes anything shorter.
        if (queueOnly) {
            if (file != null && file.exists() && file.length() >= 2000L) {
                state = State.IDLE
                listener.onStatus("রেকর্ডিং জমা আছে। অনলাইন হলে বলে লিখো অ্যাপ থেকে লিখে নিন।")
                listener.onError("")
            } else {
                file?.delete()
                state = State.IDLE
                listener.onError("খুব ছোট রেকর্ডিং। আবার বলুন।")
            }
            return
        }

        // PROCESSING lasts until the executor posts back. A stop() in this window cancels the
        // session.
        state = State.PROCESSING
        listener.onStatus("শেষ অংশটা লিখছি…")
        val last = if (file != null && file.exists() && file.length() >= 2000) file else null
        if (last == null) file?.delete()   // empty/throwaway fragment
        // Queued behind any pending segment tasks on the same single-thread executor, so
        // segmentTexts is complete by the time this task reads it.
        segmentExecutor.execute {
            var lastText = ""; var lastErr: String? = null
            if (last != null) {
                // The last file is deleted only on success. GeminiException supplies its own user
                // message, and any other failure reports that the recording was kept.
                try { lastText = GeminiClient.transcribe(ctx, last); last.delete() }
                catch (e: GeminiException) { lastErr = e.userMessage }
                catch (e: Exception) {
                    lastErr = "লেখা হয়নি। রেকর্ডিং জমা আছে, পরে আবার চেষ্টা করুন।"
                }
            }
            if (cancelled) return@execute   // session cancelled — never paste a stale result
            // Blank entries are dropped before joining. Example: segments "hello" and "" with
            // lastText "world" give "hello world".
            val parts = synchronized(segmentTexts) { segmentTexts.toList() } + lastText
            val combined = parts.filter { it.isNotBlank() }.joinToString(" ")
            main.post {
                // Checked again on the main thread because stop() may cancel after the executor
                // check but before this block runs.
                if (cancelled) return@post
                state = State.IDLE
                if (combined.isNotBlank()) {
                    // History always gets the full combined text, even when only the tail is
                    // delivered. Example: partials "a" and "b" were already delivered and lastText
                    // is "c", so history stores "a b c" and onResult gets "c".
                    Prefs.addHistory(ctx, combined)
                    // Without app-controlled replacement, interim text was already inserted;
                    // deliver only the newest incremental tail to avoid duplicate pasting.
                    listener.onResult(if (deliveredPartial) lastText else combined)
                } else listener.onError(lastErr ?: "কথা বোঝা যায়নি। একটু পরিষ্কার করে আবার বলুন।")
            }
        }
    }

    // =====================================================================
    // Offline: sherpa-onnx Bangla model, else Android SpeechRecognizer
    // =====================================================================

    private fun startOffline() {
        fallbackEnglish = false
        // The downloaded sherpa model is preferred over the platform recognizer whenever it is
        // ready.
        if (SherpaModel.isReady(ctx)) { startSherpa(); return }
        if (!android.speech.SpeechRecognizer.isRecognitionAvailable(ctx)) {
            listener.onError(
                "অফলাইন বাংলা মডেল ডাউনলোড করা নেই, ফোনের recognition-ও নেই। অ্যাপ থেকে মডেল ডাউনলোড করুন, অথবা লম্বা চাপ দিয়ে রেকর্ড জমা রাখুন।")
            return
        }
        // Each new offline session starts in Bangla with its English retry still available.
        triedEnglish = false; listen("bn-BD")
    }

    /** Streaming Bangla ASR using sherpa-onnx and the downloaded Bangla model. */
    private fun startSherpa() {
        // LISTENING is set on the main thread before the worker starts, so a second tap is sent to
        // stop() rather than starting a new session.
        state = State.LISTENING
        sherpaActive = true; sherpaStop = false
        listener.onStatus("অফলাইন বাংলা মডেল চালু হচ্ছে…")
        // The whole session runs on this thread. onStatus, onResult and onError are called
        // directly from it, and only onPartial is posted to the main thread.
        Thread {
            var audio: android.media.AudioRecord? = null
            try {
                val (recognizer, stream) = SherpaEngine.newStream(ctx)
                val sr = 16000
                val minBuf = android.media.AudioRecord.getMinBufferSize(sr,
                    android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT)
                audio = android.media.AudioRecord(android.media.MediaRecorder.AudioSource.MIC, sr,
                    android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minBuf, sr * 2))
                if (audio.state != android.media.AudioRecord.STATE_INITIALIZED) throw Exception("মাইক্রোফোন চালু হয়নি")
                audio.startRecording()
                listener.onStatus("অফলাইনে বাংলায় শুনছি… বলা শেষে আবার চাপুন")

                val segments = mutableListOf<String>()
                var lastPartial = ""
                var lastPartialAt = 0L
                val t0 = System.currentTimeMillis()
                // 1600 samples at 16 kHz is 100 ms per read.
                val buf = ShortArray(sr / 10) // 100 ms
                while (!sherpaStop) {
                    // A read returning 0 or a negative value is skipped. The loop keeps going, and
                    // the time cap still applies.
                    val n = audio.read(buf, 0, buf.size)
                    if (n > 0) {
                        // Converts PCM16 to floats: -32768 becomes -1.0 and 32767 becomes about
                        // 0.99997.
                        val fl = FloatArray(n) { buf[it] / 32768f }
                        stream.acceptWaveform(fl, sr)
                        // Decodes every frame that is ready, so getResult reflects all audio
                        // received so far.
                        while (recognizer.isReady(stream)) recognizer.decode(stream)
                        val partial = recognizer.getResult(stream).text.trim()
                        val now = System.currentTimeMillis()
                        // Status updates are throttled: a new non-empty partial is shown only if
                        // more than 400 ms have passed since the last one shown.
                        if (partial.isNotEmpty() && partial != lastPartial && now - lastPartialAt > 400) {
                            lastPartial = partial; lastPartialAt = now
                            listener.onStatus("শুনছি: " + (segments + partial).joinToString(" "))
                        }
                        // At an endpoint the finished utterance is stored, its cleaned text is
                        // inserted as a partial, and the stream is reset so the next utterance
                        // decodes from scratch.
                        if (recognizer.isEndpoint(stream)) {
                            val seg = recognizer.getResult(stream).text.trim()
                            if (seg.isNotEmpty()) {
                                segments.add(seg)
                                deliveredPartial = true // the final result then carries only the tail
                                val show = Cleanup.clean(ctx, seg)
                                main.post { listener.onPartial(show) }
                            }
                            recognizer.reset(stream)
                            lastPartial = ""
                        }
                    }
                    // Measured from t0, taken after the mic has started. Breaking out still
                    // flushes and delivers the text as usual.
                    if (System.currentTimeMillis() - t0 > 120_000) { // 2-min safety cap
                        listener.onStatus("২ মিনিট হয়ে গেছে — এই অংশটা লিখছি। বাকিটা আবার চেপে বলুন।"); break
                    }
                }
                try { audio.stop() } catch (_: Exception) {}
                // Marking input as finished lets the decoder emit text for audio received after
                // the last endpoint.
                stream.inputFinished()
                while (recognizer.isReady(stream)) recognizer.decode(stream)
                val last = recognizer.getResult(stream).text.trim()
                if (last.isNotEmpty()) segments.add(last)
                try { stream.release() } catch (_: Throwable) {}

                val raw = segments.joinToString(" ").trim()
                // Cleared before delivery so that a tap in response to the result sees IDLE.
                sherpaActive = false; state = State.IDLE
                if (raw.isEmpty()) {
                    listener.onError("কথা বোঝা যায়নি। একটু পরিষ্কার করে আবার বলুন।")
                } else {
                    val text = Cleanup.clean(ctx, raw)
                    // History keeps the full cleaned text. If any segment already went out through
                    // onPartial, onResult carries only the text decoded after the last endpoint.
                    Prefs.addHistory(ctx, text)
                    listener.onResult(if (deliveredPartial) Cleanup.clean(ctx, last) else text)
                }
            } catch (e: Throwable) {
                sherpaActive = false; state = State.IDLE
                listener.onError("অফলাইন বাংলা মডেল চালু হয়নি। অ্যাপ থেকে মডেল মুছে আবার ডাউনলোড করুন, অথবা ইন্টারনেট থাকলে Gemini দিয়ে লিখুন।")
            } finally {
                // Runs on every exit path, including exceptions, so the microphone is always
                // released.
                try { audio?.release() } catch (_: Exception) {}
            }
        }.start()
    }

    /**
     * The previous recognizer is destroyed first, so the English retry replaces the Bangla
     * instance.
     */
    private fun listen(lang: String) {
        destroyRecognizer()
        val sr = android.speech.SpeechRecognizer.createSpeechRecognizer(ctx)
        recognizer = sr
        sr.setRecognitionListener(object : android.speech.RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                state = State.LISTENING
                listener.onStatus("অফলাইনে শুনছি (${if (lang == "bn-BD") "বাংলা" else "English"})… থামাতে আবার চাপুন")
            }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() { listener.onStatus("লিখছি…") }

            override fun onError(error: Int) {
                // Falls back only once, only from bn-BD, and only for language-unavailable,
                // no-match, network or server errors. Any other error, or any error during the
                // English attempt, is reported.
                if (!triedEnglish && lang == "bn-BD" && (
                        error == android.speech.SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ||
                        error == android.speech.SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
                        error == android.speech.SpeechRecognizer.ERROR_NO_MATCH ||
                        error == android.speech.SpeechRecognizer.ERROR_NETWORK ||
                        error == android.speech.SpeechRecognizer.ERROR_SERVER)) {
                    triedEnglish = true; fallbackEnglish = true
                    listener.onStatus("বাংলা অফলাইন নেই বলে English-এ লিখছি — অ্যাপ থেকে অফলাইন বাংলা মডেল ডাউনলোড করলে বাংলায় লিখবে")
                    listen("en-US"); return
                }
                state = State.IDLE
                // Errors are mapped to user messages, and unknown codes include the numeric error.
                val msg = when (error) {
                    android.speech.SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                    android.speech.SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                        "বাংলা অফলাইন এই ফোনে নেই। অ্যাপের “অফলাইন বাংলা মডেল” অংশ থেকে মডেল ডাউনলোড করুন (একবার, প্রায় ২৮ MB), তারপর ইন্টারনেট ছাড়াই বাংলায় লেখা যাবে।"
                    android.speech.SpeechRecognizer.ERROR_NO_MATCH,
                    android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                        "কথা বোঝা যায়নি। আবার বলুন, অথবা লম্বা চাপ দিয়ে রেকর্ড জমা রাখুন।"
                    android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                        "মাইক্রোফোন permission দেওয়া হয়নি। অ্যাপ খুলে permission দিন।"
                    else -> "অফলাইন লেখা হয়নি (error $error)। লম্বা চাপ দিয়ে রেকর্ড জমা রাখতে পারেন।"
                }
                listener.onError(msg)
            }

            // Uses the first of up to three candidates. An empty or missing list is reported as
            // not understood.
            override fun onResults(results: Bundle?) {
                state = State.IDLE
                val text = results?.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.trim().orEmpty()
                if (text.isEmpty()) { listener.onError("কথা বোঝা যায়নি। আবার বলুন।"); return }
                val clean = Cleanup.clean(ctx, text)
                Prefs.addHistory(ctx, clean)
                listener.onResult(clean)
                if (fallbackEnglish) listener.onStatus(
                    "বাংলা অফলাইন নেই বলে English-এ লেখা হয়েছে — অ্যাপ থেকে অফলাইন বাংলা মডেল ডাউনলোড করলে বাংলায় লিখবে")
            }
            // Partial hypotheses are shown only as status text and never inserted.
            override fun onPartialResults(partialResults: Bundle?) {
                val p = partialResults?.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.trim().orEmpty()
                if (p.isNotEmpty()) listener.onStatus(p)
            }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })

        val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, lang)
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang)
            // The request asks for results only in the requested language, and prefers offline
            // recognition with partial results.
            putExtra(android.speech.RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true)
            putExtra(android.speech.RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            putExtra(android.speech.RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.packageName)
        }
        // Set before startListening so a tap during startup is sent to stopListening.
        // onReadyForSpeech sets it again.
        state = State.LISTENING
        try { sr.startListening(intent) }
        catch (e: Exception) { state = State.IDLE
            listener.onError("অফলাইন recognition চালু হয়নি।") }
    }

    /**
     * Exceptions from destroy are ignored, and the field is cleared either way.
     */
    private fun destroyRecognizer() {
        try { recognizer?.destroy() } catch (_: Exception) {}
        recognizer = null
    }
}
