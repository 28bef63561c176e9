/*
 * Shows a page whose single button starts the system app widget picker through
 * AppWidgetManager.ACTION_APPWIDGET_PICK. The layout comes from WidgetPickBinding, and its button
 * is wired to the picker in onCreateView.
 */
package app.backup;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.model.BaseFragment;

import resources.StringIds;

import databinding.WidgetPickBinding;

public class WidgetPickFragment extends BaseFragment {

    /******************** event handlers ********************/
    private void onPickWidgetClicked(View view) {
        launchWidgetPicker();
    }

    private WidgetPickBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment skips the action bar and options menu setup.
        if (isRecreated()) {
            return;
        }
        setHasActionBar(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the fragment's own layout inflater and no parent container, and kept in
        // binding.
        binding = WidgetPickBinding.inflate(getLayoutInflater());
        binding.button.setOnClickListener(this::onPickWidgetClicked);
        return binding.getRoot();
    }

    @Override
    public String getTitle() {
        return getString(StringIds.page_title_widget_pick);
    }

    @Override
    public int getPageId() {
        // Returns 0 instead of a PAGE_ID constant as the other pages do.
        return 0;
    }

    /********************** private **************************/
    private void launchWidgetPicker() {
        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        // The picker intent carries EXTRA_APPWIDGET_ID set to 0 and is started with startActivity.
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        startActivity(pickIntent);
    }
}
