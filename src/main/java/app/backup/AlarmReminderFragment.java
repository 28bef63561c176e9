/*
 * Shows the stored alarm reminders in a RecyclerView and lets the user add, edit, toggle, enable,
 * disable and clear them. Each change goes through AlarmController and is followed by
 * reloadAlarms, which refills the shared alarmItems list, notifies the adapter and updates the
 * empty view. Adding and editing happen in AlarmEditDialog, whose listener callbacks return here
 * to trigger that reload. A banner, refreshed on each resume, appears when notifications are off
 * and leads to the app's notification settings.
 */
package app.backup;

import app.alarm.ui.AlarmEditDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Alarm.AlarmController;
import com.bravolor.mainmodel.helper.Alarm.AlarmItem;
import com.bravolor.mainmodel.helper.AlarmListAdapter;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.model.BaseFragment;

import analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

import resources.LayoutIds;
import resources.MenuRes;
import resources.StringIds;
import resources.ViewIds;

public class AlarmReminderFragment extends BaseFragment implements View.OnClickListener, AlarmListAdapter.AlarmListener, AlarmEditDialog.AlarmEditListener {

	/********************** override ************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// controller
		alarmController = new AlarmController(getActivity());
		// alarmController is created before this check, so it is set on both paths; the action
		// bar, the options menu and the initial list load run only when isRecreated() is false.
		if (isRecreated()) {
			return;
		}
		setHasActionBar(true);
		setHasOptionsMenu(true);

		// init alarm items
		alarmItems = new ArrayList<>();
		reloadAlarms();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(LayoutIds.fragment_alarm, container, false);
		notificationBanner = view.findViewById(ViewIds.notificationBanner);
		// Only the banner's close view gets a handler, and it opens notification settings rather
		// than hiding the banner; visibility is set only in updateNotificationBanner.
		view.findViewById(ViewIds.notificationBannerClose).setOnClickListener(this::onNotificationBannerClick);

		// recycler view
		recyclerView = view.findViewById(ViewIds.recyclerView);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(linearLayoutManager);
		// hide scroll bar in test environment
		if (AppSettings.isTestEnvironment()) {
			recyclerView .setVerticalScrollBarEnabled(false);
			recyclerView.setHorizontalScrollBarEnabled(false);
		}

		// empty view
		emptyView = view.findViewById(ViewIds.emptyView);
		iconView = view.findViewById(ViewIds.iconView);

		// adapter for recycler view
		adapter = new AlarmListAdapter(getContext(), this, alarmItems);
		recyclerView.setAdapter(adapter);

		// colors
		iconView.setColorFilter(AppSettings.getPrimaryColor(getActivity()));

		// show empty view if this fragment is empty.
		updateEmptyView(alarmItems.size());
		
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(MenuRes.menu_alarm, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    // Each branch handles one menu id, and the return value always comes from the superclass
	    // handler.
	    if (item.getItemId() == ViewIds.enableAllItemView) {
	        enableAll();
	    } else if (item.getItemId() == ViewIds.disableAllItemView) {
	    	// Disable all and clear all ask for confirmation first, while enable all runs at once.
	    	confirmDisableAll();
	    } else if (item.getItemId() == ViewIds.clearAllItemView) {
	    	confirmClearAll();
	    } else if (item.getItemId() == ViewIds.showSettingsItemView) {
			Helper.openSettings(null, getContext());
		} else if (item.getItemId() == ViewIds.open) {
			// Passes id 0 with MODE_ADD. The dialog is shown through the child fragment manager,
			// and only while the activity is not finishing; an exception from show is recorded to
			// Crashlytics instead of crashing the screen.
			AlarmEditDialog alarmEditDialog = AlarmEditDialog.newInstance(0, AlarmEditDialog.MODE_ADD);
			alarmEditDialog.setListener(this);
			if (getActivity() != null && !getActivity().isFinishing()) {
				try {
					alarmEditDialog.show(getChildFragmentManager(), "alarm_dialog");
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the system notification settings updates the
		// banner.
		updateNotificationBanner();
	}

	/******************** event handlers ********************/
	@Override public void onClick(View view) {}

	@Override
	public void onAlarmUpdated() {
		reloadAlarms();
	}

	@Override
	public void onAlarmAdded() {
		Analytics.logEvent(Analytics.Screen.PAGE_REMINDER, Analytics.Action.ADD_ITEM, getContext());
		reloadAlarms();
	}

	@Override
	public void onAlarmToggled(AlarmItem alarmItem, boolean enabled) {
		alarmController.enableAlarmItem(alarmItem, enabled);
		reloadAlarms();
	}

	@Override
	public void onAlarmItemClicked(int position) {
		// Positions outside 0 to size-1 are ignored, so with 3 alarms only 0, 1 and 2 open the
		// editor, using that item's id in MODE_EDIT.
		if (position >= 0 && position < alarmItems.size()) {
				AlarmEditDialog alarmEditDialog = AlarmEditDialog.newInstance(alarmItems.get(position).id, AlarmEditDialog.MODE_EDIT);
				alarmEditDialog.setListener(this);
				if (getActivity() != null && !getActivity().isFinishing()) {
					try {
						// Unlike the add dialog, this one goes through getFragmentManager;
						// failures are recorded to Crashlytics.
						alarmEditDialog.show(getFragmentManager(), "alarm_dialog");
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
		}
	}

	@Override
	public void onDialogDismissed() {
		Analytics.logEvent(Analytics.Screen.PAGE_REMINDER, Analytics.Action.REMOVE, getContext());
		reloadAlarms();
	}

	/********************** override ************************/
	@Override
	public int getPageId() {
		return PAGE_ID;
	}

	@Override
	public String getTitle() {
		return getString(StringIds.page_title_alarm);
	}

	/********************** private **************************/
	static private final int PAGE_ID = 11;
	private AlarmController alarmController;
	private List<AlarmItem> alarmItems;
	private RecyclerView recyclerView;
	private AlarmListAdapter adapter;
	private LinearLayout emptyView;
	private ImageView iconView;
	private View notificationBanner;

	/**
	 * On API 33 and above the banner is visible only when the app's notifications are disabled; on
	 * older versions it is always hidden. Without an activity there is no context for
	 * NotificationManagerCompat, so the method returns early.
	 */
	private void updateNotificationBanner() {
		if (getActivity() == null) {
			return;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getActivity());
			boolean areNotificationEnabled = notificationManagerCompat.areNotificationsEnabled();
			notificationBanner.setVisibility(areNotificationEnabled ? View.GONE : View.VISIBLE);
		} else {
			notificationBanner.setVisibility(View.GONE);
		}
	}

	private void onNotificationBannerClick(View view) {
		openNotificationSettings();
	}

	private void openNotificationSettings() {
		if (getActivity() == null) {
			return;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
					.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
			startActivity(intent);
		}
	}

	/**
	 * The adapter null check covers the first call from onCreate, which runs before onCreateView
	 * creates the adapter.
	 */
	private void reloadAlarms() {
		alarmItems.clear();
		List<AlarmItem> alarmItems1 = alarmController.getAlarmItems();
		alarmItems.addAll(alarmController.getAlarmItems());
		// For each enabled item in the list from the first getAlarmItems call, enabled is replaced
		// by whether AlarmController.hasAlarm finds an alarm for its id.
		for (AlarmItem alarmItem : alarmItems1) {
			if (alarmItem.enabled) {
				alarmItem.enabled = AlarmController.hasAlarm(getContext(), alarmItem.id);
			}
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateEmptyView(alarmItems.size());
	}

	public void updateEmptyView(int itemCount) {
		// update empty view
		if (emptyView != null) {
			// A count of 0 shows the empty view, and any other count, say 4, makes it INVISIBLE,
			// so it keeps its layout space. The null check lets this run before the view is
			// inflated.
			emptyView.setVisibility(itemCount == 0 ? LinearLayout.VISIBLE : LinearLayout.INVISIBLE);
		}
	}

	private void confirmClearAll() {
		Helper.showConfirmDialog(StringIds.dialog_warning_title, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alarmController.clearAll();
				reloadAlarms();
			}
		});
	}

	private void confirmDisableAll() {
		Helper.showConfirmDialog(StringIds.dialog_warning_title, 0, getContext(),  true, false, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				alarmController.disableAll();
				reloadAlarms();
			}
		});
	}

	private void enableAll() {
		alarmController.enableAll();
		reloadAlarms();
	}
}
