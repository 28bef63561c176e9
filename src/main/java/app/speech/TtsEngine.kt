/*
 * Wraps Android TextToSpeech for a single locale, creating the engine on the first speak call and
 * holding text back until initialization and a language check finish. speak either stores text in
 * pendingText while the engine is initializing or passes it straight to playUtterance.
 * onInitResult schedules applyLanguage on the main looper, which settles availability, attaches
 * the progress listener and plays the newest pending text. Language results and utterance progress
 * reach processListener, which can be swapped at any time. Equality and hashing use only locale.
 */
package app.speech

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.UUID

class TtsEngine(
    private val locale: String,
    private val title: String = "",
    private var status: Int = TextToSpeech.ERROR,
    private var available: Boolean? = null,
    private val context: Context,
    private val listener: Listener? = null,
    private var processListener: SpeechCallback? = null
) {

    private var tts: TextToSpeech? = null

    // Latest text requested while the engine is still initializing; null once it is ready.
    private var pendingText: String? = null

    fun getProcessListener() = processListener

    fun setProcessListener(value: SpeechCallback?) {
        processListener = value
    }

    fun shutdown() = tts?.shutdown()

    fun getLocale() = locale

    fun getAvailable() = available
    fun isSpeaking() = tts?.isSpeaking ?: false


    fun speak(text: String, callback: SpeechCallback?) {
        // available is false only after a failed init or language check. In that case only the
        // callback passed here is told, not processListener.
        if (available == false) {
            callback?.onAvailabilityChanged(false, locale)
            return
        }

        if (tts == null) {
            // The engine is created lazily on the first call, and the latest text requested before
            // initialization and language checks succeed is played only after they do.
            pendingText = text
            tts = TextToSpeech(context) { onInitResult(text, it) }
        } else if (pendingText != null)
            // While initializing, a newer request replaces the older one, so only the last text
            // requested is played.
            pendingText = text
        else
            playUtterance(text)
    }

    private fun onInitResult(text: String, status: Int) {
        this.status = status
        if (status == TextToSpeech.SUCCESS) {
            // Language setup runs 50 ms later on the main thread rather than inside the init
            // callback.
            Handler(Looper.getMainLooper()).postDelayed(
                { applyLanguage(text) }, 50L
            )
        } else {
            available = false
            processListener?.onLanguageStatus(status, locale);
        }
    }

    private fun applyLanguage(text: String) {
        // pendingText wins over the text captured when the engine was created, so a speak call
        // made during init is the one played.
        val latestText = pendingText ?: text
        pendingText = null
        // Holds the availability result unless the language could be set
        var res: Int? = tts?.isLanguageAvailable(Locale(locale))
        // setLanguage is called only for LANG_AVAILABLE, and its return value replaces res. Other
        // results, such as LANG_COUNTRY_AVAILABLE, fall through and mark the engine unavailable
        // below.
        if (res == TextToSpeech.LANG_AVAILABLE) {
            res = tts?.setLanguage(Locale(locale))
        }

        attachProgressListener()

        // res is null only when tts is null, and then nothing is reported. An ERROR result is
        // reported but leaves available as it was.
        res?.let {
            status = it
            if (it != TextToSpeech.ERROR) {
                if (it != TextToSpeech.LANG_AVAILABLE) {
                    available = false
                } else {
                    available = true
                    playUtterance(latestText)
                }
            }
            processListener?.onLanguageStatus(it, locale);
        }
    }

    fun playUtterance(text: String) {
        processListener?.onSpeak("")
        val utteranceId = UUID.randomUUID().toString()

        tts?.let {
            // QUEUE_FLUSH drops anything playing or queued. The random id lets progress callbacks
            // be matched to this utterance.
            it.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
        }
    }

    fun stop() = tts?.stop()

    interface Listener

    private fun attachProgressListener() {
        // Each callback reads processListener when it fires, so a listener set after attachment
        // still receives events.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                Log.v("hasanengine:", "hasanengine:onStart: $utteranceId ${processListener == null}")
                processListener?.onStart(utteranceId)
            }

            override fun onDone(utteranceId: String?) {
                Log.v("hasanengine:", "hasanengine:onDone: $utteranceId ${processListener == null}")
                processListener?.onDone(utteranceId)
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                Log.v("hasanengine:", "hasanengine:onError: $utteranceId ${processListener == null}")
                processListener?.onError(utteranceId)
            }

            override fun onError(utteranceId: String?, errorCode: Int) {
                Log.v(
                    "hasanengine:",
                    "hasanengine:onError: $utteranceId : $errorCode ${processListener == null}"
                )
                processListener?.onError(utteranceId, errorCode)
            }
        })
    }

    /**
     * Matches equals, which also compares locale only, so engines that differ only in title or
     * state count as equal.
     */
    override fun hashCode() = locale.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TtsEngine

        if (locale != other.locale) return false

        return true
    }
}
