/*
 * Shows a list of apps supplied by AppAds as a single cached page, lets the user open or install
 * each one, and refreshes that list on demand. onCreate loads the items and builds the adapter
 * once, and onCreateView wires the RecyclerView and the empty-result panel. The options menu
 * starts a refresh, and its outcome comes back through appAdsUpdateFinished. On success the same
 * list object is refilled and the adapter notified; other outcomes become a toast, shown only when
 * this page is on screen or the result asks for it.
 */
package com.bravolor.mainmodel.pages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.mainmodel.appads.AppItem;
import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.AppsAdapter;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import java.util.List;

public class PageApps extends FragmentConnection implements AppsAdapter.Listener, View.OnClickListener {

    /**
     * Holds the one instance handed out by newInstance; finish clears it so the next call builds a
     * fresh page.
     */
    private static Fragment fragment;
    public static Fragment newInstance(){
        if(fragment == null)
            fragment=new PageApps();
        return fragment;
    }
    public static void finish(){fragment = null;}

    ComponentBox activity;

    RecyclerView recyclerView;
    LinearLayout resultPanel;

    List<AppItem> appItems;
    AppsAdapter adapter;

    AppAds appAds;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Once the created flag is set, a repeat onCreate on the reused instance returns here, so
        // the list and adapter are built only once.
        if(isFragmentCreated()) return;
        setFragmentCreated(true);
        setHasOptionsMenu(true);

        appAds = AppAds.getInstance(getActivity());
        // May be null; onCreateView and the success branch below both check for that before using
        // the list.
        appItems = appAds.getAppsForList();
        adapter = new AppsAdapter(getActivity(),appItems);
        adapter.setListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.apps_options_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_apps_renew) {
            updateAppList();
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_APPS,AnalyticHelper.ACTION.REFRESH,getContext());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.page_apps_v2, container, false);

        resultPanel = v.findViewById(R.id.app_result);

        activity = (ComponentBox) getActivity();

        recyclerView = v.findViewById(R.id.list_app);

        ((ImageView) v.findViewById(R.id.lightbulb)).setColorFilter(Configuration.getPrimaryColor(getActivity()));
        ((ImageView) v.findViewById(R.id.result_image_view)).setColorFilter(Configuration.getPrimaryColor(getActivity()));

        v.findViewById(R.id.submit).setOnClickListener(this);

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        // Sets the empty-result panel straight away from the loaded count, e.g. 0 items makes it
        // visible.
        if(appItems != null) {
            updateResultPanel(appItems.size());
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.submit){
            Helper.submitIdea(getContext());
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_APPS, AnalyticHelper.ACTION.SUBMIT_IDEA,getContext());
        }
    }

    private void updateAppList(){
        // Starts a refresh only when AppAds reports none running, so repeated taps on the menu
        // item give a notice instead of a second update.
        if(!appAds.isRunning) {
            Toast.makeText(getActivity(), R.string.process_started, Toast.LENGTH_SHORT).show();
            appAds.initializeAndUpdate(true);
        }
        else{
            Toast.makeText(getActivity(), R.string.process_already_running, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateViews(){
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    public void updateResultPanel(int items){
        // The panel exists only after onCreateView, and update callbacks can arrive before that,
        // so a missing view is skipped.
        if(resultPanel == null) return;
        // INVISIBLE rather than GONE keeps the panel's space in the layout; any count above zero
        // hides it, and zero or less shows it.
        resultPanel.setVisibility(items > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void appAdsUpdateStarted(int updateCase) {

    }

    @Override
    public void appAdsUpdateFinished(int updateCase,final AppAds.AppAdsResult result) {

        // The update can finish after the fragment is detached, when there is no activity to read
        // strings from or toast on.
        if(getActivity() == null || getActivity().getResources() == null)
            return;

        String message = null;

        // Each failure outcome maps to one message string; SUCCESS leaves message null, so a
        // successful refresh never toasts.
        if(result.result == AppAds.AppAdsResultEnum.NO_INTERNET)
            message = getActivity().getResources().getString(R.string.no_internet_connection);
        else if(result.result == AppAds.AppAdsResultEnum.NO_NEW_APPS)
            message = getActivity().getResources().getString(R.string.no_new_apps);
        else if(result.result == AppAds.AppAdsResultEnum.ERROR)
            message = getActivity().getResources().getString(R.string.error_occurs);
        else if(result.result == AppAds.AppAdsResultEnum.SUCCESS){
            List<AppItem> items = appAds.getAppsForList();
            if(items != null) {
                // Clears and refills the list object given to the adapter in onCreate rather than
                // reassigning the field.
                appItems.clear();
                appItems.addAll(items);
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
                updateResultPanel(appItems.size());
            }
        }

        ComponentBox activity = (ComponentBox) getActivity();
        // The toast needs a message, a visible activity, and either this page being the one on
        // screen, compared by getFragmentId, or the result requesting a toast regardless.
        if(message != null && activity != null && activity.isActivityVisible() &&
                (activity.getCurrentPageId() == getFragmentId() || result.showToast)){

            if(getActivity() != null) {
                final String finalMessage = message;
                // Posting to the UI thread lets the toast be shown even if this callback runs on
                // another thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), finalMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public void onAppItemClick(AppItem item) {
        if(item == null || getActivity() == null) return;

        // url must be non-null here; an empty url means the item is identified by its package id
        // alone.
        if(item.url.isEmpty()) {
            String urlPhone = "market://details?id=" + item.packageId;
            String urlBrowser = "https://play.google.com/store/apps/details?id=" + item.packageId;
            // Returns null when the package is not installed, which selects the store branch
            // below.
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(item.packageId);

            Intent i;

            if (intent != null) {
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_APPS, item.packageId,getContext());
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                getActivity().startActivity(intent);
            } else {
                // The market: scheme needs an app that handles it; without one
                // ActivityNotFoundException is thrown and the https store page is opened instead.
                try {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPhone));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlBrowser));
                    startActivity(i);
                }
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_APPS, item.packageId,getContext());
            }
        }
        else{
            // A non-empty url is logged and opened as it stands with ACTION_VIEW.
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_APPS, item.url,getContext());
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
        }
    }

    @Override
    public void customizeToolbar(){
        if(activity != null && activity.getSupportActionBar() != null){
            activity.getSupportActionBar().setDisplayShowCustomEnabled(false);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            activity.setTitle(R.string.nav_apps_title);
        }
    }

    @Override
    public int getFragmentId() {
        // Compared with the activity's current page id in appAdsUpdateFinished to decide whether
        // this page is on screen.
        return 7;
    }
}
