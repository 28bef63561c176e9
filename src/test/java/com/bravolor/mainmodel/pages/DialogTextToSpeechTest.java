/*
 * Robolectric tests for DialogTextToSpeech. Each test builds MainActivity, shows the dialog for a
 * list of entry ids and waits until its progress text reads "0/n". It then presses a button, calls
 * the shadow engine's init listener by hand, and runs the main looper until the expected texts
 * have been spoken. openPlayer must run first in every test, because it sets the static activity
 * that the @After step uses to find and dismiss the dialog by its "tts" tag.
 */
package com.bravolor.mainmodel.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.StartTest;
import com.bravolor.model.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DialogTextToSpeechTest {

    /**
     * Set by openPlayer and read by closePlayer. It is static because openPlayer is static, so
     * each test overwrites it.
     */
    private static MainActivity main;

    /** Closing the player shuts its shared engine down, so the next test's player starts a new one. */
    @After
    public void closePlayer() {
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tts")).dismissAllowingStateLoss();
        // Runs the posted dismissal so it completes before the next test builds its own activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePlayerSpeaksEachEntryOfTheListInItsOwnLanguage() throws Exception {
        // The entries are 48 then 1. The assertions expect "Apfel" then "apple", with the engine
        // left on Locale.US, so the language is set per entry and the last setting remains.
        Dialog dialog = openPlayer(48, 1);
        dialog.findViewById(R.id.play_button).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine's init listener is called here with SUCCESS, and the assertions rely
        // on speaking beginning only after this.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Polls up to 100 rounds: each round advances the looper 100 ms, then sleeps 20 ms of real
        // time so work on other threads can post its result. The loop stops once two texts are
        // spoken.
        for (int i = 0; i < 100 && tts.getSpokenTextList().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("Apfel", "apple"), tts.getSpokenTextList());
        assertEquals(Locale.US, tts.getCurrentLanguage());
    }

    /** Opens the player on MainActivity with these entries, once they are loaded. */
    private static Dialog openPlayer(int... ids) throws Exception {
        // Both locales are registered with the shadow engine before the activity starts, so the
        // dialog can set either language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        main = Robolectric.buildActivity(MainActivity.class, StartTest.launch(new Intent())).setup().get();
        // Shown under the "tts" tag that closePlayer looks up.
        DialogTextToSpeech.newInstance(ids).show(main.getSupportFragmentManager(), "tts");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView progress = dialog.findViewById(R.id.loading_bar_text);
        // Waits until the progress text reads "0/" plus the id count, e.g. "0/3" for ids 1, 2, 3.
        // If the text never matches, the loop gives up after 100 rounds and returns the dialog
        // anyway.
        for (int i = 0; i < 100 && !("0/" + ids.length).contentEquals(progress.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return dialog;
    }

    @Test
    public void nextDuringAnEntrySkipsTheFollowingOne() throws Exception {
        Dialog dialog = openPlayer(1, 2, 3);
        dialog.findViewById(R.id.play_button).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Next is pressed while the first entry is being spoken. For ids 1, 2, 3 the expected
        // "apple" then "apricot" means entry 2 is passed over.
        dialog.findViewById(R.id.next_button).performClick();
        for (int i = 0; i < 100 && tts.getSpokenTextList().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("apple", "apricot"), tts.getSpokenTextList());
    }

    @Test
    public void stopEndsSpeaking() throws Exception {
        Dialog dialog = openPlayer(1, 2, 3);
        dialog.findViewById(R.id.play_button).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        dialog.findViewById(R.id.stop_button).performClick();
        // Three seconds of looper time give any later entry the chance to play. Only "apple" may
        // have been spoken, and the engine must report itself stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("apple"), tts.getSpokenTextList());
        assertTrue(tts.isStopped());
    }
}
