/*
 * Shows the app's history list in a paged RecyclerView and lets the user sort it, page through it,
 * select entries and act on them, or clear it by time range. Loading starts in onCreate with a
 * LoadTask that builds the adapter. Later pages and reloads run loadRunnable on a plain thread,
 * which hands its result back to the UI thread through pendingItems and postLoadRunnable.
 * loadGeneration is shared by those steps, and results from a load that a reload has overtaken are
 * dropped. Long clicks start an ActionMode whose callback sends bookmark, delete, export, TTS and
 * reset actions to the current selection. The menu switch and the in-layout filterSwitch together
 * move the page in and out of a locked state that is saved through AppSettings.
 */
package app.backup;

import app.alarm.ui.BookmarkDialog;
import app.model.AppEvents;
import app.model.BaseFragment;
import app.model.BaseItem;
import app.model.HistoryAdapter;
import app.model.HistoryItem;
import app.model.NoteItem;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DataManager;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.helper.training.SetManagerDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import analytics.Analytics;

import tasks.LoadTask;

import res.LayoutIds;
import res.MenuRes;
import res.StringIds;
import res.ViewIds;

import java.util.ArrayList;
import java.util.List;

/**
 * The event callbacks below update the in-memory items list in place and notify the adapter. They
 * look up rows with indexOf on items built from an id, so they find a row only when the list's
 * equality matches that probe.
 */
public class HistoryFragment extends BaseFragment implements HistoryAdapter.SelectionListener {

	private static Fragment instance;
	/**
	 * Created in onCreate's LoadTask once the first page arrives, so it stays null until then;
	 * most callbacks check it before use.
	 */
	private HistoryAdapter adapter;
	private RecyclerView recyclerView;
	private View emptyView, filterPanel;
	private SwitchCompat filterSwitch, menuSwitch;
	private MenuItem sortItem, refreshItem, secondaryItem, tertiaryItem;
	/**
	 * items is the list the adapter displays. pendingItems holds the most recent background page
	 * until postLoadRunnable merges it into items on the UI thread.
	 */
	private List<BaseItem> items, pendingItems;
	private Runnable loadRunnable, postLoadRunnable;
	private ActionMode actionMode;
	private DataManager dataHelper;
	/**
	 * offset is the paging position passed to loadItems and grows by 100 per page. sortOrder is
	 * the code chosen in onOptionsItemSelected (0 to 5).
	 */
	private int offset, sortOrder;
	/**
	 * Incremented by each reload; a background load remembers the value it started with and
	 * discards its result if the value has moved on.
	 */
	private volatile int loadGeneration;
	/**
	 * Gates the scroll listener so only one page request is in flight at a time; cleared when a
	 * page is requested and set again when a non-empty page is merged.
	 */
	private boolean canLoadMore;
	
	
	private enum TimeRange {HOUR, DAY, WEEK, MONTH, ALL};
	

	/**
	 * Builds the contextual menu for multi-selection and routes its items to the selection
	 * actions; ending the mode clears the selection.
	 */
	private class ActionCallback implements ActionMode.Callback {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Nothing in the menu changes between invalidations, so no update is reported.
			return false;
		}
	
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(MenuRes.ACTION_MENU, menu);
			// Menu entries are hidden when the matching feature or page is turned off in
			// AppSettings.
			if (!AppSettings.isTtsSupported(HistoryFragment.this.getActivity())) {
				menu.findItem(ViewIds.TTS_ITEM).setVisible(false);
			}
			if (!AppSettings.isPageVisible(HistoryFragment.this.getContext(), 3)) {
				menu.findItem(ViewIds.RESET_ITEM).setVisible(false);
			}
			if (!AppSettings.isPageVisible(HistoryFragment.this.getContext(), 5)) {
				menu.findItem(ViewIds.BOOKMARK_ITEM).setVisible(false);
			}
			if (!AppSettings.isExportSupported(HistoryFragment.this.getActivity())) {
				menu.findItem(ViewIds.EXPORT_ITEM).setVisible(false);
			}
			dispatcher.setActionMode(true);
			dispatcher.refresh();
			return true;
		}
	
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();
			if (id == ViewIds.BOOKMARK_ITEM) {
				addSelectedToBookmarks();
			} else if (id == ViewIds.DELETE_ITEM) {
				confirmDeleteSelected();
			} else if (id == ViewIds.EXPORT_ITEM) {
				exportSelected();
			} else if (id == ViewIds.TTS_ITEM) {
				playTtsSelected();
			} else if (item.getItemId() == ViewIds.RESET_ITEM) {
				resetSelectedPages();
			}	
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// dispatcher is checked here and not in onCreateActionMode, because the mode can end
			// while the fragment is being torn down.
			if (dispatcher != null) {
				dispatcher.setActionMode(false);
				dispatcher.refresh();
			}
			adapter.clearSelection();
			if (actionMode != null) {
				actionMode = null;
			}
		}
	}

	/**
	 * For each selected entry that is still in the default status, sets status to 1 and dispatches
	 * a MarkAction for this page type, then ends the action mode. Entries with any other status
	 * are skipped silently.
	 */
	private void resetSelectedPages() {
		if (adapter != null) {
			if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() != 0) {
				int size = adapter.getSelectedItems().size();
				for (int i = 0; i < size; i++) {
					// Selection keys are read from the last index down to the first.
					int word = adapter.getSelectedItems().keyAt(size - 1 - i);
					BaseItem item = dataHelper.getItem(word, false, false);
					if (item != null && dataHelper.getStatus(item.id, true) == DataManager.STATUS_DEFAULT) {
						item.status = 1;
						dispatcher.dispatch(new AppEvents.MarkAction(getPageType(), item));
					}
				}
				// Reached only when the selection is non-empty, which happens only while an action
				// mode is running, so actionMode is expected to be set here.
				actionMode.finish();
				adapter.notifyDataSetChanged();
				Helper.showSnackbar(getView(), StringIds.ACTION_DONE, null);
			}
		}
	}
	
	/**
	 * Collects the selected ids in reverse key order and opens a BookmarkDialog in ADD_ITEMS mode.
	 * The selection and action mode are cleared only after the dialog reports a save, so
	 * cancelling keeps the selection.
	 */
	private void addSelectedToBookmarks() {
		int[] words;
		if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() != 0) {
			int size = adapter.getSelectedItems().size();
			words = new int[size];
			for (int i = 0; i < size; i++) {
				words[i] = adapter.getSelectedItems().keyAt(size - 1 - i);
			}		
			final BookmarkDialog dialog = BookmarkDialog.newInstance(words, BookmarkDialog.Mode.ADD_ITEMS);
			dialog.setOnSavedListener(new BookmarkDialog.OnSavedListener() {
				@Override
				public void onSaved() {
					if (adapter != null) {
						adapter.clearSelection();
					}
					dismissActionMode();
					Helper.showSnackbar(getView(), StringIds.ACTION_DONE, null);
				}
				
			});
			// The dialog is shown only while the activity is alive; any exception from show is
			// sent to Crashlytics instead of crashing.
			if (getActivity() != null && !getActivity().isFinishing()) {
				try {
					dialog.show(getFragmentManager(), "bookmark_dialog");
				} catch (Exception ex) {
					FirebaseCrashlytics.getInstance().recordException(ex);
				}
			}
		}
	}

	/**
	 * Disables the refresh, secondary and tertiary menu items, shows the filter panel and saves
	 * the disabled history status. The filter switch is unchecked with its listener removed first,
	 * so the reset does not echo back into menuSwitch.
	 */
	private void enterLockedMode() {
		if (refreshItem != null) {
			refreshItem.setEnabled(false);
		}
		if (secondaryItem != null) {
			secondaryItem.setEnabled(false);
		}
		if (tertiaryItem != null) {
			tertiaryItem.setEnabled(false);
		}
		filterSwitch.setOnCheckedChangeListener(null);
		filterSwitch.setChecked(false);
		filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the panel switch checks menuSwitch, whose own listener then calls
				// exitLockedMode; the two switches stay linked through this path.
				if (menuSwitch != null) menuSwitch.setChecked(isChecked);
			}
		});
		filterPanel.setVisibility(View.VISIBLE);
		AppSettings.setHistoryStatus(getContext(), false);
	}

	/**
	 * Reverses enterLockedMode, saves the enabled status and reloads from the first page.
	 */
	private void exitLockedMode() {
		if (refreshItem != null) {
			refreshItem.setEnabled(true);
		}
		if (secondaryItem != null) {
			secondaryItem.setEnabled(true);
		}
		if (tertiaryItem != null) {
			tertiaryItem.setEnabled(true);
		}
		filterPanel.setVisibility(View.GONE);
		AppSettings.setHistoryStatus(getContext(), true);
		reloadHistory();
	}
	
	/**
	 * Unlike bookmarks and reset, ids are taken in ascending key-index order.
	 */
	private void exportSelected() {
		int[] ids;
		if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() != 0) {
			int size = adapter.getSelectedItems().size();
			ids = new int[size];
			for (int i = 0; i < size; i++) {
				ids[i] = adapter.getSelectedItems().keyAt(i);
			}
			DialogFragment dialog = ExportDialogFragment.newInstance(ids);
			if (getActivity() != null && !getActivity().isFinishing()) {
				try {
					dialog.show(getFragmentManager(), "export_dialog");
				} catch (Exception ex) {
					FirebaseCrashlytics.getInstance().recordException(ex);
				}
			}
			Analytics.logEvent(Analytics.Screen.PAGE_HISTORY, Analytics.Action.EXPORT_DLG, getContext());
		}
	}
	
	public static void clearInstance() {
		instance = null;
	}

	private void dismissActionMode() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;			
		}
	}

	/**
	 * The SetManagerDialog arguments (1, 2) differ from showTrainingSets only in the second value.
	 * A failure to show is ignored, and the analytics event is logged either way.
	 */
	private void showQuizSets() {
		try {
			SetManagerDialog.newInstance(1, 2, new Set.HistorySet()).show(getFragmentManager(), "set_manager");
		} catch (Exception ex) {}
		Analytics.logEvent(Analytics.Screen.PAGE_HISTORY, Analytics.Action.QUIZ, getContext());
	}

	private void showTrainingSets() {
		try {
			SetManagerDialog.newInstance(1, 1, new Set.HistorySet()).show(getFragmentManager(), "set_manager");
		} catch (Exception ex) {}
		Analytics.logEvent(Analytics.Screen.PAGE_HISTORY, Analytics.Action.TRAINING, getContext());
	}

	/**
	 * Asks for confirmation, then deletes either everything or the entries selected by a cutoff
	 * passed to deleteSince. The list is reloaded and a snackbar shown only when at least one row
	 * was removed.
	 */
	private void confirmClearHistory(TimeRange timeRange) {
		Helper.showConfirmDialog(StringIds.CONFIRM_MESSAGE, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				long result;
				if (timeRange == TimeRange.ALL) {
					result = dataHelper.deleteAll();
				} else {
					// Cutoff time in seconds
					int time = (int)((timeRange == TimeRange.DAY) ? (System.currentTimeMillis() - 24 * 60 * 60 * 1000) / 1000 : 
						(timeRange == TimeRange.WEEK) ? (System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000) / 1000 : (timeRange == TimeRange.MONTH) ?
						(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000) / 1000 : (System.currentTimeMillis() - 1 * 60 * 60 * 1000) / 1000);
					result = dataHelper.deleteSince(time);
				}
				if (result > 0) {
					Helper.showSnackbar(getView(), StringIds.DATA_REMOVED, null);
					reloadHistory();
				}
			}
		});
	}
	
	/**
	 * After confirmation, deletes each selected id through deleteItem with fromAction false.
	 * Selection entries are therefore not deleted while keyAt indexes over them, which keeps the
	 * loop from skipping keys.
	 */
	private void confirmDeleteSelected() {
		Helper.showConfirmDialog(StringIds.CONFIRM_MESSAGE, 0, getContext(), false, false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() > 0) {
					for (int i2 = 0; i2 < adapter.getSelectedItems().size(); i2++) {
						int id = adapter.getSelectedItems().keyAt(i2);
						if (deleteItem(id, false) > 0) {
							// The row is removed using a HistoryItem built from the id, so it
							// relies on the list's equality to find the displayed entry.
							items.remove(new HistoryItem(id));
						}
					}
					adapter.notifyDataSetChanged();
				}
				dismissActionMode();
				Helper.showSnackbar(getView(), StringIds.DATA_REMOVED, null);
			}
		});
	}

	/**
	 * Full reset: empties both lists, returns to the default sort and the top, and starts a new
	 * first-page load. sortItem must already exist, so this needs onCreateOptionsMenu to have run.
	 */
	private void reloadHistory() {
		if (items != null) {
			items.clear();
		}
		if (pendingItems != null) {
			pendingItems.clear();
		}
		sortItem.setChecked(true);
		recyclerView.scrollToPosition(0);
		offset = 0;
		sortOrder = 0;
		// Bumping the generation makes any load still running drop its page, so an old page cannot
		// be appended to the fresh list.
		loadGeneration++;
		new Thread(null, loadRunnable).start();
	}
	
	private void playTtsSelected() {
		int[] words;
		if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() != 0) {
			int size = adapter.getSelectedItems().size();
			words = new int[size];
			for (int i = 0; i < size; i++) words[i] = adapter.getSelectedItems().keyAt(i);
			if (words.length > 0) {
				DialogFragment dialog = TtsDialogFragment.newInstance(words);
				if (getActivity() != null && !getActivity().isFinishing()) {
					try {
						dialog.show(getFragmentManager(), "tts_dialog");
					} catch (Exception ex) {
						FirebaseCrashlytics.getInstance().recordException(ex);
					}
				}
				Analytics.logEvent(Analytics.Screen.PAGE_HISTORY, Analytics.Action.TTS_PLAYER, getContext());
			}	
		}
	}
	
	/**
	 * Finishing the mode on an empty selection triggers onDestroyActionMode, which clears the
	 * selection and resets the dispatcher.
	 */
	private void updateActionModeTitle() {
		boolean canUpdate = adapter.getSelectedCount() > 0;
		if (canUpdate && actionMode != null) {
			actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
		} else if (!canUpdate && actionMode != null) {
			actionMode.finish();
		}
	}
	
	/**
	 * Same as reloadHistory but keeps the newly chosen sortOrder and the checked sort item.
	 */
	private void reloadAfterSortChange() {
		if (items != null) {
			items.clear();
		}
		if (pendingItems != null) {
			pendingItems.clear();
		}
		offset = 0;
		recyclerView.scrollToPosition(0);
		loadGeneration++;
		new Thread(null, loadRunnable).start();
	}
		
	
	/**
	 * A repeated entry is moved to the top with its count incremented and its timestamp refreshed;
	 * a new entry is inserted at the top.
	 */
	@Override
	public void onHistoryAdded(HistoryItem item) {
		if (adapter != null && items != null && item != null) {
			int index = items.indexOf(item);
			if (index > -1) {
				HistoryItem existing = (HistoryItem)items.get(index);
				existing.count++;
				existing.timestamp = item.timestamp; 
				items.remove(index);
				items.add(0, existing);
			} else {
				items.add(0, item);
			}
			adapter.notifyDataSetChanged();
			onItemCountChanged(items.size());
		}
	}

	@Override
	public void onNoteAdded(NoteItem note) {
		if (note != null && items != null && adapter != null) {
			BaseItem item = new BaseItem(note.getSourceId());
			int index = items.indexOf(item);
			if (index > -1) {
				items.get(index).highlighted = true;
				adapter.notifyItemChanged(index);
			}
		}
	}
	
	/**
	 * Builds a probe item carrying only the id and removes the matching row with a targeted
	 * notification.
	 */
	@Override
	public void onItemRemovedById(int id) {
		if (items != null && adapter != null) {
			BaseItem item = new BaseItem();
			item.id = id;
			int index = items.indexOf(item);
			if (index > -1) {
				items.remove(index);
				adapter.notifyItemRemoved(index);
				onItemCountChanged(items.size());
			}
		}
	}
	
	@Override
	public void onHistoryCleared() {
		if (items != null) {
			items.clear();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		onItemCountChanged(0);
	}
	
	@Override
	public void onNotesCleared() {
		if (items != null && adapter != null) {
			for (int i = 0; i < items.size(); i++) {
				BaseItem item = items.get(i); 
				if (item.highlighted) {
					item.highlighted = false;
					adapter.notifyItemChanged(i);
				}
			}
		}
	}
	
	@Override
	public void onNoteRemoved(NoteItem note) {
		if (note != null && items != null && adapter != null) {
			BaseItem item = new BaseItem(note.getSourceId());
			int index = items.indexOf(item);
			if (index > -1) {
				items.get(index).highlighted = false;
				adapter.notifyItemChanged(index);
			}
		}
	}
	
	@Override
	public void onMarkAdded(BaseItem item) {
		if (item != null && items != null && adapter != null) {
			int index = items.indexOf(item);
			if (index > -1) {
				items.get(index).marked = true;
				adapter.notifyItemChanged(index);
			}
		}
	}
	
	@Override
	public void onMarkRemoved(BaseItem item) {
		if (item != null && items != null && adapter != null) {
			int index = items.indexOf(item);
			if (index > -1) {
				items.get(index).marked = false;
				adapter.notifyItemChanged(index);
			}
		}
	}
	
	@Override
	public void onMarkSet(BaseItem item) {
		if (item != null && items != null && adapter != null) {
			int index = items.indexOf(item);
			if (index > -1) {
				items.get(index).marked = true;
				adapter.notifyItemChanged(index);
			}
		}
	}

	/**
	 * The empty view is shown only at zero items, and the tertiary menu item is enabled only when
	 * there is something in the list.
	 */
	@Override
	public void onItemCountChanged(int count) {
		if (emptyView != null) {
			emptyView.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
		}
		if (tertiaryItem != null) {
			tertiaryItem.setEnabled(count != 0);
		}
	}
	
	@Override
	public void onTextStyleChanged() {
		if (adapter != null) {
			adapter.refreshTextStyle();
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Guards against stale positions after the list has shrunk.
		if (items != null && position < items.size() && position >= 0 && items.get(position) != null) {
			dispatcher.openItem(items.get(position).id, getPageType());
		}
	}
	
	/**
	 * Removes a single history row. When the call comes from a row action and that id is selected,
	 * it also drops the id from the selection and refreshes the title, which ends the action mode
	 * if nothing is left selected.
	 */
	@Override
	public long deleteItem(int id, boolean fromAction) {
		long result = dataHelper.deleteHistoryItem(id);
		if (result > 0) {
			if (fromAction && actionMode != null && adapter.getSelectedItems() != null && adapter.getSelectedItems().size() > 0 && adapter.getSelectedItems().get(id)) {
				adapter.getSelectedItems().delete(id);
				updateActionModeTitle();
			}
			Analytics.logEvent(Analytics.Screen.PAGE_HISTORY, Analytics.Action.DELETE, getContext());
		}
		return result;
	}
	
	/**
	 * Toggles selection. The first selected item starts the action mode and the last deselected
	 * one finishes it; the title always shows the current count.
	 */
	@Override
	public void onItemLongClick(HistoryAdapter.SelectedItem item) {
		adapter.toggleSelection(item);
		boolean hasSelection = adapter.getSelectedCount() > 0;
		if (hasSelection && actionMode == null) {
			actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionCallback());
			adapter.notifyDataSetChanged();
		} else if (!hasSelection) {
			if (actionMode != null) {
				actionMode.finish();
			}
		}
		if (actionMode != null) {
			actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
		}
	}
	
	@Override
	public void onCheckClick(HistoryAdapter.SelectedItem item) {
		// Check taps act as selection toggles only while the action mode is already running.
		if (actionMode != null) onItemLongClick(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	  	super.onCreate(savedInstanceState);
		// When retained state is restored, the fields set below already exist, so setup and the
		// initial load are skipped.
		if (isStateRestored()) {
			return;
		}
		setRetainState(true);
		setHasOptionsMenu(true);
		sortOrder = 0;
		offset = 0;
		canLoadMore = true;
		dataHelper = DataManager.getInstance(getActivity(), null);
		loadRunnable = new Runnable() {
			@Override
			public void run() {
				// The generation is read before the query so it matches the reload that started
				// this load.
				final int generation = loadGeneration;
				// Runs on a background thread, so it only loads the page. Touching the list or
				// adapter is left to postLoadRunnable on the UI thread.
				final List<BaseItem> loaded = dataHelper.loadItems(sortOrder, offset);
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Runs on the UI thread, so comparing with the current generation here
							// is ordered with any reload triggered from the UI.
							if (generation != loadGeneration) return;
							pendingItems = loaded;
							postLoadRunnable.run();
						}
					});
				}
			}
		};
		postLoadRunnable = new Runnable() {
			@Override
			public void run() {
				if (pendingItems != null && pendingItems.size() > 0) {
					// Walks backwards so that removing duplicates already present in items does
					// not shift indices still to be checked.
					for (int i = pendingItems.size() - 1; i >= 0; i--) {
						if (items.contains(pendingItems.get(i))) {
							pendingItems.remove(i);
						}
					}
					if (pendingItems.size() > 0) {
						items.addAll(pendingItems);
						adapter.notifyDataSetChanged();
					}
					// An empty page leaves canLoadMore false, so scrolling stops requesting pages
					// until a later load returns entries.
					canLoadMore = true;
				}
				onItemCountChanged(items.size());
			}
		};
		new LoadTask() {
			@Override
			protected String doInBackground(String... params) {
				try {
					// A failed first load yields an empty list, so an adapter is still created and
					// the empty view appears.
					items = dataHelper.loadItems(sortOrder, offset);
				} catch (Exception ex) {
					items = new ArrayList<BaseItem>();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (dataHelper != null && dataHelper.observer != null) {
					dataHelper.observer.onDataChanged();
				}
				if (items != null && getContext() != null) {
					adapter = new HistoryAdapter(getContext(), HistoryFragment.this, items);
					// The view may not exist yet; in that case onCreateView attaches the adapter
					// once it is built.
					if (recyclerView != null) {
						recyclerView.setAdapter(adapter);
					}
					onItemCountChanged(items.size());
				}
			}
		}.execute("");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(MenuRes.OPTIONS_MENU, menu);
		sortItem = menu.findItem(ViewIds.SORT_ITEM);
		// The history toggle lives in the action view of a menu item, not in the fragment layout.
		menuSwitch = (SwitchCompat)menu.findItem(ViewIds.SWITCH_MENU_ITEM).getActionView().findViewById(ViewIds.MENU_SWITCH);
		refreshItem = menu.findItem(ViewIds.REFRESH_ITEM);
		secondaryItem = menu.findItem(ViewIds.SECONDARY_ITEM);
		tertiaryItem = menu.findItem(ViewIds.TERTIARY_ITEM);
		menu.findItem(ViewIds.TRAINING_ITEM).setVisible(AppSettings.isPageVisible(getContext(), 10));
		menu.findItem(ViewIds.QUIZ_ITEM).setVisible(AppSettings.isPageVisible(getContext(), 12));
		refreshItem.setEnabled(AppSettings.isHistoryStatus(getActivity()));
		secondaryItem.setEnabled(AppSettings.isHistoryStatus(getActivity()));
		tertiaryItem.setEnabled(AppSettings.isHistoryStatus(getActivity()));
		// The listener is removed while the saved state is applied, so restoring the switch does
		// not run enterLockedMode or exitLockedMode.
		menuSwitch.setOnCheckedChangeListener(null);
		menuSwitch.setChecked(AppSettings.isHistoryStatus(getActivity()));
		menuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					exitLockedMode();
				} else {
					enterLockedMode();
				}
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutIds.HISTORY_FRAGMENT, container, false);
	    recyclerView = view.findViewById(ViewIds.RECYCLER_VIEW);
		emptyView = view.findViewById(ViewIds.EMPTY_VIEW);
		filterPanel = view.findViewById(ViewIds.FILTER_PANEL);
		filterSwitch = view.findViewById(ViewIds.FILTER_SWITCH);
		((ImageView)view.findViewById(ViewIds.HEADER_ICON)).setColorFilter(AppSettings.getPrimaryColor(getActivity()));
	    recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		if (adapter != null) {
			recyclerView.setAdapter(adapter);
		}
		if (AppSettings.isTestEnvironment()) {
			recyclerView.setVerticalScrollBarEnabled(false);
			recyclerView.setHorizontalScrollBarEnabled(false);
		}
		final LinearLayoutManager finalLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// getItemCount is the total number of rows the adapter holds, not the number on
				// screen. For example, with 200 rows and the last visible at 120, 200 - 120 = 80 <
				// 100, so offset goes from 100 to 200 and one load starts.
				int visibleItemCount = finalLayoutManager.getItemCount();
				int pastVisiblesItems = finalLayoutManager.findLastVisibleItemPosition();
				// Load the next page of 100 once fewer than 100 items remain below the last visible one
				if (canLoadMore && (visibleItemCount - pastVisiblesItems) < 100) {
					offset += 100;
					new Thread(null, loadRunnable).start();
					// Cleared right after starting the thread so later scroll events do not start
					// the same page again.
					canLoadMore = false;
				}
			}
			
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}	
		});
		onItemCountChanged(items == null ? 0 : items.size());
		// Restores the locked UI from the saved status without writing it back or touching the
		// menu items.
		if (!AppSettings.isHistoryStatus(getActivity())) {
			filterSwitch.setOnCheckedChangeListener(null);
			filterSwitch.setChecked(false);
			filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (menuSwitch != null) menuSwitch.setChecked(isChecked);
				}
			});
			filterPanel.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissActionMode();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sort menu ids map to order codes 1 to 5, and any other item in the group means 0. The
		// list then reloads from offset 0.
		if (item.getGroupId() == ViewIds.SORT_GROUP) {
			item.setChecked(true);
			if (item.getItemId() == ViewIds.SORT_ORDER_1) {
				sortOrder = 1;
			} else if (item.getItemId() == ViewIds.SORT_ORDER_5) {
				sortOrder = 5;
			} else if (item.getItemId() == ViewIds.SORT_ORDER_4) {
				sortOrder = 4;
			} else if (item.getItemId() == ViewIds.SORT_ORDER_3) {
				sortOrder = 3;
			} else if (item.getItemId() == ViewIds.SORT_ORDER_2) {
				sortOrder = 2;
			} else {
				sortOrder = 0;
			}
			reloadAfterSortChange();
		} else if (item.getItemId() == ViewIds.REFRESH_ITEM) {
			reloadHistory();
		} else if (item.getItemId() == ViewIds.FILTER_HOUR) {
			confirmClearHistory(TimeRange.HOUR);
		} else if (item.getItemId() == ViewIds.FILTER_DAY) {
			confirmClearHistory(TimeRange.DAY);
		} else if (item.getItemId() == ViewIds.FILTER_WEEK) {
			confirmClearHistory(TimeRange.WEEK);
		} else if (item.getItemId() == ViewIds.FILTER_MONTH) {
			confirmClearHistory(TimeRange.MONTH);
		} else if (item.getItemId() == ViewIds.FILTER_ALL) {
			confirmClearHistory(TimeRange.ALL);
		} else if (item.getItemId() == ViewIds.TRAINING_ITEM) {
			showTrainingSets();
		} else if (item.getItemId() == ViewIds.QUIZ_ITEM) {
			showQuizSets();
		}
		// Every branch falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getTitle() {
		return getString(StringIds.TITLE);
	}

	@Override
	public int getPageType() {
		// Page type code used when dispatching MarkAction and when opening an item.
		return 2;
	}
	
}
