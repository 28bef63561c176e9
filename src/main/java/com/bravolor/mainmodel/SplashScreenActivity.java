/*
 * Chooses the next activity from the stored layout mode and forwards the launch intent's extras to
 * it. In Separated and Compact modes it adds a SplashFragment, which calls onReadyToLaunch when it
 * is done. A launch skipped while paused is redone in onResume through
 * SplashFragment.launchRequested. In Single mode it forwards at once, to the dictionary list or
 * the main screen depending on whether the default dictionary's database is present. Notification
 * extras are handled in onCreate before any Single-mode forwarding.
 */
package com.bravolor.mainmodel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.Prefs;
import com.bravolor.mainmodel.helper.dictionarymanager.AppUnitUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import logging.Logger;
import app.model.LanguageManager;
import model.LocaleContextWrapper;
import ui.LayoutIds;
import ui.ViewIds;
import util.WindowHelper;

public class SplashScreenActivity extends AppCompatActivity implements SplashFragment.Listener {

    static String logTag = "robin";
    /**
     * Static, so the value is shared by every instance; splashActivity is the most recently
     * created splash, and each launch path finishes it.
     */
    static boolean paused;
    static Activity splashActivity;
    FirebaseCrashlytics crashlytics;
    /**
     * Defaults to MainActivity; onCreate changes it for Compact mode and when the default
     * dictionary is missing.
     */
    public Class targetActivity = MainActivity.class;

    /**
     * Wraps the base context with the saved language before the activity is created, so resources
     * resolve in that locale.
     */
    @Override
    protected void attachBaseContext(Context base) {
        LanguageManager.loadLanguages(base);
        String languageCode = LanguageManager.getLanguage3(base);
        super.attachBaseContext(LocaleContextWrapper.wrap(base, languageCode));
    }

    @Override
    public void onReadyToLaunch() {
        if (paused) {
            return;
        }
        Intent intent = new Intent(this, targetActivity);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        splashActivity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowHelper.setEdgeToEdge(false);

        crashlytics = FirebaseCrashlytics.getInstance();
        Prefs.applyTheme(Prefs.isCustomKeyboardEnabled(getApplicationContext()), this);
        setContentView(LayoutIds.ACTIVITY_SPLASH);
        splashActivity = this;
        Logger.log("app type: " + Prefs.getAppType(this));
        if (Prefs.getAppType(this) == Prefs.LayoutMode.Compact) {
            Logger.log("app type: compact:");
            targetActivity = SinglePageActivity.class;
        }
        if (Prefs.getAppType(this) == Prefs.LayoutMode.Separated || Prefs.getAppType(this) == Prefs.LayoutMode.Compact) {
            targetActivity = Prefs.getAppType(this) == Prefs.LayoutMode.Separated ? MainActivity.class : SinglePageActivity.class;
            FrameLayout splashContainer = findViewById(ViewIds.SPLASH_CONTAINER);

            // The fragment is looked up by tag first, so after recreation the existing splash
            // fragment gets this instance as its listener instead of a second fragment being
            // added.
            Fragment splashFragment = getSupportFragmentManager().findFragmentByTag("Sd");
            if (splashFragment == null) {
                SplashFragment splashFragment2 = SplashFragment.newInstance();
                splashFragment2.listener = this;
                getSupportFragmentManager().beginTransaction().add(splashContainer.getId(),
                        splashFragment2, "Sd").commit();
            } else {
                ((SplashFragment) splashFragment).listener = this;
            }
        }
        handleNotificationIntent();
        setupUnused();

        // Single mode skips the splash fragment. A blank uid or a missing database file sends the
        // user to the dictionary list. Otherwise cached prefs are cleared, the dictionary
        // configuration is initialized, and MainActivity starts with CLEAR_TOP and the
        // recreate_activity extra.
        if (Prefs.getAppType(this) == Prefs.LayoutMode.Single) {
            AppUnit appUnit = DictionaryConfiguration.getDefaultAppUnit(this);
            if (appUnit.getUid().trim().isEmpty() || !AppUnitUtils.isDatabaseFileAvailable(appUnit.getUid(), this)) {
                targetActivity = DictionaryListActivity.class;
                Intent i = new Intent(SplashScreenActivity.this, targetActivity);
                if (getIntent().getExtras() != null) {
                    i.putExtras(getIntent().getExtras());
                }
                startActivity(i);
                splashActivity.finish();
            } else {
                Prefs.clearCache();

                DictionaryConfiguration.init(this, appUnit);
                Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("recreate_activity", true);
                if (getIntent().getExtras() != null) {
                    i.putExtras(getIntent().getExtras());
                }
                startActivity(i);
                splashActivity.finish();

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (SplashFragment.launchRequested) {
            Intent i = new Intent(SplashScreenActivity.this, targetActivity);
            if (getIntent().getExtras() != null) {
                i.putExtras(getIntent().getExtras());
            }
            startActivity(i);
            splashActivity.finish();
        }
    }

    private void setupUnused() {
    }

    /**
     * The token request only logs its outcome. The type extra selects the action: 1 opens the data
     * URI in a viewer, 2 opens this app's store listing, 3 passes data to Helper.openLink, and 0
     * or any other value does nothing. A missing viewer shows a toast.
     */
    private void handleNotificationIntent() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.e(logTag, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        Log.w(logTag, "firebase token received");
                    }
                });
        if (getIntent().getExtras() == null)
            return;

        Bundle bundle = getIntent().getExtras();

        if (!bundle.containsKey("type"))
            return;
        String messageType = bundle.getString("type");
        if (messageType == null)
            return;

        if (messageType.equals("0"))
            return;

        if (messageType.equals("1")) {
            if (bundle.containsKey("data"))
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("data")));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No application can handle this request.",
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            return;
        }

        if (messageType.equals("2")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No application can handle this request.",
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            return;
        }

        if (messageType.equals("3")) {
            if (bundle.containsKey("data"))
                Helper.openLink(bundle.getString("data"), this);
        }
    }
}
