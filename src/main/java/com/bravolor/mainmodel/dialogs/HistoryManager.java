/*
 * Shows, in a full-screen dialog, the history list of one item whose id arrives in the fragment
 * arguments. onCreate starts a background load of the entries while onCreateDialog builds the
 * views, and either may finish first. Both therefore set the adapter and the empty-view visibility
 * once the other's part exists. The OK button only dismisses.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.ActivityConnection;
import com.bravolor.mainmodel.helper.HistoryItem;

import java.util.List;

import res.LayoutIds;
import res.ViewIds;
import com.bravolor.mainmodel.others.GetItemsAsysn;

public class HistoryManager extends DialogFragment implements View.OnClickListener {
    public static String itemKey = "item_key_id";
    DatabaseHelper noteHelper;
    int noteId;
    RecyclerView recyclerView;
    View emptyView;
    ActivityConnection host;
    List<HistoryItem> entries;
    HistoryAdapter adapter;

    /**
     * Storing the id in the arguments bundle lets the framework restore it when it recreates the
     * fragment.
     */
    public static HistoryManager newInstance(int i) {
        HistoryManager introDialog = new HistoryManager();
        Bundle bundle = new Bundle();
        bundle.putInt(itemKey, i);
        introDialog.setArguments(bundle);
        return introDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.okButton) dismiss();
    }

    @Override
    public void onCreate(Bundle bundle) {
        noteHelper = DatabaseHelper.newInstance(getActivity(), null);
        // Without arguments noteId stays 0, and that id is queried.
        if (getArguments() != null) noteId = getArguments().getInt(itemKey);

        new GetItemsAsysn() {
            @Override
            protected String doInBackground(String... params) {
                // Runs off the main thread and only assigns entries; views are touched in
                // onPostExecute.
                entries = noteHelper.getItemHistoryV2(noteId);
                return null;
            }

            @Override
            protected void onPostExecute(final String strFromDoInBg) {
                super.onPostExecute(strFromDoInBg);
                // Stops if the fragment is no longer attached or the query gave null; a null
                // recyclerView here means the dialog is not built yet, and onCreateDialog then
                // picks up the adapter.
                if (getActivity() == null || entries == null) return;
                adapter = new HistoryAdapter(getContext(), entries);
                if (recyclerView != null) recyclerView.setAdapter(adapter);
                if (emptyView != null) emptyView.setVisibility(entries
                        .size() > 0 ? View.GONE : View.VISIBLE);
            }
        }.execute("");
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.HISTORY_MANAGER, AnalyticHelper.ACTION.LAUNCH, getContext());
        super.onCreate(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        View inflate = getActivity().getLayoutInflater().inflate(LayoutIds.historyDialog, null);
        // The hosting activity must implement ActivityConnection, or this cast throws.
        host = (ActivityConnection) getActivity();
        recyclerView = inflate.findViewById(ViewIds.historyList);
        emptyView = inflate.findViewById(ViewIds.emptyView);
        ((ImageView) inflate.findViewById(ViewIds.emptyIcon)).setColorFilter(Configuration
                .getPrimaryColor(getActivity()));
        inflate.findViewById(ViewIds.okButton).setOnClickListener(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Covers the case where the load finished before the views existed.
        if (adapter != null) recyclerView.setAdapter(adapter);
        if (entries != null) emptyView.setVisibility(entries.size() > 0 ? View.GONE : View.VISIBLE);
        Dialog dialog = new Dialog(getActivity());
        // 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView; -1 below is
        // MATCH_PARENT for both width and height.
        dialog.requestWindowFeature(1);
        dialog.setContentView(inflate);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(-1, -1);
        return dialog;
    }
}
