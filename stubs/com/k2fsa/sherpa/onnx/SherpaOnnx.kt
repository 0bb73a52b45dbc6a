/*
 * STAND-IN for the sherpa-onnx Android library (com.k2fsa.sherpa.onnx), compiled with the app.
 * The real library's native code is built for Android only and the Bangla model cannot be fetched
 * here, so this plain replacement has only the members that SherpaEngine calls. Like the real
 * engine it refuses to start when a model file named in the config is missing. It "hears" text
 * carried in the audio: each non-silent sample, scaled back to a 16-bit value, is one character's
 * code point, and silence is 0. Endpoints follow the EndpointConfig rules on trailing silence and
 * utterance length, in seconds at the stream's sample rate.
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.roundToInt

class FeatureConfig(val sampleRate: Int, val featureDim: Int)

class OnlineTransducerModelConfig(val encoder: String, val decoder: String, val joiner: String)

class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig, val tokens: String, val modelType: String,
    val numThreads: Int, val debug: Boolean, val provider: String,
)

class EndpointRule(val mustContainNonSilence: Boolean, val minTrailingSilence: Float, val minUtteranceLength: Float)

class EndpointConfig(val rule1: EndpointRule, val rule2: EndpointRule, val rule3: EndpointRule)

class OnlineRecognizerConfig(
    val featConfig: FeatureConfig, val modelConfig: OnlineModelConfig, val endpointConfig: EndpointConfig,
    val enableEndpoint: Boolean, val decodingMethod: String,
)

class OnlineRecognizerResult(val text: String)

class OnlineStream {
    internal var sampleRate = 16000
    internal val pending = ArrayDeque<Int>()
    internal var finished = false
    internal val text = StringBuilder()
    internal var heardSpeech = false
    internal var trailingSilence = 0
    internal var utteranceLength = 0

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.sampleRate = sampleRate
        samples.forEach { pending.addLast((it * 32768f).roundToInt()) }
    }

    /** Lets the decoder take the samples still short of a whole chunk. */
    fun inputFinished() { finished = true }

    fun release() { pending.clear() }
}

class OnlineRecognizer(val config: OnlineRecognizerConfig) {

    init {
        val t = config.modelConfig.transducer
        for (path in listOf(t.encoder, t.decoder, t.joiner, config.modelConfig.tokens))
            require(File(path).isFile) { "model file missing: $path" }
    }

    /** Samples decoded at a time: 0.32 s, so the newest audio waits for a whole chunk. */
    private fun chunk(s: OnlineStream) = (s.sampleRate * 32) / 100

    fun createStream(): OnlineStream = OnlineStream()

    fun isReady(s: OnlineStream): Boolean =
        s.pending.size >= chunk(s) || (s.finished && s.pending.isNotEmpty())

    fun decode(s: OnlineStream) {
        repeat(minOf(chunk(s), s.pending.size)) {
            val v = s.pending.removeFirst()
            s.utteranceLength++
            if (v == 0) s.trailingSilence++
            else { s.text.appendCodePoint(v); s.heardSpeech = true; s.trailingSilence = 0 }
        }
    }

    fun getResult(s: OnlineStream) = OnlineRecognizerResult(s.text.toString())

    fun isEndpoint(s: OnlineStream): Boolean {
        if (!config.enableEndpoint) return false
        val e = config.endpointConfig
        return listOf(e.rule1, e.rule2, e.rule3).any { r ->
            (!r.mustContainNonSilence || s.heardSpeech) &&
                s.trailingSilence >= r.minTrailingSilence * s.sampleRate &&
                s.utteranceLength >= r.minUtteranceLength * s.sampleRate
        }
    }

    /** Starts the next utterance; samples not yet decoded stay. */
    fun reset(s: OnlineStream) {
        s.text.setLength(0); s.heardSpeech = false; s.trailingSilence = 0; s.utteranceLength = 0
    }

    fun release() {}
}
