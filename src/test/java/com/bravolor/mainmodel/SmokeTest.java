package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void reads() {
        assertEquals("English Dictionary", RuntimeEnvironment.getApplication().getString(com.bravolor.model.R.string.app_name));
        assertEquals("com.bravolor.english", RuntimeEnvironment.getApplication().getPackageName());
    }
}
