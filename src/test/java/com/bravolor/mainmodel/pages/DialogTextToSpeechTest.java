package com.bravolor.mainmodel.pages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.StartTest;
import com.bravolor.model.R;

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

    @Test
    public void thePlayerSpeaksEachEntryOfTheListInItsOwnLanguage() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StartTest.launch(new Intent())).setup().get();
        DialogTextToSpeech.newInstance(new int[]{48, 1}).show(main.getSupportFragmentManager(), "tts");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView progress = dialog.findViewById(R.id.loading_bar_text);
        for (int i = 0; i < 100 && !"0/2".contentEquals(progress.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals("0/2", progress.getText().toString());

        dialog.findViewById(R.id.play_button).performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        for (int i = 0; i < 100 && tts.getSpokenTextList().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("Apfel", "apple"), tts.getSpokenTextList());
        assertEquals(Locale.US, tts.getCurrentLanguage());
    }
}
