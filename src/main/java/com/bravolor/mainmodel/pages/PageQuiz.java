/*
 * Offers a page of quiz options, each opening the Manager dialog with one kind of set or starting
 * a new one. Like the other pages it is cached in a static field until finish clears it, sets
 * itself up only on the first onCreate, and sets its toolbar title in customizeToolbar. Every
 * click on one of the five cards is logged twice: once with its own action and once with OPEN.
 */
package com.bravolor.mainmodel.pages;

import android.os.Bundle;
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

public class PageQuiz extends FragmentConnection implements View.OnClickListener{

    private static Fragment fragment;
    public static Fragment newInstance(){
        if(fragment == null)
            fragment=new PageQuiz();
        return fragment;
    }
    public static void finish(){fragment = null;}

    ComponentBox activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A repeat onCreate on the reused instance returns here once the created flag is set.
        if(isFragmentCreated()) return;
        setFragmentCreated(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.quiz_options_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.page_quiz_2, container, false);

        // The page listens to its own five cards; onClick tells them apart by view id.
        v.findViewById(R.id.favorite_set_card_view).setOnClickListener(this);
        v.findViewById(R.id.bookmark_set_card_view).setOnClickListener(this);
        v.findViewById(R.id.history_set_card_view).setOnClickListener(this);
        v.findViewById(R.id.random_set_card_view).setOnClickListener(this);
        v.findViewById(R.id.create_new_set).setOnClickListener(this);

        activity = (ComponentBox) getActivity();
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Each card builds a fresh Set of the matching kind, so nothing from an earlier session is
        // reused.
        if(v.getId() == R.id.favorite_set_card_view){
            openPlayer(new Set.FavoriteSet());
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.QUIZ,AnalyticHelper.ACTION.FAVORITE,getContext());
        }
        else if(v.getId() == R.id.bookmark_set_card_view){
            openPlayer(new Set.BookmarkSet());
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.QUIZ,AnalyticHelper.ACTION.BOOKMARK,getContext());
        }
        else if(v.getId() == R.id.history_set_card_view){
            openPlayer(new Set.HistorySet());
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.QUIZ,AnalyticHelper.ACTION.HISTORY,getContext());
        }
        else if(v.getId() == R.id.random_set_card_view){
            openPlayer(new Set.RandomSet());
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.QUIZ,AnalyticHelper.ACTION.RANDOM,getContext());
        }
        else if(v.getId() == R.id.create_new_set){
            createNewSet();
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.QUIZ,AnalyticHelper.ACTION.NEW,getContext());
        }
        // Logged after the branch for every click, including an id that no branch matched.
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.QUIZ,AnalyticHelper.ACTION.OPEN,getContext());
    }

    private void openPlayer(Set set){
        try {
            // Shown under the same "set_manager" tag as createNewSet; any exception from building
            // or showing the dialog is swallowed, so a failure simply leaves no dialog open.
            Manager.newInstance(1, 2, set)
                    .show(getFragmentManager(), "set_manager");
        }
        catch (Exception e){}
    }

    private void createNewSet(){
        try {
            // Same tag and the same swallowing of exceptions as openPlayer, but no set is passed.
            Manager.newInstance(2, 2)
                    .show(getFragmentManager(), "set_manager");
        }
        catch (Exception e){}
    }

    @Override
    public void customizeToolbar() {
        if(activity != null && activity.getSupportActionBar() != null){
            activity.getSupportActionBar().setDisplayShowCustomEnabled(false);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            activity.setTitle(R.string.nav_quiz_title);
        }
    }

    @Override
    public int getFragmentId() {
        // Fixed id identifying this page to callers that compare page ids.
        return 12;
    }
}
