/*
 * Lists the user's reminders from AlarmController, lets them be enabled, disabled or cleared in
 * bulk, and opens AlarmManagerDialog to add or edit one. alarmItems is the single list shown by
 * the adapter. Every change, whether from the menu, the adapter or the dialog callbacks, goes
 * through updateList, which reloads the list from the controller, reconciles enabled flags and
 * refreshes the empty-state view. The floating action button is enabled for this page and opens
 * the add dialog only when its id matches this page's.
 */
package com.bravolor.mainmodel.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.dialogs.AlarmManagerDialog;
import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.Alarm.AlarmController;
import com.bravolor.mainmodel.helper.Alarm.AlarmItem;
import com.bravolor.mainmodel.helper.AlarmAdapter;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

public class PageReminder extends FragmentConnection implements View.OnClickListener, AlarmAdapter.Listener, AlarmManagerDialog.Listener {

    private RecyclerView recyclerView;
    private List<AlarmItem> alarmItems;
    private AlarmController alarmController;
    private AlarmAdapter alarmAdapter;

    private LinearLayout resultLayout;
    private ImageView resultImageView;

    ComponentBox activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the guard, so every onCreate, including one on a reused instance, gets a
        // fresh controller.
        alarmController = new AlarmController(getActivity());
        if(isFragmentCreated()) return;
        setFragmentCreated(true);
        setHasOptionsMenu(true);
        // Built only on the first creation; updateList runs here before the view exists, so its
        // adapter and layout null checks matter.
        alarmItems = new ArrayList<>();
        updateList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.reminder_options_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.page_reminder_2, container, false);
        activity = (ComponentBox) getActivity();

        recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        if(Configuration.isRunningTest()) {
            recyclerView.setVerticalScrollBarEnabled(false);
            recyclerView.setHorizontalScrollBarEnabled(false);
        }

        resultLayout = v.findViewById(R.id.result_layout);
        resultImageView = v.findViewById(R.id.result_image_view);

        // The adapter is given alarmItems, which updateList clears and refills instead of
        // reassigning.
        alarmAdapter = new AlarmAdapter(getContext(),this,alarmItems);
        recyclerView.setAdapter(alarmAdapter);
        resultImageView.setColorFilter(Configuration.getPrimaryColor(getActivity()));
        updateResultLayout(alarmItems.size());
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.enable_all)
            enableAll();
        else if(item.getItemId() == R.id.disable_all)
            disableAll();
        else if(item.getItemId() == R.id.clear_all) {
            clearAll();
        }
        else if(item.getItemId() == R.id.settings) {
            Helper.goToNotificationSettings(null, getContext());
        }
        return super.onOptionsItemSelected(item);
    }

    private void disableAll(){

        // Disabling and clearing run only from the confirmation dialog's click listener, while
        // enableAll acts at once.
        Helper.promptConfirmationDialog(R.string.are_you_sure,0,
                getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alarmController.disableAll();
                updateList();
            }
        });

    }

    private void enableAll(){

        alarmController.enableAll();
        updateList();
    }

    private void clearAll(){

        Helper.promptConfirmationDialog(R.string.are_you_sure,0,
                getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alarmController.clearAll();
                updateList();
            }
        });
    }

    private void updateList(){
        // Copies the controller's items into the shown list; both lists hold the same objects, so
        // the flag changes below are seen through alarmItems too.
        alarmItems.clear();
        List<AlarmItem> items = alarmController.getAlarmItems();

        alarmItems.addAll(items);
        for(AlarmItem item:items){
            // An item marked enabled stays so only when hasAlarm returns true for its id; a
            // disabled item is never switched on here.
            if(item.enabled)
                item.enabled = AlarmController.hasAlarm(getContext(),item.id);
        }

        if(alarmAdapter != null)
            alarmAdapter.notifyDataSetChanged();

        updateResultLayout(alarmItems.size());
    }

    @Override
    public void updateResultLayout(int items){
        if(resultLayout != null) {
            // Zero items shows the empty-state layout; any other count hides it while keeping its
            // space.
            resultLayout.setVisibility(items == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void customizeToolbar() {
        if(activity != null && activity.getSupportActionBar() != null){
            activity.getSupportActionBar().setDisplayShowCustomEnabled(false);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            activity.setTitle(R.string.reminder_dialog_title);
        }
    }

    @Override
    public boolean enableFloatingActionButton() {
        return true;
    }

    @Override
    public void floatingActionButtonPressed(int id) {
        // The button press is delivered with an id; presses meant for another page are ignored.
        if(id != getFragmentId()) return;

        // Reloads first so the list is current before the add dialog opens.
        updateList();

        AlarmManagerDialog dialog = AlarmManagerDialog.newInstance(0,AlarmManagerDialog.ACTION_TYPE_ADD);
        dialog.setListener(this);
        // Skips showing when the activity is gone or finishing; a failure while showing is
        // reported to Crashlytics rather than crashing.
        if(getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "alarm_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public int getFragmentId() {
        // Compared with the id passed to floatingActionButtonPressed.
        return 11;
    }

    @Override
    public void onAlarmItemClick(int position) {
        // Rejects positions outside the list, e.g. position 3 with 3 items returns without opening
        // a dialog.
        if(position < 0 || position >= alarmItems.size()) return;
        AlarmManagerDialog dialog = AlarmManagerDialog.newInstance(alarmItems.get(position).id,AlarmManagerDialog.ACTION_TYPE_EDIT);
        dialog.setListener(this);
        if(getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "alarm_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onAlarmItemRemoved() {
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_REMINDER, AnalyticHelper.ACTION.REMOVE,getContext());
        updateList();
    }

    @Override
    public void onAlarmItemStatusChanged(AlarmItem item, boolean result) {
        // Saves the new state through the controller, then reloads so the flag is reconciled with
        // hasAlarm.
        alarmController.enableAlarmItem(item,result);
        updateList();
    }

    @Override
    public void onAlarmItemAdded() {
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_REMINDER,AnalyticHelper.ACTION.ADD_ITEM,getContext());
        updateList();
    }

    @Override
    public void onAlarmItemUpdated() {
        updateList();
    }
}
