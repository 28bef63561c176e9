package app.speech

/** What TtsEngine reports: language availability and status, and each utterance's progress. */
interface SpeechCallback {
    fun onAvailabilityChanged(available: Boolean, locale: String)
    fun onLanguageStatus(status: Int, locale: String)
    fun onSpeak(text: String)
    fun onStart(utteranceId: String?)
    fun onDone(utteranceId: String?)
    fun onError(utteranceId: String?)
    fun onError(utteranceId: String?, errorCode: Int)
}
