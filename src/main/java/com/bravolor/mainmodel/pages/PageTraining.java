/*
 * A training page fragment, reused as one static instance that newInstance creates on demand and
 * finish discards. onCreateView inflates the layout, registers this fragment as click listener on
 * five cards, and keeps the host activity as a ComponentBox for toolbar changes. Four cards open a
 * Manager player dialog with a matching Set subtype, and the fifth opens a Manager creation
 * dialog. Each click logs its own analytic event, followed by an OPEN event.
 */
package com.bravolor.mainmodel.pages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.training.Manager;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.model.R;

public class PageTraining extends FragmentConnection implements View.OnClickListener {
    /**
     * Holds the shared instance; after finish sets it to null, the next newInstance call builds a
     * new PageTraining.
     */
    private static Fragment fragment = null;
    /**
     * Assigned in onCreateView, so it is null before the view exists; customizeToolbar checks for
     * that.
     */
    ComponentBox componentBox;

    /**
     * Any exception thrown while showing the dialog is logged, and the click then does nothing.
     */
    private void createNewSet() {
        try {
            Manager.newInstance(2, 1).show(getFragmentManager(), "set_manager");
        } catch (Exception e) {
            Log.e("PageTraining", "Could not show new set dialog", e);
        }
    }

    public static void finish() {
        fragment = null;
    }

    public static Fragment newInstance() {
        if (fragment == null) {
            fragment = new PageTraining();
        }
        return fragment;
    }

    /**
     * Same handling as createNewSet: a failure to show the player is logged.
     */
    private void openPlayer(Set set) {
        try {
            Manager.newInstance(1, 1, set).show(getFragmentManager(), "set_manager");
        } catch (Exception e) {
            Log.e("PageTraining", "Could not show set player dialog", e);
        }
    }

    @Override
    public void customizeToolbar() {
        // Does nothing until onCreateView has stored the activity and that activity has a support
        // action bar.
        if (componentBox != null && componentBox.getSupportActionBar() != null) {
            componentBox.getSupportActionBar().setDisplayShowCustomEnabled(false);
            componentBox.getSupportActionBar().setDisplayShowTitleEnabled(true);
            componentBox.setTitle(R.string.nav_training_title);
        }
    }

    @Override
    public int getFragmentId() {
        return 10;
    }

    @Override
    public void onClick(View view) {
        // Only the five ids wired in onCreateView are matched; any other view skips these branches
        // but still reaches the OPEN event below.
        if (view.getId() == R.id.favorite_set_card_view) {
            openPlayer(new Set.FavoriteSet());
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TRAINING, AnalyticHelper.ACTION.FAVORITE, getContext());
        } else if (view.getId() == R.id.bookmark_set_card_view) {
            openPlayer(new Set.BookmarkSet());
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TRAINING, AnalyticHelper.ACTION.BOOKMARK, getContext());
        } else if (view.getId() == R.id.history_set_card_view) {
            openPlayer(new Set.HistorySet());
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TRAINING, AnalyticHelper.ACTION.HISTORY, getContext());
        } else if (view.getId() == R.id.random_set_card_view) {
            openPlayer(new Set.RandomSet());
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TRAINING, AnalyticHelper.ACTION.RANDOM, getContext());
        } else if (view.getId() == R.id.create_new_set) {
            createNewSet();
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TRAINING, AnalyticHelper.ACTION.NEW, getContext());
        }
        // Logged for every click, after the branch-specific event.
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TRAINING, AnalyticHelper.ACTION.OPEN, getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The created flag lives in FragmentConnection; once set, later onCreate calls on the same
        // reused instance return before requesting the options menu again.
        if (isFragmentCreated()) return;
        setFragmentCreated(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The page's menu items are inflated before the superclass adds its own.
        inflater.inflate(R.menu.training_options_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_training_2, container, false);
        view.findViewById(R.id.favorite_set_card_view).setOnClickListener(this);
        view.findViewById(R.id.bookmark_set_card_view).setOnClickListener(this);
        view.findViewById(R.id.history_set_card_view).setOnClickListener(this);
        view.findViewById(R.id.random_set_card_view).setOnClickListener(this);
        view.findViewById(R.id.create_new_set).setOnClickListener(this);

        // The cast throws ClassCastException if the host activity does not implement ComponentBox.
        componentBox = ((ComponentBox) getActivity());

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
