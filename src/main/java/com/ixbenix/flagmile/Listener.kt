/*
 * Wraps platform speech recognition and reports progress through emit as (kind, text, final) calls
 * named "result", "error" and "end". start asks needMic for microphone access, then begin builds a
 * fresh recognizer, wires its callbacks and starts listening. Recognizer endings and abort go
 * through finish, whose done guard emits an optional error and then "end" once per session. In
 * continuous mode the notification and system streams are muted for the session, and the saved
 * flag lets restoreSounds undo a mute left by an earlier process.
 */
package com.ixbenix.flagmile

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Native speech recognition. Mutes the notification and system streams while
 * listening continuously, and restores them when recognition ends.
 */
class Listener(
    private val ctx: Context,
    private val needMic: (((Boolean) -> Unit) -> Unit),
    private val emit: (String, String, Boolean) -> Unit,
) {
    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Persist mute state across process death
    private val prefs = ctx.getSharedPreferences("beepster", Context.MODE_PRIVATE)
    /**
     * Recognizer of the current session; replaced in begin and set to null by destroyRec.
     */
    private var rec: SpeechRecognizer? = null
    /**
     * True while no session is live, so callbacks, abort and finish do nothing until begin clears
     * it.
     */
    private var done = true
    private var muted = false

    /**
     * The flag makes repeated calls do nothing, so mute and unmute stay paired.
     */
    private fun mute(on: Boolean) {
        if (muted == on) return
        muted = on
        // Stored before the volume change, so a process killed mid-session still leaves "muted"
        // true for restoreSounds.
        prefs.edit().putBoolean("muted", on).apply()
        val adj = if (on) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE
        intArrayOf(AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM).forEach { s ->
            try { am.adjustStreamVolume(s, adj, 0) } catch (_: Throwable) {}
        }
    }

    /** If a previous process left us muted, restore audio. */
    fun restoreSounds() {
        // Setting muted first gets past the early return in mute, so mute(false) really unmutes
        // and clears the stored flag.
        if (prefs.getBoolean("muted", false)) { muted = true; mute(false) }
    }

    fun start(lang: String, interim: Boolean, continuous: Boolean): Boolean {
        return main.post {
            // On denial the caller gets "not-allowed" then "end" directly, without touching done
            // or the recognizer.
            needMic { ok ->
                if (!ok) { emit("error", "not-allowed", false); emit("end", "", false); return@needMic }
                begin(lang, interim, continuous)
            }
        }
    }

    private fun begin(lang: String, interim: Boolean, continuous: Boolean) {
        // Cancels and destroys any earlier recognizer so only one is live at a time.
        destroyRec()
        // Cleared before the availability check so the finish call below is not ignored.
        done = false
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            finish("service-not-allowed"); return
        }
        val r = SpeechRecognizer.createSpeechRecognizer(ctx)
        rec = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(p: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(v: Float) {}
            override fun onBufferReceived(b: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(t: Int, p: Bundle?) {}

            override fun onPartialResults(p: Bundle?) {
                // Partial text is emitted only when interim was asked for, always with final
                // false.
                if (done || !interim) return
                val m = p?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                m?.firstOrNull()?.takeIf { it.isNotBlank() }?.let { emit("result", it, false) }
            }
            override fun onResults(p: Bundle?) {
                if (done) return
                val m = p?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                m?.firstOrNull()?.takeIf { it.isNotBlank() }?.let { emit("result", it, true) }
                // Recognizing "hello" yields result("hello", true), then "end" with no error.
                finish(null)
            }
            override fun onError(code: Int) {
                if (done) return
                // map recognizer error codes to error names
                val e = when (code) {
                    SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "no-speech"
                    SpeechRecognizer.ERROR_AUDIO -> "audio-capture"
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "not-allowed"
                    SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                    SpeechRecognizer.ERROR_SERVER -> "network"
                    else -> "aborted"
                }
                finish(e)
            }
        })
        val send = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, interim)
            // Only the top hypothesis is asked for, matching the firstOrNull reads above.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra("calling_package", ctx.packageName)
        }
        // With continuous false this changes nothing unless the streams are already muted.
        mute(continuous) // silence notification/system sounds while listening continuously
        // A throw here ends the session as "aborted" through finish, which also unmutes.
        try { r.startListening(send) } catch (_: Throwable) { finish("aborted") }
    }

    private fun finish(error: String?) {
        if (done) return
        done = true
        if (error != null) emit("error", error, false)
        mute(false)
        destroyRec()
        emit("end", "", false)
    }

    private fun destroyRec() {
        rec?.let { r ->
            try { r.cancel(); r.destroy() } catch (_: Throwable) {}
        }
        rec = null
    }

    fun stop(): Boolean {
        // Listening stops but results can still arrive through onResults, which then finishes the
        // session.
        return main.post { try { rec?.stopListening() } catch (_: Throwable) {} }
    }
    fun abort(): Boolean {
        // Ends with no error; later recognizer callbacks see done and drop their results.
        return main.post { if (!done) finish(null) }
    }

    fun destroy() {
        // Releases audio and recognizer without emitting "end" or setting done.
        mute(false)
        destroyRec()
    }

    companion object {
        fun available(ctx: Context) = SpeechRecognizer.isRecognitionAvailable(ctx)
    }
}
