package com.bravolor.mainmodel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.PreferenceStore;
import com.bravolor.mainmodel.helper.Prefs;
import com.bravolor.mainmodel.helper.dictionarymanager.AppUnitUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.Manager;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.LanguageManager;
import app.model.UnitListAdapter;
import model.LocaleContextWrapper;
import ui.LayoutIds;
import ui.StringIds;
import ui.ViewIds;

/**
 * Single mode without an installed dictionary: lists the dictionary units the app knows (its own
 * resources, through Manager), pinned ones first. Opening a unit whose database file is on the
 * device makes it the active one and starts MainActivity, as SplashScreenActivity does for the
 * default unit; a unit that is another app opens that app or its page. The pin button pins a unit
 * to the top of the list, or unpins it.
 */
public class DictionaryListActivity extends AppCompatActivity implements UnitListAdapter.UnitActionListener {
    private static final String PINNED_TIME_KEY = "pinned_time_";

    private final List<AppUnit> units = new ArrayList<>();
    private UnitListAdapter adapter;

    @Override
    protected void attachBaseContext(Context base) {
        LanguageManager.loadLanguages(base);
        super.attachBaseContext(LocaleContextWrapper.wrap(base, LanguageManager.getLanguage3(base)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Prefs.applyTheme(Prefs.isCustomKeyboardEnabled(getApplicationContext()), this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.ACTIVITY_DICTIONARY_LIST);

        Toolbar toolbar = findViewById(ViewIds.TOOLBAR);
        setSupportActionBar(toolbar);
        setTitle(StringIds.DICTIONARY_LIST_TITLE);

        loadUnits();
        adapter = new UnitListAdapter(this, units);
        adapter.setListener(this);
        RecyclerView list = findViewById(ViewIds.UNIT_LIST);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    /** The units in the order of the resource list, the pinned ones first (latest pin on top). */
    private void loadUnits() {
        units.clear();
        units.addAll(Manager.getInstance(this).getAppUnitObjects());
        // a stable sort: units that are not pinned keep the order of the list
        Collections.sort(units, (a, b) -> Long.compare(
                AppUnitUtils.getPinnedTimeStamp(b.getUid(), this),
                AppUnitUtils.getPinnedTimeStamp(a.getUid(), this)));
    }

    /** The pin button: pins the unit, or unpins a pinned one. */
    @Override
    public void onInfoClick(AppUnit unit) {
        String key = PINNED_TIME_KEY + unit.getUid();
        if (AppUnitUtils.getPinnedTimeStamp(unit.getUid(), this) == 0) {
            PreferenceStore.getDefaultPreferences(this).edit().putLong(key, System.currentTimeMillis()).apply();
        } else {
            PreferenceStore.getDefaultPreferences(this).edit().remove(key).apply();
        }
        loadUnits();
        adapter.update();
    }

    @Override
    public void onOpenClick(AppUnit unit) {
        if (unit.external_url != null) {
            Helper.openLink(unit.external_url, this);
        } else if (unit.getType() == AppUnitType.DictionaryDatabase) {
            if (AppUnitUtils.isDatabaseFileAvailable(unit.getUid(), this)) {
                openDictionary(unit);
            } else {
                Toast.makeText(this, StringIds.UNIT_NOT_INSTALLED, Toast.LENGTH_LONG).show();
            }
        } else if (unit.getType() == AppUnitType.AndroidApplication) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(unit.getPackageId());
            if (launch != null) {
                startActivity(launch);
            } else {
                Helper.openLink("market://details?id=" + unit.getPackageId(), this);
            }
        }
    }

    /** Makes the unit the active dictionary and opens it, as the Single branch of SplashScreenActivity does. */
    private void openDictionary(AppUnit unit) {
        Prefs.clearCache();
        DictionaryConfiguration.init(this, unit);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("recreate_activity", true);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
