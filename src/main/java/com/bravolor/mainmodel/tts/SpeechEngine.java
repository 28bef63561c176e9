package com.bravolor.mainmodel.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/**
 * Speaks text in one of the dictionary's two languages through the platform TextToSpeech. One
 * engine serves both languages: the language is set for each utterance from the configured codes
 * ("en-us", "de_DE", "fr"). The engine starts on first use, and a request made while it starts is
 * spoken once it is ready. shutdown releases it; a later call starts a new one.
 */
public class SpeechEngine {

    public enum Lang {
        FIRST_LANG, SECOND_LANG
    }

    private static SpeechEngine instance;

    private String firstLang;
    private String secondLang;
    private volatile SpeechProcessListener processListener;

    private TextToSpeech tts;
    private boolean ready;
    private boolean initFailed;
    /** Counts started engines, so the init callback of a released one is ignored. */
    private int generation;
    private int utteranceCount;
    private String currentUtteranceId;
    private volatile boolean speaking;
    private Lang pendingLang;
    private String pendingText;

    public SpeechEngine(String firstLang, String secondLang) {
        this.firstLang = firstLang;
        this.secondLang = secondLang;
    }

    /**
     * The engine shared by the description and training screens. Each call takes the given
     * languages and makes listener the only receiver of the callbacks.
     */
    public static synchronized SpeechEngine getInstance(String firstLang, String secondLang,
                                                        SpeechProcessListener listener) {
        if (instance == null) {
            instance = new SpeechEngine(firstLang, secondLang);
        } else {
            instance.setLanguages(firstLang, secondLang);
        }
        instance.setProcessListener(listener);
        return instance;
    }

    private synchronized void setLanguages(String firstLang, String secondLang) {
        this.firstLang = firstLang;
        this.secondLang = secondLang;
    }

    public void setProcessListener(SpeechProcessListener listener) {
        processListener = listener;
    }

    /**
     * Speaks text in lang, dropping whatever is being spoken. An unusable language is reported
     * through onInit(-1 or -2, code) and nothing is spoken.
     */
    public void speak(Lang lang, String text, Context context) {
        boolean failed;
        synchronized (this) {
            startEngine(context);
            failed = initFailed;
            if (!failed) {
                if (tts == null)
                    return;
                speaking = true;
                SpeechHelperButton.status = SpeechHelperButton.STATUS.LOADING;
                if (!ready) {
                    pendingLang = lang;
                    pendingText = text;
                    return;
                }
            }
        }
        if (failed) {
            SpeechProcessListener listener = processListener;
            if (listener != null)
                listener.onInit(TextToSpeech.ERROR, languageCode(lang));
            return;
        }
        speakNow(lang, text);
    }

    public void stop() {
        synchronized (this) {
            pendingLang = null;
            pendingText = null;
            currentUtteranceId = null;
            speaking = false;
            if (tts != null && ready)
                tts.stop();
        }
        SpeechHelperButton.status = SpeechHelperButton.STATUS.STOP;
    }

    /** Releases the platform engine. The object stays usable: the next call starts a new one. */
    public void shutdown() {
        stop();
        synchronized (this) {
            if (tts != null)
                tts.shutdown();
            tts = null;
            ready = false;
            initFailed = false;
            generation++;
        }
    }

    /** True from a speak request until its utterance ends, fails or is stopped. */
    public boolean isSpeaking() {
        return speaking;
    }

    public boolean isFirstLangAvailable(Context context) {
        return isLangAvailable(Lang.FIRST_LANG, context);
    }

    public boolean isSecondLangAvailable(Context context) {
        return isLangAvailable(Lang.SECOND_LANG, context);
    }

    /**
     * While the engine is still starting the answer is not known yet and true is returned; a
     * language that then fails is reported by speak through onInit.
     */
    private synchronized boolean isLangAvailable(Lang lang, Context context) {
        startEngine(context);
        if (initFailed)
            return false;
        if (tts == null || !ready)
            return true;
        return isAvailable(lang);
    }

    private boolean isAvailable(Lang lang) {
        return tts.isLanguageAvailable(toLocale(languageTag(lang))) >= TextToSpeech.LANG_AVAILABLE;
    }

    private synchronized void startEngine(Context context) {
        if (tts != null || initFailed || context == null)
            return;
        ready = false;
        final int gen = ++generation;
        TextToSpeech created = new TextToSpeech(context.getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        onEngineInit(gen, status);
                    }
                });
        // An engine that cannot start may report so from inside the constructor.
        if (gen == generation && !initFailed)
            tts = created;
        else
            created.shutdown();
    }

    private void onEngineInit(int gen, int status) {
        Lang lang;
        String text;
        boolean firstAvailable = false;
        boolean secondAvailable = false;
        boolean ok = status == TextToSpeech.SUCCESS;
        synchronized (this) {
            if (gen != generation)
                return;
            lang = pendingLang;
            text = pendingText;
            pendingLang = null;
            pendingText = null;
            if (ok && tts != null) {
                ready = true;
                tts.setOnUtteranceProgressListener(progressListener);
                firstAvailable = isAvailable(Lang.FIRST_LANG);
                secondAvailable = isAvailable(Lang.SECOND_LANG);
            } else {
                ok = false;
                initFailed = true;
                if (tts != null)
                    tts.shutdown();
                tts = null;
                speaking = false;
            }
        }
        SpeechProcessListener listener = processListener;
        if (!ok) {
            SpeechHelperButton.status = SpeechHelperButton.STATUS.STOP;
            // Only a request that was waiting hears about the failure.
            if (listener != null && text != null)
                listener.onInit(TextToSpeech.ERROR, languageCode(lang));
        }
        if (listener != null) {
            listener.onAvailable(firstAvailable, languageCode(Lang.FIRST_LANG));
            listener.onAvailable(secondAvailable, languageCode(Lang.SECOND_LANG));
        }
        if (ok && text != null)
            speakNow(lang, text);
    }

    private void speakNow(Lang lang, String text) {
        String utteranceId = null;
        int result;
        synchronized (this) {
            if (tts == null || !ready || !speaking)
                return;
            result = tts.setLanguage(toLocale(languageTag(lang)));
            if (result >= TextToSpeech.LANG_AVAILABLE) {
                utteranceId = lang.name() + "_" + (++utteranceCount);
                currentUtteranceId = utteranceId;
            } else {
                speaking = false;
                currentUtteranceId = null;
            }
        }
        SpeechProcessListener listener = processListener;
        if (utteranceId == null) {
            SpeechHelperButton.status = SpeechHelperButton.STATUS.STOP;
            if (listener != null)
                listener.onInit(result, languageCode(lang));
            return;
        }
        if (listener != null)
            listener.onStart(utteranceId);

        boolean failed;
        synchronized (this) {
            // stop() may have come in meanwhile.
            if (!utteranceId.equals(currentUtteranceId) || tts == null)
                return;
            failed = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) != TextToSpeech.SUCCESS;
        }
        if (failed) {
            finish(utteranceId);
            listener = processListener;
            if (listener != null)
                listener.onError(utteranceId);
        }
    }

    /** Clears the speaking state if utteranceId is still the current utterance. */
    private void finish(String utteranceId) {
        synchronized (this) {
            if (utteranceId == null || !utteranceId.equals(currentUtteranceId))
                return;
            currentUtteranceId = null;
            speaking = false;
        }
        SpeechHelperButton.status = SpeechHelperButton.STATUS.STOP;
    }

    private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            synchronized (SpeechEngine.this) {
                if (utteranceId != null && utteranceId.equals(currentUtteranceId))
                    SpeechHelperButton.status = SpeechHelperButton.STATUS.SPEAKING;
            }
            SpeechProcessListener listener = processListener;
            if (listener != null)
                listener.onSpeakingStart(utteranceId);
        }

        @Override
        public void onDone(String utteranceId) {
            finish(utteranceId);
            SpeechProcessListener listener = processListener;
            if (listener != null)
                listener.onCompleted(utteranceId);
        }

        @Override
        public void onError(String utteranceId) {
            finish(utteranceId);
            SpeechProcessListener listener = processListener;
            if (listener != null)
                listener.onError(utteranceId);
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            finish(utteranceId);
            SpeechProcessListener listener = processListener;
            if (listener != null)
                listener.onError(utteranceId, errorCode);
        }
    };

    private synchronized String languageTag(Lang lang) {
        return lang == Lang.SECOND_LANG ? secondLang : firstLang;
    }

    /** The configured code up to its first "-", as the listeners compare it ("en-us" gives "en"). */
    private String languageCode(Lang lang) {
        String tag = languageTag(lang == null ? Lang.FIRST_LANG : lang);
        return tag == null ? "" : tag.split("-")[0];
    }

    static Locale toLocale(String tag) {
        if (tag == null || tag.trim().isEmpty())
            return Locale.getDefault();
        Locale locale = Locale.forLanguageTag(tag.trim().replace('_', '-'));
        return locale.getLanguage().isEmpty() ? new Locale(tag.trim()) : locale;
    }
}
