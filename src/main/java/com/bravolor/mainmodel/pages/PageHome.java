/*
 * Presents the home layout as a single reused page with its own options menu and toolbar title;
 * newInstance hands out the cached instance until finish clears it, and onCreate's guard lets
 * setup run only on the first creation.
 */
package com.bravolor.mainmodel.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.model.R;

public class PageHome extends FragmentConnection{
    private static Fragment fragment;
    public static Fragment newInstance(){
        if(fragment == null)
            fragment=new PageHome();
        return fragment;
    }
    public static void finish(){fragment = null;}

    ComponentBox activity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(isFragmentCreated()) return;
        setFragmentCreated(true);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.page_home, container, false);
        // Keeps the hosting activity, which must be a ComponentBox, for customizeToolbar to use.
        activity = (ComponentBox) getActivity();
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_options_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void customizeToolbar() {
        // Does nothing until onCreateView has stored the activity, or when the activity has no
        // support action bar.
        if(activity != null && activity.getSupportActionBar() != null){
            activity.getSupportActionBar().setDisplayShowCustomEnabled(false);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            activity.setTitle(R.string.nav_home_title);
        }
    }

    @Override
    public int getFragmentId() {
        // Fixed id for this page, returned to callers that compare page ids.
        return 9;
    }
}
