/*
 * Speaks text handed over in a start intent, keeping the work in a foreground service that stops
 * itself once requests stop coming. Each start reads the text and locale extras and gets an engine
 * from engineFor, which reuses the current engine only while the locale is unchanged. It then
 * speaks, schedules an idle check on the main-thread handler and posts the service notification.
 * The service registers itself as the engine's listener, so a failed initialisation code reaches
 * onInit and is shown as a toast naming the language. onDestroy stops and shuts down whichever
 * engine is held last.
 */
package com.bravolor.mainmodel.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.bravolor.model.R
import app.model.LanguageManager
import com.bravolor.mainmodel.tts.SpeechProcessListener
import com.bravolor.mainmodel.tts.SpeechEngine
import java.util.Locale

class SpeechService : Service(), SpeechProcessListener {
    /**
     * Null until the first request; replaced by engineFor whenever the requested locale changes.
     */
    private var ttsEngine: SpeechEngine? = null
    /**
     * Created in onCreate, so every idle check runs on the main looper.
     */
    private var handler: Handler? = null
    /**
     * Set again on every start; stopIfIdle measures elapsed time from the most recent request, not
     * from the first.
     */
    private var lastActivityTime = System.currentTimeMillis()

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel2(channelId: String, channelName: String): String {
        val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE).apply {
            lightColor = Color.BLUE
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        val service = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }

    override fun onCreate() {
        super.onCreate()
        handler = Handler(Looper.getMainLooper())
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        ttsEngine?.stop()
        ttsEngine?.shutdown()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
         lastActivityTime = System.currentTimeMillis()
        // Reset inactivity timer
        val text = intent?.getStringExtra("EXTRA_TEXT") ?: ""
        // Missing extras become empty strings, so an intent without a locale still gets an engine,
        // keyed by the empty locale.
        val locale = intent?.getStringExtra("EXTRA_LOCALE") ?: ""
        engineFor(locale).speak(SpeechEngine.Lang.FIRST_LANG, text, applicationContext)
        // The delay of 122000 ms is a little longer than the 120000 ms threshold in stopIfIdle.
        // This way the check posted by the latest request finds more than 120 s elapsed, while
        // checks from older requests find less and do nothing.
        handler?.postDelayed({ this.stopIfIdle() }, 122000)
        startForegroundNotification()
        // Not sticky: if the system kills the service, it is not recreated, because speaking only
        // makes sense for a live request.
        return START_NOT_STICKY
    }

    private fun startForegroundNotification() {
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel2("tts_service",getString(R.string.create_set_dialog_tts))
            } else {
                // If earlier version channel ID is not used
                ""
            }
        val notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)

            val notificationText =  getString(R.string.create_set_dialog_tts)
        val notification = notificationBuilder
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(notificationText)
                .setCategory(Notification.CATEGORY_SERVICE)
            .build()


        // The fixed id 101 means each start replaces the same notification instead of adding
        // another.
        startForeground(101, notification)
    }

    private fun stopIfIdle() {
        // Example: requests at t=0 s and t=60 s. The first check, at 122 s, sees 62 s elapsed and
        // keeps running. The second, at 182 s, sees 122 s and calls stopSelf.
        if (System.currentTimeMillis() - lastActivityTime > 120000) {
            stopSelf()
        }
    }

    override fun onInit(resId: Int, language: String?) {
        // Any nonzero code counts as failure and is reported to the user; zero shows nothing.
        if(resId!= 0) {
            // Keeps only the language part of a tag, so "en-US" becomes "en".
            var l = language?.split("-")?.get(0)

            // The language name is shown in the app's chosen locale rather than the device locale.
            l = Locale(l).getDisplayLanguage(LanguageManager.getLocale(applicationContext))
                ?: language
            val msg = applicationContext.resources.getString(R.string.language_not_supported, l)

            Toast.makeText(
                applicationContext,
                msg,
                Toast.LENGTH_SHORT,
            ).show()

        }
    }

    /**
     * Shows the same toast as onInit, but when told a language is unavailable.
     */
    fun onLanguageAvailability(available: Boolean, language: String?) {
        if(!available) {
            var l = language?.split("-")?.get(0)
            l = Locale(l).getDisplayLanguage(LanguageManager.getLocale(applicationContext))
                ?: language
            val msg =
                applicationContext.resources.getString(R.string.language_not_supported, l)

            Toast.makeText(
                applicationContext,
                msg,
                Toast.LENGTH_SHORT,
            ).show()
        }

    }

    /**
     * The speaking, progress, completion and error callbacks below have empty bodies, so none of
     * them gives the user feedback.
     */
    override fun onSpeakingStart(utteranceId: String?) {

    }

    override fun onCompleted(utteranceId: String?) {

    }

    override fun onError(utteranceId: String?) {

    }

    fun onSpeechProgress(utteranceId: String?, progress: Int) {

    }

    fun onSpeechFinished(utteranceId: String?) {

    }

    override fun onStart(utteranceId: String?) {
    }

    override fun onError(utteranceId: String?, errorCode: Int) {
    }

    /**
     * An unusable language is told once per request, through onInit when speaking fails, so the
     * report sent for each language once the engine is ready is not shown again.
     */
    override fun onAvailable(isAvailable: Boolean, lang: String?) {
    }

    /**
     * The engine speaks the requested language as its first language; a request in another
     * language releases it and starts one for that language.
     */
    private fun engineFor(locale: String): SpeechEngine {
        val engine = ttsEngine
        // Reuse requires both an existing engine and an identical locale string.
        if (engine != null && locale == ttsLocale) return engine
        // The old engine is shut down before it is replaced, so the service holds at most one
        // engine at a time.
        engine?.shutdown()
        ttsLocale = locale
        return SpeechEngine(locale, locale).also {
            // Registering the listener before the engine is returned means its initialisation
            // result reaches onInit.
            it.setProcessListener(this)
            ttsEngine = it
        }
    }

    /**
     * Starts as null, so the first request never matches and always creates an engine.
     */
    private var ttsLocale: String? = null

    companion object
}
