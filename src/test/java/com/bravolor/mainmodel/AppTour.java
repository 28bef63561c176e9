/*
 * Drives a launch of the app and writes what each screen shows to standard output; it asserts
 * nothing. tour polls the splash screen until it starts another activity, then builds that
 * activity from the same intent and selects each tab in turn. print and printTexts walk the view
 * tree depth first and print every visible TextView that has text.
 */
package com.bravolor.mainmodel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: README's start command runs it. It starts the app from SplashScreenActivity under
 * Robolectric, follows it to the screen it opens and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTour {

    @Test
    public void tour() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        print(splash);
        Intent next = null;
        // Runs up to 200 rounds of 100 ms of looper time (20 s simulated), plus a real 25 ms
        // sleep, which gives work running off the main looper time to finish.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null) Thread.sleep(25);
        }
        // An intent with no component names no class to build, so the tour stops here after
        // printing the splash.
        if (next == null || next.getComponent() == null) {
            System.out.println("The splash opened nothing.");
            return;
        }
        // The class is resolved by name, so whatever activity the splash chose is built with the
        // intent that launched it, extras included.
        Class<?> target = Class.forName(next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Activity screen = Robolectric.buildActivity((Class<Activity>) target, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(screen);
        // A screen without this TabLayout is printed only once.
        TabLayout tabs = screen.findViewById(com.bravolor.model.R.id.tabs);
        if (tabs != null) {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                tabs.getTabAt(i).select();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("-- tab " + tabs.getTabAt(i).getText());
                print(screen);
            }
        }
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " — title: " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView(), "   ");
    }

    static void printTexts(View view, String indent) {
        // An invisible view ends the walk for its whole subtree, because its children are never
        // visited.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }
}
