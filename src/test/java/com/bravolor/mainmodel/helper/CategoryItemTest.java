/*
 * Checks that category 7, which has no icon of its own, gets the grey folder drawable when the
 * flag is true and the small single-folder drawable when it is false, and that the first id
 * resolves to a real drawable.
 */
package com.bravolor.mainmodel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.bravolor.model.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryItemTest {

    @Test
    public void categoryWithoutOwnIconFallsBackToTheFolderIcons() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.drawable.ic_folder_grey600_24dp, CategoryItem.getIcon(7, true, context));
        assertEquals(R.drawable.ic_folder_single_small, CategoryItem.getIcon(7, false, context));
        assertNotNull(context.getDrawable(CategoryItem.getIcon(7, true, context)));
    }
}
