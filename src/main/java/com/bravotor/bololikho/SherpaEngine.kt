/*
 * Keeps one sherpa-onnx streaming transducer recognizer for the whole process, built from the
 * model files in SherpaModel.dir. get builds it on first use with double-checked locking and
 * caches it. newStream gives each utterance a fresh stream on that shared recognizer. reset
 * releases it, so the next get loads the files from disk again.
 */
package com.bravotor.bololikho

import android.content.Context
import com.k2fsa.sherpa.onnx.EndpointConfig
import com.k2fsa.sherpa.onnx.EndpointRule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.io.File

/**
 * অফলাইন বাংলা ASR ইঞ্জিন (sherpa-onnx OnlineRecognizer, transducer)।
 * একবার load করলে recognizer জীবিত থাকে (heavy); reset() না করা পর্যন্ত একই recognizer ব্যবহার হয়।
 */
object SherpaEngine {

    /**
     * Volatile so the unlocked read in get sees a recognizer that another thread published inside
     * its synchronized block.
     */
    @Volatile
    private var recognizer: OnlineRecognizer? = null

    fun reset() = synchronized(this) {
        // Errors from release are swallowed so the field is always cleared; callers that already
        // hold the old instance keep their own reference to it.
        try { recognizer?.release() } catch (_: Throwable) {}
        recognizer = null
    }

    /** একবার init — পরেরবার cached */
    fun get(ctx: Context): OnlineRecognizer {
        recognizer?.let { return it }
        synchronized(this) {
            // Second check under the lock: if two threads both miss the fast path, only the first
            // builds a recognizer and the second returns it.
            recognizer?.let { return it }
            val d = SherpaModel.dir(ctx)

            // The four file names here must match the entries in SherpaModel.FILES, because this
            // code reads them from the same directory.
            val config = OnlineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
                modelConfig = OnlineModelConfig(
                    transducer = OnlineTransducerModelConfig(
                        encoder = File(d, "encoder.int8.onnx").absolutePath,
                        decoder = File(d, "decoder.onnx").absolutePath,
                        joiner = File(d, "joiner.int8.onnx").absolutePath,
                    ),
                    tokens = File(d, "tokens.txt").absolutePath,
                    modelType = "zipformer2",
                    numThreads = 2,
                    debug = false,
                    provider = "cpu",
                ),
                endpointConfig = EndpointConfig(
                    rule1 = EndpointRule(false, 2.4f, 0.0f), // চুপ থাকলে ~2.4s পর শেষ ধরবে
                    rule2 = EndpointRule(true, 1.2f, 0.0f),  // বলার পর ~1.2s নীরবতা = ইউটারেন্স শেষ
                    rule3 = EndpointRule(false, 0.0f, 20.0f) // সর্বোচ্চ 20s
                ),
                enableEndpoint = true,
                decodingMethod = "greedy_search",
            )
            // If construction throws, the field stays null, so a later get tries again instead of
            // caching a failure.
            val r = OnlineRecognizer(config = config)
            recognizer = r
            return r
        }
    }

    /** নতুন ইউটারেন্সের জন্য স্ট্রিম (engine একই থাকে) */
    fun newStream(ctx: Context): Pair<OnlineRecognizer, OnlineStream> {
        val r = get(ctx)
        // Each call creates a new stream, while the heavy recognizer stays shared and cached.
        return r to r.createStream()
    }
}
