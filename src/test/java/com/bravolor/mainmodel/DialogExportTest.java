/*
 * Drives the export dialog of MainActivity through Robolectric for three sample entries and checks
 * what the dialog hands to the share chooser. Each test opens the activity and shows a fresh
 * dialog, then presses a share button through click. That helper pumps the main looper until a
 * chooser intent is started and unwraps the intent inside it. The text test reads the shared
 * EXTRA_TEXT, while the file tests follow the EXTRA_STREAM URI back to the written file under the
 * app's external files folder.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.pages.DialogExport;
import com.bravolor.model.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;

/** Export of entries 1-3 of the sample dictionary (apple, apple juice, apricot), opened as the lists open it. */
@RunWith(RobolectricTestRunner.class)
public class DialogExportTest {

    private MainActivity main;
    private DialogExport dialog;
    /**
     * Saved before the tests run so that restoreZone can put back the JVM-wide default time zone,
     * which the file-name test replaces.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void open() throws Exception {
        // FileProvider keeps its roots in a static map; each test has other storage folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        main = Robolectric.buildActivity(MainActivity.class, StartTest.launch(new Intent())).setup().get();
        dialog = DialogExport.newInstance(new int[]{1, 2, 3});
        // Ids 1 to 3 are the entries the export is expected to contain; the idle that follows lets
        // the show transaction finish, so getDialog returns a dialog with views.
        dialog.show(main.getSupportFragmentManager(), "export_dialog");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Clicks a button of the dialog and waits for the chooser it starts; returns the shared intent. */
    private Intent click(int button) throws InterruptedException {
        dialog.getDialog().findViewById(button).performClick();
        // Up to 200 rounds, each with 50 ms of looper time. The real 10 ms sleep gives the
        // export's worker threads time to post back before the next round.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent chooser = shadowOf(main).getNextStartedActivity();
            // The started activity is the chooser, so the SEND intent it wraps is what the tests
            // inspect.
            if (chooser != null) return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            Thread.sleep(10);
        }
        throw new AssertionError("nothing shared");
    }

    @Test
    public void shareAsTextSendsTitlesDescriptionsAndChosenNotes() throws Exception {
        DatabaseHelper.newInstance(main, null).addNote(new NoteItem(2, "buy on friday"));
        // With this box checked, the note added for entry 2 is expected under its title, between
        // separator lines.
        dialog.getDialog().<android.widget.CheckBox>findViewById(R.id.export_dialog_include_notes_checkbox).setChecked(true);
        Intent send = click(R.id.export_dialog_button_share_text);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        for (String part : new String[]{"apple\n----------\n", "der Apfel", "apple juice\n----------\nbuy on friday\n---\n", "der Apfelsaft", "apricot", "die Aprikose"})
            assertTrue(part + " in " + text, text.contains(part));
    }

    @Test
    public void shareAsFileWritesTheEntriesAndSharesTheFile() throws Exception {
        // With this box cleared, the file is expected to hold only the titles, one per line.
        dialog.getDialog().<android.widget.CheckBox>findViewById(R.id.export_dialog_checkbox).setChecked(false);
        Uri uri = click(R.id.export_dialog_button_share_file).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI names a file in the temp folder of the external files directory, so its
        // last segment is enough to rebuild the path.
        File file = new File(main.getExternalFilesDir(null), "temp/" + uri.getLastPathSegment());
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(text, text.startsWith("apple\napple juice\napricot\n"));
        assertTrue(text, !text.contains("der Apfel"));
    }

    /** Two exports twelve hours apart must not get the same name (the file is appended to). */
    @Test
    public void fileNameOfTheTwentyFourHourClockTellsAfternoonFromMorning() throws Exception {
        Settings.System.putString(main.getContentResolver(), Settings.System.TIME_12_24, "24");
        // Picks a GMT offset that puts local time at 15 o'clock. At 10 UTC, floorMod(15 - 10 + 9,
        // 24) - 9 gives +5, and at 20 UTC it gives -5; the shift by 9 keeps every offset within -9
        // to +14.
        int offset = Math.floorMod(15 - (int) (System.currentTimeMillis() / 3600000 % 24) + 9, 24) - 9;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        Uri uri = click(R.id.export_dialog_button_share_file).getParcelableExtra(Intent.EXTRA_STREAM);
        String name = uri.getLastPathSegment();
        // Hour 16 is also accepted in case the hour turns between choosing the zone and naming the
        // file. A name showing 15 or 16 rather than 03 or 04 shows that the 24-hour setting was
        // used.
        assertTrue(name, name.matches("export_data_\\d\\d-\\d\\d-\\d{4} 1[56]-\\d\\d-\\d\\d\\.txt"));
    }
}
