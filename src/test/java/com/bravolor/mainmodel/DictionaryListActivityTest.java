/*
 * Checks the unit list of DictionaryListActivity, whose single row is the en_de unit. A unit shows
 * as installed when its database file exists. The first test therefore creates an empty en_de.db
 * before the activity starts, then expects a tap to make en_de active, start MainActivity with
 * recreate_activity and finish the list. Without that file the installed mark is gone, and a tap
 * starts nothing.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.model.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/** The dictionary list of Single mode, with the units of res/xml/app_units.xml. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryListActivityTest {

    /**
     * Gives the list a fixed 1080 by 1920 size and lays it out so the RecyclerView creates its row
     * views; without a layout pass, getChildAt(0) would return null.
     */
    private static RecyclerView laidOutList(DictionaryListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.dictionary_unit_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void listsTheUnitsAndOpensAnInstalledOneInMainActivity() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // the database file of the unit en_de
        File database = context.getDatabasePath("en_de.db");
        // The databases folder may not exist yet, and createNewFile fails without it. The
        // assertion makes sure the file is created here rather than already present.
        database.getParentFile().mkdirs();
        assertTrue(database.createNewFile());

        DictionaryListActivity activity = Robolectric.buildActivity(DictionaryListActivity.class).setup().get();
        // Lets work posted during setup run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = laidOutList(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        // The title is expected to carry its position prefix "1. ".
        assertEquals("1. English ⇄ German", ((TextView) row.findViewById(R.id.unit_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.unit_installed).getVisibility());

        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("recreate_activity", false));
        assertEquals("en_de", DictionaryConfiguration.getActiveAppUnit(context).getUid());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aUnitWithoutItsDatabaseStaysInTheList() {
        DictionaryListActivity activity = Robolectric.buildActivity(DictionaryListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View row = laidOutList(activity).getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.unit_installed).getVisibility());

        row.performClick();
        // With no database for en_de, the tap is expected to neither start an activity nor finish
        // the list.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(!activity.isFinishing());
    }
}
