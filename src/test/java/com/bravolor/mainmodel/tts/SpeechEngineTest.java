/*
 * Drives SpeechEngine against Robolectric's shadow TextToSpeech and plays the platform's init
 * callback by hand through startedEngine, so each test decides when the engine becomes ready. A
 * recording SpeechProcessListener turns every callback into one string in events. The tests
 * compare that list after idling the main looper, which lets posted callbacks run. The cases cover
 * speaking in both configured languages, a language the shadow does not offer, a stop before init,
 * and a fresh platform engine after shutdown.
 */
package com.bravolor.mainmodel.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** SpeechEngine on Robolectric's TextToSpeech: the test plays the platform's init callback. */
@RunWith(RobolectricTestRunner.class)
public class SpeechEngineTest {

    private Context context;
    /**
     * Each listener callback appends one line here, so a single list comparison checks both the
     * order and the content of callbacks; tests clear it before the part they check.
     */
    private final List<String> events = new ArrayList<>();

    private final SpeechProcessListener recorder = new SpeechProcessListener() {
        @Override
        public void onInit(int status, String lang) {
            events.add("init " + status + " " + lang);
        }

        @Override
        public void onStart(String utteranceId) {
            events.add("start " + utteranceId);
        }

        @Override
        public void onSpeakingStart(String utteranceId) {
            events.add("speaking " + utteranceId);
        }

        @Override
        public void onCompleted(String utteranceId) {
            events.add("completed " + utteranceId);
        }

        @Override
        public void onError(String utteranceId) {
            events.add("error " + utteranceId);
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            events.add("error " + utteranceId + " " + errorCode);
        }

        @Override
        public void onAvailable(boolean isAvailable, String lang) {
            events.add("available " + isAvailable + " " + lang);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Only German and US English are registered as available, so the ja-jp engine in the
        // unsupported-language test gets no match.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    /**
     * Takes the shadow of the most recently created TextToSpeech and fires its init listener with
     * SUCCESS. Call it only after the call that makes SpeechEngine create its platform engine, or
     * it reaches an earlier instance or none.
     */
    private static ShadowTextToSpeech startedEngine() {
        ShadowTextToSpeech shadow = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadow;
    }

    @Test
    public void eachUtteranceIsSpokenInItsOwnLanguageAndCompletes() {
        SpeechEngine engine = new SpeechEngine("de-de", "en-us");
        engine.setProcessListener(recorder);

        engine.speak(SpeechEngine.Lang.FIRST_LANG, "Guten Tag", context);
        // The request is still waiting for init, yet the engine already counts as speaking.
        assertTrue(engine.isSpeaking());
        // Asked before the platform engine is ready: spoken once it is.
        ShadowTextToSpeech tts = startedEngine();
        assertEquals("Guten Tag", tts.getLastSpokenText());
        assertEquals(Locale.GERMANY, tts.getCurrentLanguage());
        // Queue mode is flush, so a new utterance replaces anything still queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());

        shadowOf(Looper.getMainLooper()).idle();
        // One availability report per configured language comes first, naming only the language
        // part (de, en). Then come start, speaking and completed. The utterance id is the Lang
        // name plus a counter: FIRST_LANG_1 here.
        assertEquals(Arrays.asList("available true de", "available true en",
                "start FIRST_LANG_1", "speaking FIRST_LANG_1", "completed FIRST_LANG_1"), events);
        assertFalse(engine.isSpeaking());
        // The shared static button status returns to STOP once the utterance completes.
        assertEquals(SpeechHelperButton.STATUS.STOP, SpeechHelperButton.status);

        events.clear();
        engine.speak(SpeechEngine.Lang.SECOND_LANG, "Good morning", context);
        assertEquals("Good morning", tts.getLastSpokenText());
        // The same platform instance switches to Locale.US, so the language is applied per
        // utterance, not only once at init.
        assertEquals(Locale.US, tts.getCurrentLanguage());
        shadowOf(Looper.getMainLooper()).idle();
        // No availability events appear this time because the engine was already initialised. The
        // counter has moved on to 2 even though the language changed.
        assertEquals(Arrays.asList("start SECOND_LANG_2", "speaking SECOND_LANG_2",
                "completed SECOND_LANG_2"), events);
    }

    @Test
    public void unsupportedLanguageIsReportedAsMinusTwoAndNotSpoken() {
        SpeechEngine engine = new SpeechEngine("en-us", "ja-jp");
        engine.setProcessListener(recorder);
        // Before init, ja-jp is still reported as available; only after startedEngine do these
        // checks reflect the shadow's language list.
        assertTrue(engine.isSecondLangAvailable(context));

        ShadowTextToSpeech tts = startedEngine();
        assertTrue(engine.isFirstLangAvailable(context));
        assertFalse(engine.isSecondLangAvailable(context));

        events.clear();
        engine.speak(SpeechEngine.Lang.SECOND_LANG, "こんにちは", context);
        // An unsupported language produces one onInit carrying LANG_NOT_SUPPORTED (-2) and the
        // language part, and the text never reaches the platform engine.
        assertEquals(Arrays.asList("init " + TextToSpeech.LANG_NOT_SUPPORTED + " ja"), events);
        assertNull(tts.getLastSpokenText());
        assertFalse(engine.isSpeaking());
    }

    @Test
    public void stopDropsARequestStillWaitingForTheEngine() {
        SpeechEngine engine = new SpeechEngine("de-de", "en-us");
        engine.speak(SpeechEngine.Lang.FIRST_LANG, "Hallo", context);
        // Stop comes before init here, so the pending text must be dropped rather than spoken once
        // the engine starts.
        engine.stop();
        assertFalse(engine.isSpeaking());

        ShadowTextToSpeech tts = startedEngine();
        assertNull(tts.getLastSpokenText());
    }

    @Test
    public void engineSpeaksAgainAfterShutdown() {
        // DialogTextToSpeech keeps one static engine and shuts it down on every close.
        SpeechEngine engine = new SpeechEngine("de-de", "en-us");
        engine.setProcessListener(recorder);
        engine.speak(SpeechEngine.Lang.FIRST_LANG, "eins", context);
        ShadowTextToSpeech first = startedEngine();
        TextToSpeech firstInstance = ShadowTextToSpeech.getLastTextToSpeechInstance();

        engine.shutdown();
        // Calling stop after shutdown must not throw, and it leaves isSpeaking false.
        engine.stop();
        assertTrue(first.isShutdown());
        assertFalse(engine.isSpeaking());

        events.clear();
        engine.speak(SpeechEngine.Lang.SECOND_LANG, "two", context);
        // Speaking after shutdown must build a new platform TextToSpeech instead of reusing the
        // one that was shut down.
        assertNotSame(firstInstance, ShadowTextToSpeech.getLastTextToSpeechInstance());
        ShadowTextToSpeech second = startedEngine();
        assertEquals("two", second.getLastSpokenText());
        assertEquals(Locale.US, second.getCurrentLanguage());
        shadowOf(Looper.getMainLooper()).idle();
        // The counter survives shutdown: the second utterance is SECOND_LANG_2, not SECOND_LANG_1.
        assertTrue(events.contains("completed SECOND_LANG_2"));
    }
}
