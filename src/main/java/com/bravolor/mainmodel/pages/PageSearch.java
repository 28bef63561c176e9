/*
 * Runs the dictionary search screen: each change to the search box goes to querySearch, which
 * cancels any earlier task and fetches recent history, alphabet rows or matching words from
 * DatabaseHelper in the background. The results replace the contents of the shared items list that
 * the SearchAdapter draws. Scrolling near the end of the list runs loadMoreListItems on a plain
 * thread, and returnRes appends that page only if its query still equals searchText. A category
 * stack lets taps on category rows descend and back presses climb out, restoring the saved scroll
 * position and text. Long-press selection opens an action mode for bulk bookmark, favorite, speech
 * and export dialogs, and the many fragmentId-guarded callbacks copy changes made on other pages
 * into items.
 */
package com.bravolor.mainmodel.pages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.dialogs.BookmarkManager;
import com.bravolor.mainmodel.dialogs.EditManager;
import com.bravolor.mainmodel.dialogs.SearchSettingsManager;
import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.ActivityConnection;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.BookmarkItem;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.HistoryItem;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.helper.SearchAdapter;
import com.bravolor.mainmodel.helper.SearchView;
import com.bravolor.mainmodel.helper.WordGenerator;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One instance is registered as the click, touch, long-click and text listener for several of its
 * own views. The onClick, onTouch and onLongClick handlers tell the source apart by comparing view
 * ids.
 */
public class PageSearch
extends FragmentConnection
implements SearchAdapter.Listener,
View.OnClickListener,
EditManager.EditDialogListener,
TextWatcher, View.OnTouchListener,
View.OnLongClickListener {
    public static final String TAG = "pagesearch";
    /**
     * Bundle key under which onSaveInstanceState stores filterResetDone, despite its name.
     */
    public static String KEY_FRAGMENT_CREATED = "key_fragment_created";
    /**
     * onCreate writes this flag into the incoming saved-state bundle whenever a bundle is present.
     */
    public static String KEY_ONCREATE_CALLED = "key_oncreate_called";
    /**
     * Key for searchText in the saved state; onCreate reads it back.
     */
    public static String KEY_SEARCH_TEXT = "key_search_text";
    /**
     * Instance handed out by newInstance and kept until finish() clears it, so repeated calls
     * return the same fragment.
     */
    private static Fragment fragment;
    /**
     * Becomes true once onCreate has run Configuration.resetSearchFilter. It is saved and
     * restored, so a recreated fragment does not reset the filter a second time.
     */
    boolean filterResetDone;
    /**
     * True from onCreate until the first onCreateView. Later view creations find it false and turn
     * textController off, so the text change caused by restoring the box does not start a search.
     */
    boolean initialViewPending;
    /**
     * The host activity, cast in onCreate and again in onCreateView; it carries cross-page events,
     * the description view and the toolbar.
     */
    ComponentBox componentBox;
    /**
     * Arguments that showCategoryItems saves while the fragment is not visible; onAttach replays
     * them through _showCategoryItems.
     */
    private CategoryItem _categoryItem;
    private int _fragmentId;
    /**
     * UI-thread step that appends pendingItems to items after a background page load; it is built
     * in onCreate.
     */
    private Runnable returnRes;
    /**
     * Set in onCreateOptionsMenu; updateLanguageBar returns early while it is still null.
     */
    MenuItem languageMenuItem;
    /**
     * Its flag lets afterTextChanged skip exactly one text change after the view is recreated,
     * then turns itself back on.
     */
    SearhController textController;
    View searchBoxLayout;
    /**
     * Cleared around programmatic setText calls. afterTextChanged still updates the right-hand
     * icon but starts no query, so the caller can run querySearch itself with a listener.
     */
    boolean textWatcherEnabled = true;

    /**
     * The list the adapter was built with. After onCreate assigns it, the code changes it with
     * clear, add, addAll and remove rather than replacing it, so the adapter keeps seeing the same
     * list.
     */
    List<DictItem> items;
    DatabaseHelper databaseHelper;
    SearchAdapter adapter;
    RecyclerView recyclerView;
    SearchView searchView;
    ImageView pasteButton;
    View notFoundView;
    /**
     * Row offset of the next page to fetch. querySearch and renew reset it to 0, and each
     * scroll-triggered load adds 100.
     */
    int loadOffset;
    /**
     * Non-null while the multi-select action mode is open; onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode mActionMode;

    ImageView searchBoxRightButton;
    View addNewWordView;
    View keyboardLayout;
    HorizontalScrollView keyboardScrollView;
    View matchCriteriaLayout;
    TextView matchCriteriaText;
    View matchCriteriaResetButton;
    View searchSettingsLayout;
    /**
     * Page fetched by loadMoreListItems. It is filled on the worker thread, then reassigned on the
     * UI thread before returnRes reads it.
     */
    List<DictItem> pendingItems;
    /**
     * Query most recently given to querySearch. Pages that arrive late are compared against it,
     * updateResultLayout uses it to choose between search and recent-search views, and it is saved
     * in the instance state.
     */
    String searchText = "";

    ImageView searchSettingButton;
    View recentSearchesView;
    SwitchCompat recentSearchesSwitch;
    View recentSearchesResultView;
    View searchResultView;

    /**
     * Builds and tears down the contextual bar shown while rows are selected. Each action works on
     * the adapter's selected ids.
     */
    private class ActionModeCallback
            implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each action opens its own dialog or background task. The mode stays open until that
            // action or the user finishes it.
            int itemId = item.getItemId();
            if (itemId == R.id.action_mode_bookmark) {
                PageSearch.this.addItemsToBookmark();
            } else if (itemId == R.id.action_mode_favorite) {
                PageSearch.this.addFavoriteItems();
            } else if (itemId == R.id.action_mode_tts) {
                PageSearch.this.showTextToSpeechDialog();
            } else if (itemId == R.id.action_mode_export) {
                PageSearch.this.exportItems();
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Delete is always hidden on this page. Speech, favorite, bookmark and export are each
            // hidden when Configuration reports that the feature or its page is unavailable.
            mode.getMenuInflater().inflate(R.menu.action_mode_selected_menu_v2, menu);
            menu.findItem(R.id.action_mode_delete).setVisible(false);
            if (!Configuration.isTtsSupport(PageSearch.this.getActivity())) {
                menu.findItem(R.id.action_mode_tts).setVisible(false);
            }
            if (!Configuration.getPageVisibility(PageSearch.this.getContext(), 3)) {
                menu.findItem(R.id.action_mode_favorite).setVisible(false);
            }
            if (!Configuration.getPageVisibility(PageSearch.this.getContext(), 5)) {
                menu.findItem(R.id.action_mode_bookmark).setVisible(false);
            }
            if (!Configuration.isExportSupport(PageSearch.this.getActivity())) {
                menu.findItem(R.id.action_mode_export).setVisible(false);
            }
            // Tells the host that multi-select is active and lets it resize the description view
            // for the bar.
            PageSearch.this.componentBox.setEnabledMultiSelectActionMode(true);
            PageSearch.this.componentBox.descriptionViewUpdateSize();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whether the user closed the bar or code called finish(). Clearing the selection
            // here is what leaves the rows unchecked after every action.
            PageSearch.this.componentBox.setEnabledMultiSelectActionMode(false);
            PageSearch.this.componentBox.descriptionViewUpdateSize();
            PageSearch.this.adapter.removeSelection();
            if (PageSearch.this.mActionMode != null) {
                PageSearch.this.mActionMode = null;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu set up in onCreateActionMode did not change.
            return false;
        }
    }

    /**
     * Called by querySearch on the UI thread after the new results are in items and the adapter
     * has been notified. The category code uses it to scroll or animate only once the list is
     * filled.
     */
    interface QueryListener {
        void onFinish();
    }

    /**
     * Holds the one flag afterTextChanged uses to skip a single text change.
     */
    public class SearhController {
        public boolean isEnabled = true;
    }

    /**
     * Marks every selected row as favorite on a background task. Each row is read from the
     * database; a matching row already in the list is updated in place on the UI thread so it
     * redraws. Only rows for which updateFavorite reports FAV_UPDATE are flagged and announced.
     */
    private void addFavoriteItems() {
        new GetItemsAsysn(){

            @Override
            protected String doInBackground(String ... param) {
                // getSelectedIds is read here from the background thread; only ids are read, and
                // no adapter row is changed until the UI-thread runnable.
                if (PageSearch.this.adapter.getSelectedIds() != null && PageSearch.this.adapter.getSelectedIds().size() > 0) {
                    int count = PageSearch.this.adapter.getSelectedIds().size();
                    for (int i = 0; i < count; ++i) {
                        // Keys are visited from the highest index down to index 0.
                        int id = PageSearch.this.adapter.getSelectedIds().keyAt(count - 1 - i);
                        // The list is only touched on the UI thread, below.
                        DictItem item = PageSearch.this.databaseHelper.getItem(id, false, false);
                        // Rows that have vanished from the database, or for which updateFavorite
                        // returns any other code, are skipped without a broadcast.
                        if (item == null || PageSearch.this.databaseHelper.updateFavorite(item.id, true) != DatabaseHelper.FAV_UPDATE) continue;
                        item.favorite = 1;
                        // The runnable needs an effectively final copy of the current row, because
                        // item is reassigned on each pass.
                        DictItem addedItem = item;
                        PageSearch.this.getActivity().runOnUiThread(new Runnable(){

                            @Override
                            public void run() {
                                // Looked up with DictItem equality, because the object read from
                                // the database is not the instance held in items.
                                int index = PageSearch.this.items.indexOf(addedItem);
                                if (index > -1) {
                                    PageSearch.this.items.get(index).favorite = 1;
                                }
                                ((ActivityConnection)PageSearch.this.getActivity()).addFavorite(PageSearch.this.getFragmentId(), addedItem);
                            }
                        });
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Finishing the mode runs onDestroyActionMode, which clears the selection. The
                // full refresh then redraws the updated favorite flags.
                PageSearch.this.mActionMode.finish();
                PageSearch.this.adapter.notifyDataSetChanged();
                Helper.showSnackMessage(PageSearch.this.getView(), R.string.messages_successfully_added, null);
            }

        }.execute(new String[]{""});
    }

    /**
     * Opens the bookmark dialog for every selected row and does nothing when none are selected.
     */
    private void addItemsToBookmark() {
        if (this.adapter.getSelectedIds() == null || this.adapter.getSelectedIds().size() == 0) {
            return;
        }
        int count = this.adapter.getSelectedIds().size();
        int[] selectedIds = new int[count];
        for (int i = 0; i < count; ++i) {
            // Ids are listed from the last selected key to the first. For example, keys 4, 9 and
            // 12 give {12, 9, 4}; with count 3 the ADD_ITEMS mode is chosen, while a single id
            // would use ADD_ITEM.
            selectedIds[i] = this.adapter.getSelectedIds().keyAt(count - 1 - i);
        }
        BookmarkManager manager = BookmarkManager.newInstance(selectedIds, count > 1 ? BookmarkManager.ACTION_TYPE.ADD_ITEMS : BookmarkManager.ACTION_TYPE.ADD_ITEM);
        manager.setListener(new BookmarkManager.Listener(){

            @Override
            public void onAcceptedEvent() {
                if (PageSearch.this.adapter != null) {
                    PageSearch.this.adapter.removeSelection();
                }
                if (PageSearch.this.mActionMode != null) {
                    PageSearch.this.mActionMode.finish();
                    PageSearch.this.mActionMode = null;
                }
                Helper.showSnackMessage(PageSearch.this.getView(), R.string.messages_successfully_added, null);
            }

        });
        // The dialog is shown only while the activity is alive. A failure from show() is logged to
        // Crashlytics and not thrown.
        if (this.getActivity() == null || this.getActivity().isFinishing()) {
            return;
        }
        try {
            manager.show(this.getFragmentManager(), "bookmark_dialog");
            return;
        }
        catch (Exception exception) {
            Crashlytics.logException(exception);
            return;
        }
    }

    /**
     * Opens the add-word editor. It fills in the typed text only when a search found nothing, so
     * the user can add the missing word directly.
     */
    private void addWord() {
        String text;
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.page_search, AnalyticHelper.ACTION.ADD_NEW_WORD, this.getContext());
        this.searchView.clearFocus();
        int visibility = this.notFoundView.getVisibility();
        int languageType = -1;

        // Visibility 0 is View.VISIBLE. Text is passed only when the not-found view shows and the
        // box is not empty; otherwise the editor opens blank.
        if (visibility != 0 || this.searchView.getText().toString().isEmpty()) {
            text = null;
        } else {
            text = this.searchView.getText().toString();
            // languageType stays -1 unless two languages are supported and the primary type is 0
            // or 1. For example, a primary type of 2 leaves -1.
            if (Configuration.isTwoLanguageSupport(this.getContext())) {
                int primaryLanguageType = Configuration.getPrimaryLanguageType(this.getContext());
                if (primaryLanguageType == 0 || primaryLanguageType == 1) {
                    languageType = primaryLanguageType;
                }
            }
        }
        this.onClickAddNew(text, languageType);
    }

    /**
     * Does nothing when the paste button was never found or the fragment has no context.
     */
    private void clearClipboard() {
        if (this.pasteButton != null) {
            if (this.getContext() == null) {
                return;
            }
            ClipboardManager clipboard = (ClipboardManager) this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return;
            }
            // Replaces the primary clip with empty plain text. updatePasteFromClipboardButton
            // hides the button for a blank text clip.
            clipboard.setPrimaryClip(ClipData.newPlainText("simple text", ""));
        }
    }
    /**
     * Opens the export dialog for the selected rows. Unlike addItemsToBookmark, it lists ids in
     * ascending key-index order.
     */
    private void exportItems() {
        if (this.adapter.getSelectedIds() == null || this.adapter.getSelectedIds().size() == 0) {
            return;
        }
        int count = this.adapter.getSelectedIds().size();
        int[] selectedIds = new int[count];
        for (int i = 0; i < count; ++i) {
            selectedIds[i] = this.adapter.getSelectedIds().keyAt(i);
        }
        DialogFragment dialog = DialogExport.newInstance(selectedIds);
        if (this.getActivity() != null && !this.getActivity().isFinishing()) {
            try {
                dialog.show(this.getFragmentManager(), "export_dialog");
            }
            catch (Exception exception) {
                Crashlytics.logException(exception);
            }
        }
        // The analytics event is logged even when the activity is finishing and the dialog is not
        // shown.
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.page_search, AnalyticHelper.ACTION.EXPORT_DLG, this.getContext());
    }

    /**
     * Drops the shared instance, so the next newInstance call builds a new fragment.
     */
    public static void finish() {
        PageSearch.fragment = null;
    }

    /**
     * Takes text shared into the app. Only an ACTION_SEND intent of type text/plain with a
     * non-null EXTRA_TEXT changes the box.
     */
    private void handleIncomingContent() {
        try {
            Intent iIntent = this.getActivity().getIntent();
            String sAction = iIntent.getAction();
            String sType = iIntent.getType();
            if (!Intent.ACTION_SEND.equals(sAction) || sType == null || !"text/plain".equals(sType)) {
                return;
            }
            String sText = iIntent.getStringExtra(Intent.EXTRA_TEXT);
            if (sText != null) {
                // Setting the text fires afterTextChanged, which starts the search unless the
                // watcher or textController has it switched off.
                this.searchView.setText(sText);
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.page_search, AnalyticHelper.ACTION.EXTERNAL_SEARCH, this.getContext());
            }
        }
        catch (Exception exception) {
            // Any failure here, such as a missing activity or intent, is logged and the screen
            // carries on without shared text.
            Crashlytics.logException(exception);
            return;
        }
    }

    /**
     * Builds one button for each configured character. It runs only when the container is still
     * empty, so repeated calls from updateSearchSettingsLayout do not add duplicate buttons.
     */
    private void initKeyboard() {
        final String[] keyboardCharacters = Configuration.getKeyboardCharacters(this.getContext());
        ViewGroup container = (ViewGroup)this.keyboardScrollView.getChildAt(0);
        if (keyboardCharacters != null && container != null && container.getChildCount() <= 0) {
            for (String character : keyboardCharacters) {
                View view = this.getActivity().getLayoutInflater().inflate(R.layout.page_search_keyboard_button_v2, null, false);
                TextView keyboardText = view.findViewById(R.id.keyboard_text);
                View cardView = view.findViewById(R.id.keyboard_cardview);
                keyboardText.setText(character);
                // For this one character the transformation method is dropped and a medium text
                // appearance is set, so the button shows it with no transformation applied.
                if (character.equals("\u0259")) {
                    keyboardText.setTransformationMethod(null);
                    // setTextAppearance(int) exists only from API 23, so older devices use the
                    // overload that takes a Context.
                    if (Build.VERSION.SDK_INT < 23) {
                        keyboardText.setTextAppearance(this.getContext(), android.R.style.TextAppearance_Medium);
                    } else {
                        keyboardText.setTextAppearance(android.R.style.TextAppearance_Medium);
                    }
                }
                cardView.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view2) {
                        // The character replaces the current selection. For example, with "abcd"
                        // and a selection from 1 to 3, inserting "x" gives "axd" with the cursor
                        // at 2.
                        int selectionStart = PageSearch.this.searchView.getSelectionStart();
                        int selectionEnd = PageSearch.this.searchView.getSelectionEnd();
                        try {
                            StringBuilder keyboard = new StringBuilder(PageSearch.this.searchView.getText());
                            keyboard.delete(selectionStart, selectionEnd);
                            keyboard.insert(selectionStart, character);
                            // setText fires the text watcher, so each key press runs a new search.
                            PageSearch.this.searchView.setText(keyboard.toString());
                            PageSearch.this.searchView.setSelection(selectionStart + 1);
                        }
                        catch (Exception exception) {
                            // A selection that StringBuilder rejects, such as a negative start
                            // when nothing is selected, makes the code fall back to appending the
                            // character and moving the cursor to the end.
                            exception.printStackTrace();
                            PageSearch.this.searchView.append(character);
                            PageSearch.this.searchView.setSelection(PageSearch.this.searchView.getText().length());
                        }
                        // Focus and the implicit soft keyboard are brought back after the button
                        // press took them away.
                        PageSearch.this.searchView.requestFocus();
                        ((InputMethodManager)PageSearch.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(PageSearch.this.searchView, 1);
                    }
                });
                container.addView(view);
            }
        }
    }

    /**
     * Returns the shared instance, creating it on first use.
     */
    public static Fragment newInstance() {
        if (PageSearch.fragment == null) {
            PageSearch.fragment = new PageSearch();
        }
        return PageSearch.fragment;
    }

    /**
     * Opens the add editor with item id 0. The listener reacts to the three results: added,
     * already existing, or removed.
     */
    private void onClickAddNew(String text, int languageType) {
        EditManager editManager = EditManager.newInstance(0, text, languageType, EditManager.ACTION_TYPE.ADD);
        editManager.setListener(new EditManager.AddDialogListener(){

            @Override
            public void itemAdded(DictItem item) {
                // A newly added word is opened straight away in the host's description view.
                if (PageSearch.this.componentBox != null) {
                    PageSearch.this.componentBox.showDescription(item.id, PageSearch.this.getFragmentId());
                }
            }

            @Override
            public void itemExists(final DictItem existingItem) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PageSearch.this.getActivity());
                builder.setMessage(R.string.edit_dialog_alert_dialog_word_exists_message);
                // When editing is supported, the alert offers to open the existing word for
                // update; otherwise it is only a notice with OK.
                if (Configuration.isSupportEditWord(PageSearch.this.getContext())) {
                    builder.setPositiveButton(R.string.edit_dialog_alert_dialog_ok, new DialogInterface.OnClickListener(){

                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The add dialog shown under "edit_dialog" is dismissed before the
                            // update editor reuses that tag.
                            Fragment fragment = PageSearch.this.getFragmentManager().findFragmentByTag("edit_dialog");
                            if (fragment != null) {
                                ((DialogFragment)fragment).dismiss();
                            }
                            EditManager editManager = EditManager.newInstance(existingItem.id, null, -1, EditManager.ACTION_TYPE.UPDATE);
                            // This fragment becomes the update editor's listener, so itemEdited,
                            // itemRestored, itemUpdated and itemDeleted come back here and are
                            // passed on to componentBox.
                            editManager.setListener(PageSearch.this);
                            if (PageSearch.this.getActivity() == null || PageSearch.this.getActivity().isFinishing()) {
                                return;
                            }
                            try {
                                editManager.show(PageSearch.this.getFragmentManager(), "edit_dialog");
                                return;
                            }
                            catch (Exception exception) {
                                Crashlytics.logException(exception);
                                return;
                            }
                        }

                    });
                    builder.setNegativeButton(android.R.string.no, null);
                } else {
                    builder.setPositiveButton(android.R.string.ok, null);
                }
                // The alert is built even when the activity is gone, but it is shown only while
                // the activity is alive; show() failures are logged.
                if (PageSearch.this.getActivity() == null || PageSearch.this.getActivity().isFinishing()) {
                    return;
                }
                try {
                    builder.create().show();
                    return;
                }
                catch (Exception exception) {
                    Crashlytics.logException(exception);
                    return;
                }
            }

            @Override
            public void itemRemoved() {
            }

        });
        // The editor is shown only while the activity is alive; show() failures are logged rather
        // than thrown.
        if (this.getActivity() == null || this.getActivity().isFinishing()) {
            return;
        }
        try {
            editManager.show(this.getFragmentManager(), "edit_dialog");
            return;
        }
        catch (Exception exception) {
            Crashlytics.logException(exception);
            return;
        }
    }

    /**
     * A click on the search box closes an open description so the list becomes visible again.
     */
    private void onClickSearchView() {
        if (this.componentBox.getDescriptionViewVisibility()) {
            this.componentBox.hideDescriptionView(null);
        }
    }

    /**
     * The right-hand button is a microphone when the box is empty and speech recognition is
     * supported; otherwise it clears the box. afterTextChanged keeps the icon in step with this
     * rule.
     */
    private void onSearchBoxRightButtonClicked() {
        if (!this.componentBox.isDescriptionViewHidden()) {
            this.componentBox.hideDescriptionView(null);
        }
        if (this.searchView.getText().toString().isEmpty() && Configuration.isSpeechRecognizeSupport(this.getActivity())) {
            this.promptSpeechInput();
            return;
        }
        // Clearing the text fires the watcher, so the empty-query list (recent searches, alphabet
        // or all words) is loaded again.
        this.searchView.setText("");
        this.searchView.requestFocus();
        ((InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.searchView, 1);
    }

    /**
     * Save searches again when updateSearchSettingsLayout reports the match-criteria filter (a
     * save always stores one); reset always searches again.
     */
    private void onSearchBoxSettingButtonClicked() {
        // Both listener callbacks rebuild the settings row from the shared source list before
        // deciding whether to search again.
        SearchSettingsManager searchSettingsManager = SearchSettingsManager.newInstance();
        searchSettingsManager.setListener(new SearchSettingsManager.Listener(){

            @Override
            public void onSearchSettingsReset() {
                PageSearch.this.updateSearchSettingsLayout();
                PageSearch.this.querySearch(PageSearch.this.searchView.getText().toString(), null);
            }

            @Override
            public void onSearchSettingsSave() {
                if (PageSearch.this.updateSearchSettingsLayout()) {
                    PageSearch.this.querySearch(PageSearch.this.searchView.getText().toString(), null);
                }
            }

        });
        if (this.getActivity() == null || this.getActivity().isFinishing()) {
            return;
        }
        try {
            searchSettingsManager.show(this.getFragmentManager(), "search_settings_dialog");
            return;
        }
        catch (Exception exception) {
            Crashlytics.logException(exception);
            return;
        }
    }

    /**
     * Restores the list as it was before a category was entered. The saved text is put back
     * without firing the watcher; then one explicit query runs, and its listener restores the
     * scroll position.
     */
    private void onSelectedCategoryRemovedExecution(final Bundle savedState) {
        // With no saved state, the text becomes empty and the listener below leaves the list at
        // the top, because position stays -1.
        String text = savedState == null ? "" : savedState.getString("searchText", "");
        this.textWatcherEnabled = false;
        this.searchView.setText(text);
        this.searchView.clearFocus();
        this.textWatcherEnabled = true;
        this.querySearch(text, new QueryListener(){

            @Override
            public void onFinish() {
                int position = savedState == null ? -1 : savedState.getInt("positionIndex", -1);
                int topOffset = 0;
                if (savedState != null) {
                    topOffset = savedState.getInt("topView", 0);
                }
                if (position == -1 || PageSearch.this.recyclerView.getLayoutManager() == null) {
                    return;
                }
                ((LinearLayoutManager)PageSearch.this.recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, topOffset);
            }

        });
    }

    /**
     * Touching the list hides the soft keyboard and any open description.
     */
    private void onTouchRecyclerView() {
        this.componentBox.hideKeyboard();
        if (this.componentBox.getDescriptionViewVisibility()) {
            this.componentBox.hideDescriptionView(null);
        }
    }

    private void onTouchSearchView() {
        this.searchView.requestFocus();
        ((InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.searchView, 0);
        if (this.componentBox.getDescriptionViewVisibility()) {
            this.componentBox.hideDescriptionView(null);
        }
    }

    /**
     * Fills the search box from the clipboard. A single distinct word goes in directly; several
     * words are offered in a chooser.
     */
    private void pasteFromClipboard() {
        this.hideSearchViewKeyboard();

        if (!this.componentBox.isDescriptionViewHidden()) {
            this.componentBox.hideDescriptionView(null);
        }

        if (this.pasteButton == null || this.getContext() == null) return;

        ClipboardManager clipboard = (ClipboardManager)this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // && binds tighter than ||. The method gives up when there is no clipboard or clip, when
        // the clip is neither plain text nor HTML, or when the clip object is null.
        if (clipboard == null ||
            !clipboard.hasPrimaryClip() ||
            !clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
            !clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML) ||
                clipboard.getPrimaryClip() == null) return;

        ClipData.Item selectedText = clipboard.getPrimaryClip().getItemAt(0);
        if (selectedText == null || clipboard.getPrimaryClip().getItemAt(0).getText() == null) return;

        String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        ArrayList<String> textList = new ArrayList<>();
        // Line breaks and tabs become spaces before splitting on single spaces. If
        // Helper.clearNonAlpa leaves "cat  dog\ncat" as it is, the pieces are cat, "", dog, cat.
        String[] textList_temp = Helper.clearNonAlpa(text.replace("\n", " ").replace("\t", " ").replace("\r", " "), getContext()).trim().split(" ");

        // Blank pieces are dropped and repeated pieces are kept once, so the example above yields
        // [cat, dog] and opens the chooser.
        for (String chunk : textList_temp)
            if (!chunk.trim().isEmpty() && !textList.contains(chunk))
                textList.add(chunk.trim());

        if (textList.size() == 0) return;

        // With one word, no dialog is needed: the word is set, which starts a search, and the
        // cursor goes to its end.
        if (textList.size() == 1) {
            searchView.setText(textList.get(0));
            searchView.setSelection(textList.get(0).length());
            return;
        }

        final String[] choices = new String[textList.size()];
        for (int i = 0; i < textList.size(); i++) choices[i] = textList.get(i);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.search_in_clipboard);
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                searchView.setText(choices[which]);
                searchView.setSelection(choices[which].length());
            }
        });
        // The dialog also lets the user empty the clipboard instead of choosing a word.
        builder.setPositiveButton(R.string.clear_clipboard, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearClipboard();
            }
        });
        builder.create().show();
    }

    /**
     * Long-press on the paste button empties the clipboard.
     */
    private void pasteFromClipboardLongClick() {
        this.clearClipboard();
    }

    /**
     * Picks the recognition language. One-language apps use the default one. Two-language apps use
     * the first language for primary type 0, the second for 1, and for any other type they ask
     * through a popup menu.
     */
    private void promptSpeechInput() {
        if (!Configuration.isTwoLanguageSupport(this.getContext())) {
            this.startSpeechActivity(Configuration.getSpeechRecognizeLanguage(this.getActivity()));
        } else {
            int primaryLanguageType = Configuration.getPrimaryLanguageType(this.getActivity());
            if (primaryLanguageType == 0) {
                if (Configuration.isSpeechRecognizeSupportFirstLang(this.getActivity())) {
                    this.startSpeechActivity(Configuration.getSpeechRecognizeLanguageFirst(this.getActivity()));
                    return;
                }
                // When the chosen language cannot be recognised, a snackbar names that language
                // and no activity is started.
                String message = this.getResources().getString(R.string.activity_speech_not_supported_for_language, new Object[]{this.getResources().getString(R.string.first_lang_desc)});
                Helper.showSnackMessage(this.getView(), message, null);
                return;
            }
            if (Configuration.getPrimaryLanguageType(this.getContext()) == 1) {
                if (Configuration.isSpeechRecognizeSupportSecondLang(this.getActivity())) {
                    this.startSpeechActivity(Configuration.getSpeechRecognizeLanguageSecond(this.getActivity()));
                    return;
                }
                String message = this.getResources().getString(R.string.activity_speech_not_supported_for_language, new Object[]{this.getResources().getString(R.string.second_lang_desc)});
                Helper.showSnackMessage(this.getView(), message, null);
            } else {
                // The popup is anchored to the right-hand button that opened it. Each choice
                // checks that its language is supported before starting recognition.
                final PopupMenu popup = new PopupMenu(this.getContext(), this.searchBoxRightButton);
                popup.getMenuInflater().inflate(R.menu.speech_recognize_menu, popup.getMenu());
                Helper.setForceShowIcon(popup);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.sr_lang_1) {
                            if (Configuration.isSpeechRecognizeSupportFirstLang(PageSearch.this.getActivity())) {
                                PageSearch.this.startSpeechActivity(Configuration.getSpeechRecognizeLanguageFirst(PageSearch.this.getActivity()));
                            } else {
                                String message = PageSearch.this.getResources().getString(R.string.activity_speech_not_supported_for_language, new Object[]{PageSearch.this.getResources().getString(R.string.first_lang_desc)});
                                Helper.showSnackMessage(PageSearch.this.getView(), message, null);
                            }
                        } else if (item.getItemId() == R.id.sr_lang_2) {
                            if (Configuration.isSpeechRecognizeSupportSecondLang(PageSearch.this.getActivity())) {
                                PageSearch.this.startSpeechActivity(Configuration.getSpeechRecognizeLanguageSecond(PageSearch.this.getActivity()));
                            } else {
                                String message = PageSearch.this.getResources().getString(R.string.activity_speech_not_supported_for_language, new Object[]{PageSearch.this.getResources().getString(R.string.second_lang_desc)});
                                Helper.showSnackMessage(PageSearch.this.getView(), message, null);
                            }
                        }
                        popup.dismiss();
                        return false;
                    }

                });
                popup.show();
            }
        }
    }

    /**
     * Reloads from scratch after history is switched on. Both lists are emptied and the offset
     * goes back to 0, then loadMoreListItems fetches the first page off the UI thread and appends
     * it through returnRes.
     */
    private void renew() {
        if (this.items != null) {
            this.items.clear();
        }
        if (this.pendingItems != null) {
            this.pendingItems.clear();
        }
        this.recyclerView.scrollToPosition(0);
        this.loadOffset = 0;

        new Thread(null, this.loadMoreListItems).start();
    }

    /**
     * Removes the match-criteria filter from the shared source list, then refreshes the settings
     * row and searches again.
     */
    private void resetSearchSettingsMatchCriteria() {
        int index;
        // The filter is found with indexOf on a new FilterSourceItem, so the match relies on that
        // class's equals.
        if (WordGenerator.SearchSourceGenerator.sourceItems != null &&
            WordGenerator.SearchSourceGenerator.sourceItems.size() != 0 &&
            (index = WordGenerator.SearchSourceGenerator.sourceItems.indexOf(new WordGenerator.FilterSourceItem())) > -1) {

            WordGenerator.SearchSourceGenerator.sourceItems.remove(index);
            this.updateSearchSettingsLayout();
            this.querySearch(this.searchView.getText().toString(), null);
        }
    }

    /**
     * Opens the speech dialog for the selected rows in ascending key-index order, and logs an
     * analytics event only when a dialog was attempted.
     */
    private void showTextToSpeechDialog() {
        if (this.adapter.getSelectedIds() == null || this.adapter.getSelectedIds().size() == 0) {
            return;
        }
        int count = this.adapter.getSelectedIds().size();
        int[] selectedIds = new int[count];
        for (int i = 0; i < count; ++i) {
            selectedIds[i] = this.adapter.getSelectedIds().keyAt(i);
        }
        if (count > 0) {
            DialogFragment dialog = DialogTextToSpeech.newInstance(selectedIds);
            if (this.getActivity() != null && !this.getActivity().isFinishing()) {
                try {
                    dialog.show(this.getFragmentManager(), "tts_dialog");
                }
                catch (Exception exception) {
                    Crashlytics.logException(exception);
                }
            }
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.page_search, AnalyticHelper.ACTION.TTS_PLAYER, this.getContext());
        }
    }

    /**
     * Refreshes the action bar after rows leave the selection. The title shows the remaining
     * count, and when none remain the mode is finished, which clears mActionMode in
     * onDestroyActionMode.
     */
    private void updateActionMode() {
        boolean selected = this.adapter.getSelectedCount() > 0;
        if (selected && this.mActionMode != null) {
            this.mActionMode.setTitle(String.valueOf(this.adapter.getSelectedCount()));
        } else if (!selected && this.mActionMode != null) {
            this.mActionMode.finish();
        }
    }

    /**
     * Shows the current search direction on the toolbar button. Primary type 0 gets the right
     * arrow, 1 the left arrow, and any other value the two-way arrow.
     */
    private void updateLanguageBar() {
        if (this.languageMenuItem == null) {
            return;
        }
        if (!Configuration.isTwoLanguageSupport(this.getContext())) {
            this.languageMenuItem.setVisible(false);
        } else {
            ImageView directionIcon = this.languageMenuItem.getActionView().findViewById(R.id.lang_direction);
            int primaryLang = Configuration.getPrimaryLanguageType(this.getContext());
            if (primaryLang == 0) {
                directionIcon.setImageResource(R.drawable.ic_right_arrow_24dp);
            } else if (primaryLang == 1) {
                directionIcon.setImageResource(R.drawable.ic_left_arrow_24dp);
            } else {
                directionIcon.setImageResource(R.drawable.ic_left_right_24dp);
            }
            // Every click builds a new popup and shows it 10 pixels above the button's lower edge.
            this.languageMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PageSearch.this.languageSelectorPopupDisplay().showAsDropDown(PageSearch.this.languageMenuItem.getActionView(), 0, -10);
                }
            });
        }
    }

    /**
     * The button shows only when clipboard search is enabled and the clip is plain text or HTML
     * that is not blank. For example, "hello" shows it and "   " hides it.
     */
    private void updatePasteFromClipboardButton() {
        if (this.pasteButton == null) return;
        if (this.getContext() == null) return;
        if (!Configuration.isSearchInClipboardEnabled(this.getContext())) {
            this.pasteButton.setVisibility(View.GONE);
            return;
        }

        try {
            ClipboardManager clipboard = (ClipboardManager)this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) return;

            if (!clipboard.hasPrimaryClip()) {
                this.pasteButton.setVisibility(View.GONE);
            } else if (!clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
                    !clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
                this.pasteButton.setVisibility(View.GONE);
            } else {
                // A clip whose first item or text cannot be read still shows the button, and only
                // text that trims to empty hides it. Any exception hides it.
                if (clipboard.getPrimaryClip() == null || clipboard.getPrimaryClip().getItemAt(0) == null ||
                        clipboard.getPrimaryClip().getItemAt(0).getText() == null ||
                        !clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim().isEmpty()) {
                    this.pasteButton.setVisibility(View.VISIBLE);
                    return;
                }
                this.pasteButton.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            this.pasteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the match-criteria and keyboard rows that the shared source list asks for. It returns
     * true only when a match-criteria filter entry exists.
     */
    private boolean updateSearchSettingsLayout() {
        int index;
        // An empty source list hides the whole settings area and returns false.
        if (WordGenerator.SearchSourceGenerator.getSourceItems(this.getContext()).size() == 0) {
            this.searchSettingsLayout.setVisibility(View.GONE);
            return false;
        }
        boolean isVisible = false;
        // only the match criteria filter asks the caller to search again
        boolean hasFilter = false;
        index = WordGenerator.SearchSourceGenerator.getSourceItems(this.getContext()).indexOf(new WordGenerator.FilterSourceItem());
        if (index < 0) {
            this.matchCriteriaLayout.setVisibility(View.GONE);
        } else {
            WordGenerator.FilterSourceItem filter = (WordGenerator.FilterSourceItem)WordGenerator.SearchSourceGenerator.getSourceItems(this.getContext()).get(index);
            if (filter.matchCriteriaType == WordGenerator.SearchSourceGenerator.MATCH_CRITERIA_TYPE.END_WITH) {
                this.matchCriteriaText.setText(R.string.match_criteria_list_end_with);
            } else {
                this.matchCriteriaText.setText(R.string.match_criteria_list_start_with);
            }
            // 0 is View.VISIBLE and 8 is View.GONE. The row, with its reset button, shows only
            // when the filter's type differs from its default.
            this.matchCriteriaLayout.setVisibility(filter.matchCriteriaType != filter.defaultMatchCriteriaType ? 0 : 8);

            isVisible = true;
            hasFilter = true;
        }
        index = WordGenerator.SearchSourceGenerator.getSourceItems(this.getContext()).indexOf(new WordGenerator.KeyboardSourceItem());
        if (index < 0) {
            this.keyboardLayout.setVisibility(View.GONE);
        } else {
            WordGenerator.KeyboardSourceItem keyboard = (WordGenerator.KeyboardSourceItem)WordGenerator.SearchSourceGenerator.getSourceItems(this.getContext()).get(index);
            // The buttons are built only when the keyboard entry is marked shown; initKeyboard
            // itself skips containers that already have children.
            if (keyboard.isShown) {
                this.initKeyboard();
                isVisible = true;
            }
            this.keyboardLayout.setVisibility(keyboard.isShown ? View.VISIBLE : View.GONE);
        }
        // The container is only ever shown here. When neither row is visible, its visibility is
        // left as it was unless the source list is empty.
        if (isVisible) {
            this.searchSettingsLayout.setVisibility(View.VISIBLE);
        }
        return hasFilter;
    }

    /**
     * Opens a category sent from another page. A request from this page's own id is ignored, and a
     * fragment not yet created just gets a fresh stack with zeroed state.
     */
    public void _showCategoryItems(int fragmentId, CategoryItem categoryItem) {
        if (fragmentId == getFragmentId()) {
        } else if (!isFragmentCreated()){
            categoryItem.bundle = new Bundle();
            categoryItem.bundle.putInt("positionIndex", 0);
            categoryItem.bundle.putInt("topView", 0);
            categoryItem.bundle.putString("searchText", "");

            categoryStack = new ArrayList<>();
            this.addCategory(categoryItem);
            return;
        } else if (getLastCategory() != null && getLastCategory().id == categoryItem.id) {
            this.searchView.setText("");
        } else if (this.recyclerView != null) {
            int position = ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            View firstChild = this.recyclerView.getChildAt(0);
            // Pixel offset of the first visible row inside the list's top padding. For example, a
            // top of 40 with padding 8 stores 32, which is later passed to
            // scrollToPositionWithOffset.
            int topOffset = firstChild == null ? 0 : firstChild.getTop() - this.recyclerView.getPaddingTop();
            categoryItem.bundle = new Bundle();
            categoryItem.bundle.putInt("positionIndex", position);
            categoryItem.bundle.putInt("topView", topOffset);
            categoryItem.bundle.putString("searchText", this.searchView.getText().toString());

            if (categoryStack == null) {
                categoryStack = new ArrayList<>();
            }
            // The stack is reset to this one category, so a back press returns to the list as it
            // was captured above.
            this.categoryStack.clear();
            this.addCategory(categoryItem);

            this.textWatcherEnabled = false;
            this.searchView.setText("");
            this.textWatcherEnabled = true;
            // The watcher is off while the text is cleared, so this explicit query is the only one
            // that runs. The slide-in animation starts after its results are applied.
            this.querySearch("", new QueryListener() {
                @Override
                public void onFinish() {
                    PageSearch.this.textWatcherEnabled = false;
                    PageSearch.this.searchView.setText("");
                    PageSearch.this.textWatcherEnabled = true;
                    ObjectAnimator sliderAnim = ObjectAnimator.ofFloat(PageSearch.this.recyclerView, "translationX", 200.0F, 0.0F);
                    ObjectAnimator viewAnim = ObjectAnimator.ofFloat(PageSearch.this.recyclerView, "alpha", 0.0F, 1.0F);
                    AnimatorSet animSet = new AnimatorSet();
                    animSet.setDuration(150L);
                    animSet.play(sliderAnim).with(viewAnim);
                    animSet.start();
                }
            });
        }
    }

    @Override
    public void addBookmarkItem(int fragmentId, BookmarkItem bookmarkItem) {
        // Each mirror handler below returns early for events this page sent itself (matching
        // fragment id) and when the list or adapter does not exist yet.
        if (this.getFragmentId() == fragmentId) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        if (bookmarkItem == null || bookmarkItem.bookmark == null) {
            return;
        }
        // The bookmark is added to the row that equals bookmarkItem.item. A list is created for
        // rows that had no bookmarks, and only that row is redrawn.
        int index = this.items.indexOf(bookmarkItem.item);
        if (index < 0) {
            return;
        }
        DictItem item = this.items.get(index);
        if (item.bookmarkList == null) {
            item.bookmarkList = new ArrayList<>();
        }
        item.bookmarkList.add(bookmarkItem.bookmark);
        this.adapter.notifyItemChanged(index);
    }

    /**
     * Pushes a category and shows its title on the activity. The title is skipped when the
     * fragment is detached.
     */
    public void addCategory(CategoryItem categoryItem) {
        categoryStack.add(categoryItem);
        if (getActivity() != null) {
            getActivity().setTitle(getLastCategory().title);
        }
    }

    @Override
    public void addFavorite(int fragmentId, DictItem item) {
        if (this.getFragmentId() == fragmentId) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        if (item == null) {
            return;
        }
        int index = this.items.indexOf(item);
        if (index < 0) {
            return;
        }
        this.items.get(index).favorite = 1;
        this.adapter.notifyItemChanged(index);
    }

    /**
     * Keeps the recent-searches list current. It changes items only while the box is blank and
     * recent searches are turned on.
     */
    @Override
    public void addHistoryItem(int fragmentId, HistoryItem historyItem) {
        if (this.adapter == null) return;
        if (this.items == null) return;
        if (historyItem == null) return;
        if (!this.searchText.trim().isEmpty()) return;
        if (!Configuration.showRecentSearches(getContext())) return;

        int index = this.items.indexOf(historyItem);
        // A row already in the list gets its view count raised by one and the new date. It moves
        // to the top unless the last description source is 1; a new row is inserted at the top.
        if (index > -1) {
            HistoryItem existingItem = (HistoryItem)this.items.get(index);
            existingItem.viewCount += 1;
            existingItem.createdDate = historyItem.createdDate;

            if (Configuration.getLastDescriptionSource(getContext()) != 1) {
                this.items.remove(index);
                this.items.add(0, existingItem);
            }
        } else {
            this.items.add(0, historyItem);
        }
        this.adapter.notifyDataSetChanged();
        this.updateResultLayout(this.items.size());
    }

    /**
     * The icon is updated before the enabled checks, so programmatic text changes still switch
     * between microphone and clear.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (Configuration.isSpeechRecognizeSupport(this.getActivity())) {
            this.searchBoxRightButton.setImageResource(editable.toString().isEmpty() ? R.drawable.ic_microphone_grey600_24dp : R.drawable.ic_close_grey600_24dp_org);
        } else {
            this.searchBoxRightButton.setImageResource(R.drawable.ic_close_grey600_24dp_org);
        }
        if (!this.textWatcherEnabled) {
            return;
        }
        // When textController is off, this one change is skipped and the controller is turned back
        // on for the next one.
        if (this.textController.isEnabled) {
            this.querySearch(editable.toString(), null);
            return;
        }
        this.textController.isEnabled = true;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /**
     * Removes every bookmark from every row, then redraws the whole list.
     */
    @Override
    public void clearBookmarkItems(int fragmentId) {
        if (fragmentId == this.getFragmentId()) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        Iterator<DictItem> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            DictItem item = iterator.next();
            if (item.bookmarkList == null) continue;
            item.bookmarkList.clear();
            item.bookmarkList = null;
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Removes the bookmark with the given id from each row that holds it. Matches use Bookmark
     * equality on a Bookmark built from the id, and the list is redrawn only when something was
     * removed.
     */
    @Override
    public void clearBookmarkItems(int fragmentId, int bookmarkId) {
        if (this.getFragmentId() == fragmentId) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        boolean changed = false;
        for (DictItem item : this.items) {
            int index;
            if (item.bookmarkList == null || item.bookmarkList.size() == 0 || (index = item.bookmarkList.indexOf(new Bookmark((float) bookmarkId))) < 0) continue;
            item.bookmarkList.remove(index);
            changed = true;
        }
        if (changed) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes every bookmark from every row, leaving each bookmarkList null, then redraws the
     * list.
     */
    @Override
    public void clearBookmarks(int fragmentId) {
        if (fragmentId == this.getFragmentId()) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        for (DictItem item : this.items) {
            if (item.bookmarkList == null) continue;
            item.bookmarkList.clear();
            item.bookmarkList = null;
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Clears the favorite flag on every loaded row.
     */
    @Override
    public void clearFavorites(int fragmentId) {
        if (fragmentId == this.getFragmentId()) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        for (DictItem item : this.items) {
            item.favorite = 0;
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Clears the note flag on every loaded row.
     */
    @Override
    public void clearNotes(int fragmentId) {
        if (fragmentId == this.getFragmentId()) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        for (DictItem item : this.items) {
            item.hasNote = false;
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Called when the clipboard changes, so the paste button follows its content.
     */
    @Override
    public void clipboardChanged() {
        this.updatePasteFromClipboardButton();
    }

    /**
     * Shows a plain title on the toolbar: the top category's title, or the search page title at
     * the root.
     */
    @Override
    public void customizeToolbar() {
        if (componentBox != null && componentBox.getSupportActionBar() != null) {
            componentBox.getSupportActionBar().setDisplayShowCustomEnabled(false);
            componentBox.getSupportActionBar().setDisplayShowTitleEnabled(true);

            int resId = R.string.nav_search_title;
            if (getLastCategory() != null) {
                componentBox.setTitle(getLastCategory().title);
            } else {
                componentBox.setTitle(resId);
            }
        }
    }

    /**
     * Removes one bookmark from one row, both found by id. Nothing happens when either is missing.
     */
    @Override
    public void deleteBookmarkItem(int fragmentId, int bookmarkId, int itemId) {
        if (this.getFragmentId() == fragmentId) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        int index = this.items.indexOf(new DictItem(itemId));
        if (index < 0) {
            return;
        }
        DictItem item = this.items.get(index);
        if (item.bookmarkList == null || item.bookmarkList.size() == 0) {
            return;
        }
        int bookmarkIndex = item.bookmarkList.indexOf(new Bookmark((float) bookmarkId));
        if (bookmarkIndex < 0) {
            return;
        }
        item.bookmarkList.remove(bookmarkIndex);
        this.adapter.notifyItemChanged(index);
    }

    /**
     * Clears the favorite flag on the row with this id and redraws only that row.
     */
    @Override
    public void deleteFavorite(int fragmentId, int itemId) {
        if (this.getFragmentId() == fragmentId) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        int index = this.items.indexOf(new DictItem(itemId));
        if (index < 0) {
            return;
        }
        this.items.get(index).favorite = 0;
        this.adapter.notifyItemChanged(index);
    }

    /**
     * This page's fixed id. Broadcasts carrying it are ignored by this page's own mirror handlers,
     * while the -666 used by the item* forwarders never equals it.
     */
    @Override
    public int getFragmentId() {
        return 1;
    }

    /**
     * Top of the category stack, or null at the root or when the stack is missing.
     */
    public CategoryItem getLastCategory() {
        if (categoryStack == null || categoryStack.size() <= 0) {
            return null;
        }
        return categoryStack.get(categoryStack.size() - 1);
    }

    /**
     * Hides the soft keyboard and takes focus away from the search box. It needs both the box and
     * the activity.
     */
    @Override
    public void hideSearchViewKeyboard() {
        if (this.searchView != null && this.getActivity() != null) {
            InputMethodManager imm = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.searchView.getWindowToken(), 0);
            this.searchView.clearFocus();
        }
    }

    @Override
    public void itemDeleted(int fragmentId) {
        // EditManager removed a word the user had added (the argument is its id): every page drops
        // it, this one too (-666 is not this page's id).
        if (this.componentBox != null) {
            this.componentBox.itemDeleted(-666, fragmentId);
        }
    }

    /**
     * Drops a deleted word from the list and updates the empty-result views, because the list may
     * now be empty.
     */
    @Override
    public void itemDeleted(int fragmentId, int itemId) {
        if (this.getFragmentId() == fragmentId) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        // A DictItem carrying only the id is enough for indexOf to find the row.
        DictItem item = new DictItem();
        item.id = itemId;
        int index = this.items.indexOf(item);
        if (index < 0) {
            return;
        }
        this.items.remove(index);
        this.adapter.notifyItemRemoved(index);
        this.updateResultLayout(this.items.size());
    }

    /**
     * Marks a row whose description was edited on another page.
     */
    @Override
    public void itemDescriptionEdited(int fragmentId, DictItem item) {
        if (this.getFragmentId() == fragmentId) {
            return;
        }
        if (item == null) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        int index = this.items.indexOf(item);
        if (index < 0) {
            return;
        }
        this.items.get(index).isEdited = true;
        this.adapter.notifyItemChanged(index);
    }

    /**
     * Clears the edited mark after another page restored the original description.
     */
    @Override
    public void itemDescriptionRestored(int fragmentId, DictItem item) {
        if (this.getFragmentId() == fragmentId) {
            return;
        }
        if (item == null) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        int index = this.items.indexOf(item);
        if (index < 0) {
            return;
        }
        this.items.get(index).isEdited = false;
        this.adapter.notifyItemChanged(index);
    }

    /**
     * Marks the row as edited after an update from another page. Unlike the two methods above, a
     * null item is not checked first.
     */
    @Override
    public void itemDescriptionUpdated(int fragmentId, DictItem item) {
        if (this.getFragmentId() == fragmentId) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        int index = this.items.indexOf(item);
        if (index < 0) {
            return;
        }
        this.items.get(index).isEdited = true;
        this.adapter.notifyItemChanged(index);
    }

    /**
     * These three methods pass the update editor's results on to the host with id -666, so every
     * page, this one included, applies them.
     */
    @Override
    public void itemEdited(DictItem item) {
        if (this.componentBox != null) {
            this.componentBox.itemDescriptionEdited(-666, item);
        }
    }

    @Override
    public void itemRestored(DictItem item) {
        if (this.componentBox != null) {
            this.componentBox.itemDescriptionRestored(-666, item);
        }
    }

    @Override
    public void itemUpdated(DictItem item) {
        if (this.componentBox != null) {
            this.componentBox.itemDescriptionUpdated(-666, item);
        }
    }

    /**
     * Builds the three-way language chooser. The row that matches the stored primary type starts
     * checked.
     */
    public PopupWindow languageSelectorPopupDisplay() {
        PopupWindow popWindow = new PopupWindow(this.getContext());
        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toolbar_language_popup_window, null);

        View layout1 = layout.findViewById(R.id.toolbar_lang_layout_1);
        View layout2 = layout.findViewById(R.id.toolbar_lang_layout_2);
        View layout3 = layout.findViewById(R.id.toolbar_lang_layout_3);
        final CheckBox checkBox1 = layout.findViewById(R.id.lang_checkbox_1);
        final CheckBox checkBox2 = layout.findViewById(R.id.lang_checkbox_2);
        final CheckBox checkBox3 = layout.findViewById(R.id.lang_checkbox_3);

        int currentLang = Configuration.getPrimaryLanguageType(this.getContext());

        checkBox1.setChecked(currentLang == 0);
        checkBox2.setChecked(currentLang == 1);
        checkBox3.setChecked(currentLang == 2);

        // Each row stores its type and rebuilds the toolbar icon. updateDictionaryLanguage runs
        // only when the stored type actually changed, so choosing the current language does not
        // search again.
        layout1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkBox1.setChecked(true);
                checkBox2.setChecked(false);
                checkBox3.setChecked(false);
                int oldLang = Configuration.getPrimaryLanguageType(PageSearch.this.getContext());
                Configuration.setPrimaryLanguageType(PageSearch.this.getContext(), 0);
                if (oldLang != 0) {
                    PageSearch.this.updateDictionaryLanguage();
                }
                PageSearch.this.updateLanguageBar();
                popWindow.dismiss();
            }
        });
        layout2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkBox1.setChecked(false);
                checkBox2.setChecked(true);
                checkBox3.setChecked(false);
                int oldLang = Configuration.getPrimaryLanguageType(PageSearch.this.getContext());
                Configuration.setPrimaryLanguageType(PageSearch.this.getContext(), 1);
                if (oldLang != 1) {
                    PageSearch.this.updateDictionaryLanguage();
                }
                PageSearch.this.updateLanguageBar();
                popWindow.dismiss();
            }
        });
        layout3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkBox1.setChecked(false);
                checkBox2.setChecked(false);
                checkBox3.setChecked(true);
                int oldLang = Configuration.getPrimaryLanguageType(PageSearch.this.getContext());
                Configuration.setPrimaryLanguageType(PageSearch.this.getContext(), 2);
                if (oldLang != 2) {
                    PageSearch.this.updateDictionaryLanguage();
                }
                PageSearch.this.updateLanguageBar();
                popWindow.dismiss();
            }
        });
        // -2 is WRAP_CONTENT, so the popup fits its content. It is made focusable and given a
        // themed background.
        popWindow.setFocusable(true);
        popWindow.setBackgroundDrawable(getResources().getDrawable(Helper.getAttrItem(this.getContext(), R.attr.toolbarLanguagePopupWindowBackground)));
        popWindow.setWidth(-2);
        popWindow.setHeight(-2);
        popWindow.setContentView(layout);

        return popWindow;
    }

    /**
     * Marks the row that a new note belongs to, found by the note's item id.
     */
    @Override
    public void noteAdded(int fragmentId, NoteItem noteItem) {
        if (this.getFragmentId() == fragmentId) {
            return;
        }
        if (noteItem == null) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        int index = this.items.indexOf(new DictItem(noteItem.getItemId()));
        if (index < 0) {
            return;
        }
        this.items.get(index).hasNote = true;
        this.adapter.notifyItemChanged(index);
    }

    /**
     * Clears the note mark on the row whose note was deleted.
     */
    @Override
    public void noteDeleted(int fragmentId, NoteItem noteItem) {
        if (this.getFragmentId() == fragmentId) {
            return;
        }
        if (noteItem == null) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        int index = this.items.indexOf(new DictItem(noteItem.getItemId()));
        if (index < 0) {
            return;
        }
        this.items.get(index).hasNote = false;
        this.adapter.notifyItemChanged(index);
    }

    /**
     * Request 100 is the speech request and -1 is Activity.RESULT_OK. The first recognition result
     * becomes the search text, which starts a search, and the cursor moves to its end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 100 && resultCode == -1 && intent != null) {
            ArrayList<String> text = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            this.searchView.setText(text.get(0));
            this.searchView.setSelection(this.searchView.getText().length());
        }
    }

    /**
     * Closes any open description, then opens the bookmark dialog for this single row. No result
     * listener is set.
     */
    @Override
    public void onAddBookmark(DictItem item) {
        if (!this.componentBox.isDescriptionViewHidden()) {
            this.componentBox.hideDescriptionView(null);
        }
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.page_search, AnalyticHelper.ACTION.BOOKMARK_MANAGER, this.getContext());
        DialogFragment dialog = BookmarkManager.newInstance(new int[]{item.id}, BookmarkManager.ACTION_TYPE.ADD_ITEM);
        if (this.getActivity() == null || this.getActivity().isFinishing()) {
            return;
        }
        try {
            dialog.show(this.getFragmentManager(), "sdsds");
            return;
        }
        catch (Exception exception) {
            Crashlytics.logException(exception);
            return;
        }
    }

    /**
     * updateFavorite with false toggles the row. FAV_DELETE sends a delete and FAV_UPDATE sends an
     * add to other pages; any other code only logs the page event.
     */
    @Override
    public void onAddFavorite(DictItem item) {
        int result = this.databaseHelper.updateFavorite(item.id, false);
        if (result == DatabaseHelper.FAV_DELETE) {
            this.componentBox.deleteFavorite(this.getFragmentId(), item.id);
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.FAVORITE, AnalyticHelper.ACTION.DELETE, this.getContext());
        } else if (result == DatabaseHelper.FAV_UPDATE) {
            this.componentBox.addFavorite(this.getFragmentId(), item);
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.FAVORITE, AnalyticHelper.ACTION.ADD, this.getContext());
        }
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.page_search, AnalyticHelper.ACTION.FAVORITE, this.getContext());
    }

    /**
     * Replays a category request that arrived while the fragment was not visible.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.showCategoryItems) {
            showCategoryItems = false;
            this._showCategoryItems(_fragmentId, _categoryItem);
        }
    }

    /**
     * Each press undoes one step. A non-empty box is cleared first, then the top category is
     * popped, and only after that does the base class handle the press.
     */
    @Override
    public boolean onBackPressed() {
        if (this.searchView != null && this.searchView.getText().length() > 0) {
            this.searchView.setText("");
            this.searchView.clearFocus();
            return false;
        }
        if (this.getLastCategory() != null) {
            this.removeLastCategory();
            return false;
        }
        return super.onBackPressed();
    }

    /**
     * Checkbox taps change the selection only while the action mode is open.
     */
    @Override
    public void onCheckBoxClicked(SearchAdapter.DictItemHolder holder) {
        if (this.mActionMode != null) {
            this.onListItemSelect(holder);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == this.searchView.getId()) {
            this.onClickSearchView();
        } else if (view.getId() == this.searchBoxRightButton.getId()) {
            this.onSearchBoxRightButtonClicked();
        } else if (view.getId() == this.searchSettingButton.getId()) {
            this.onSearchBoxSettingButtonClicked();
        } else if (view.getId() == this.matchCriteriaResetButton.getId()) {
            this.resetSearchSettingsMatchCriteria();
        } else if (view.getId() == this.pasteButton.getId()) {
            this.pasteFromClipboard();
        }
    }

    private Runnable loadMoreListItems;

    /**
     * The shared instance may see onCreate again, so all setup runs only on the first call. It
     * reads saved state, resets the search filter once, builds the two paging runnables and loads
     * the first list.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.isFragmentCreated()) {
            return;
        }
        setFragmentCreated(true);
        setHasOptionsMenu(true);
        PageSearch.this.componentBox = (ComponentBox)PageSearch.this.getActivity();

        initialViewPending = true;
        this.loadOffset = 0;
        if (bundle != null) {
            this.searchText = bundle.getString(KEY_SEARCH_TEXT, "");
            this.filterResetDone = bundle.getBoolean(KEY_FRAGMENT_CREATED, false);
            // The flag is written into the incoming saved-state bundle.
            bundle.putBoolean(KEY_ONCREATE_CALLED, true);
        }
        if (!this.filterResetDone) {
            Configuration.resetSearchFilter(this.getActivity());
        }
        this.filterResetDone = true;

        databaseHelper = DatabaseHelper.newInstance(this.getActivity(), null);

        this.canLoadMore = true;
        this.loadMoreListItems = new Runnable() {
            public void run() {
                PageSearch.this.pendingItems = new ArrayList<>();
                String s = PageSearch.this.searchView.getText().toString();
                // Nothing is fetched when the box is empty, the alphabet is shown and recent
                // searches are off. The alphabet list gets no further pages.
                if (!s.isEmpty() || !Configuration.showAlphabet(PageSearch.this.getActivity()) || Configuration.showRecentSearches(PageSearch.this.getActivity())) {
                    CategoryItem categoryItem1 = null;
                    if (Configuration.isCategoryModeEnabled(PageSearch.this.getActivity())) {
                        categoryItem1 = getLastCategory() != null ? getLastCategory() : CategoryItem.root();
                    }
                    try {
                        // With an empty box and recent searches on, the next history page is
                        // loaded, or an empty list when history is disabled. Otherwise the next
                        // page of matching words is read within the current category.
                        if (s.isEmpty() && Configuration.showRecentSearches(PageSearch.this.getActivity())) {
                            PageSearch.this.pendingItems = Configuration.getHistoryStatus(PageSearch.this.getContext()) ? PageSearch.this.databaseHelper.getHistoryV2(0, PageSearch.this.loadOffset) : new ArrayList<>();
                        } else {
                            try {
                                // A failed read leaves the empty list created at the start of
                                // run(), so the page adds nothing.
                                PageSearch.this.pendingItems = PageSearch.this.databaseHelper.getItems_v2(s, PageSearch.this.loadOffset, categoryItem1, false);
                            } catch (Exception exception) {
                            }
                        }
                    } catch (Error err) {
                        Crashlytics.logException(err);
                    }
                    // After the fragment detaches, getActivity() is null and the fetched page is
                    // dropped. A page for a query that is no longer current is dropped too.
                    if (PageSearch.this.getActivity() != null) {
                        final List<DictItem> loaded = PageSearch.this.pendingItems;
                        PageSearch.this.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // A page for an outdated query is thrown away. For example, if
                                // "ca" was still loading when the user typed "cat", the "ca" page
                                // is dropped.
                                if (s.equals(PageSearch.this.searchText)) {
                                    PageSearch.this.pendingItems = loaded;
                                    returnRes.run();
                                }
                            }
                        });
                    }
                }
            }
        };
        // Appends the page and redraws the list. canLoadMore is set again only when the page had
        // rows, so an empty page stops paging until querySearch or the next load turns it back on.
        returnRes = new Runnable() {
            public void run() {
                if (PageSearch.this.pendingItems != null && PageSearch.this.pendingItems.size() > 0) {
                    PageSearch.this.items.addAll(PageSearch.this.pendingItems);
                    PageSearch.this.adapter.notifyDataSetChanged();
                    canLoadMore = true;
                }
                PageSearch.this.updateResultLayout(PageSearch.this.items.size());
            }
        };

        // Loads the first list. Recent searches take priority, then the alphabet, then the first
        // page of all words; a failed word read gives an empty list.
        new GetItemsAsysn() {
            protected String doInBackground(String ... param) {
                CategoryItem categoryItem = null;
                if (Configuration.isCategoryModeEnabled(PageSearch.this.getActivity())) {
                    categoryItem = getLastCategory() != null ? getLastCategory() : CategoryItem.root();
                }
                if (Configuration.showRecentSearches(PageSearch.this.getActivity())) {
                    PageSearch.this.items = Configuration.getHistoryStatus(PageSearch.this.getContext()) ? PageSearch.this.databaseHelper.getHistoryV2(0, PageSearch.this.loadOffset) : new ArrayList<DictItem>();
                } else if (Configuration.showAlphabet(PageSearch.this.getActivity())) {
                    PageSearch.this.items = PageSearch.this.databaseHelper.getAlphaItems();
                } else {
                    try {
                        PageSearch.this.items = PageSearch.this.databaseHelper.getItems_v2("", PageSearch.this.loadOffset, categoryItem, false);
                    }
                    catch (Exception exception) {
                        PageSearch.this.items = new ArrayList<DictItem>();
                    }
                }
                return null;
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The adapter wraps items itself, so later in-place changes to items show up after
                // each notify call.
                PageSearch.this.adapter = new SearchAdapter(PageSearch.this.getContext(), PageSearch.this, PageSearch.this.items);
                PageSearch.this.adapter.setSearchText(PageSearch.this.searchText);

                // The view may not exist yet; in that case onCreateView attaches the adapter once
                // it is ready.
                if (PageSearch.this.recyclerView != null) {
                    PageSearch.this.recyclerView.setAdapter(PageSearch.this.adapter);
                }
                PageSearch.this.updateResultLayout(PageSearch.this.items.size());
            }
        }.execute(new String[]{""});
    }

    /**
     * Removes the add-word entry when adding words is not supported. It keeps the language item so
     * updateLanguageBar can set its icon and click handler.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.search_options_menu, menu);
        if (!Configuration.isSupportAddWord(this.getContext())) {
            menu.removeItem(R.id.menu_add_new_word);
        }

        this.languageMenuItem = menu.findItem(R.id.menu_language_switcher);
        this.updateLanguageBar();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A new controller is made for each view. It starts off on every view creation after the
        // first, so the text change from restoring the box does not start a search.
        this.textController = new SearhController();
        if (!this.initialViewPending) {
            this.textController.isEnabled = false;
        } else {
            this.initialViewPending = false;
        }

        View view = layoutInflater.inflate(R.layout.page_search_v2, viewGroup, false);

        this.componentBox = (ComponentBox)this.getActivity();
        this.recyclerView = view.findViewById(R.id.page_search_recycler_view);
        this.searchBoxLayout = view.findViewById(R.id.main_searh_box_layout);
        this.searchView = view.findViewById(R.id.main_search_edit_text);
        this.searchBoxRightButton = view.findViewById(R.id.main_search_box_right_button);
        this.searchSettingButton = view.findViewById(R.id.main_search_setting_button);
        this.pasteButton = view.findViewById(R.id.main_search_box_paste_button);
        this.addNewWordView = view.findViewById(R.id.search_result_add_new);

        this.searchView.setOnTouchListener(this);
        this.searchView.setOnClickListener(this);
        this.searchView.addTextChangedListener(this);
        this.searchBoxRightButton.setOnClickListener(this);
        this.searchSettingButton.setOnClickListener(this);
        this.pasteButton.setOnClickListener(this);
        this.pasteButton.setOnLongClickListener(this);

        this.notFoundView = view.findViewById(R.id.notFound);
        this.searchResultView = view.findViewById(R.id.search_result_view);
        this.recentSearchesView = view.findViewById(R.id.recent_searches_view);
        this.recentSearchesResultView = view.findViewById(R.id.recent_searches_result_view);
        this.recentSearchesSwitch = view.findViewById(R.id.recent_searches_status_switch);
        this.searchSettingsLayout = view.findViewById(R.id.search_settings_layout);
        this.matchCriteriaLayout = view.findViewById(R.id.search_settings_match_criteria_layout);
        this.matchCriteriaText = view.findViewById(R.id.search_settings_match_criteria);
        this.matchCriteriaResetButton = view.findViewById(R.id.search_settings_match_criteria_reset_button);
        this.keyboardLayout = view.findViewById(R.id.search_settings_keyboard_layout);
        this.keyboardScrollView = view.findViewById(R.id.search_settings_keyboard_scrollview);

        this.matchCriteriaResetButton.setOnClickListener(this);

        this.updatePasteFromClipboardButton();
        this.recentSearchesView.setVisibility(Configuration.showRecentSearches(this.getActivity()) ? View.VISIBLE : View.GONE);
        if (!Configuration.isSupportSearchSettings(this.getContext())) {
            this.searchSettingButton.setVisibility(View.GONE);
        }

        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(layoutManager);

        if (Configuration.isRunningTest()) {
            this.recyclerView.setVerticalScrollBarEnabled(false);
            this.recyclerView.setHorizontalScrollBarEnabled(false);
        }
        // When recent searches are shown but history is off, the switch offers to turn history on.
        // On the first check it removes its own listener, saves the setting and reloads through
        // renew.
        if (!Configuration.getHistoryStatus(this.getActivity()) && Configuration.showRecentSearches(this.getContext())) {
            this.recentSearchesSwitch.setOnCheckedChangeListener(null);
            this.recentSearchesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        PageSearch.this.recentSearchesSwitch.setOnCheckedChangeListener(null);
                        Configuration.setHistoryStatus(PageSearch.this.getContext(), true);
                        PageSearch.this.renew();
                    }
                }
            });
            // With history off and a blank box, rows left over from before are cleared so the
            // empty state is shown instead.
            if (this.searchView.getText().toString().trim().isEmpty() && this.items != null && this.items.size() > 0) {
                this.items.clear();
                this.updateResultLayout(this.items.size());
            }
        }
        if (this.adapter != null) {
            this.recyclerView.setAdapter(this.adapter);
        }

        recyclerView.setOnTouchListener(this);
        final LinearLayoutManager layoutManager1 = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView view2, int newState) {
                super.onScrollStateChanged(view2, newState);
            }

            public void onScrolled(RecyclerView view2, int dx, int dy) {
                int itemCount = layoutManager1.getItemCount();
                int lastVisiblePosition = layoutManager1.findLastVisibleItemPosition();
                // A load starts once fewer than 100 rows remain past the last visible one. For
                // example, 200 rows with row 120 visible leaves 80, so the offset grows by 100 and
                // canLoadMore stays false until returnRes sets it again.
                if (PageSearch.this.canLoadMore && itemCount - lastVisiblePosition < 100) {
                    PageSearch.this.loadOffset += 100;
                    new Thread(null, loadMoreListItems).start();
                    PageSearch.this.canLoadMore = false;
                }
            }

        });

        // The root takes focus, so the search box does not start focused with the keyboard open.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        // Shared text is handled last, after the views are ready, because it may start a search at
        // once.
        this.updateSearchSettingsLayout();
        this.updateResultLayout(this.items != null ? this.items.size() : 0);
        this.handleIncomingContent();

        return view;
    }

    /**
     * Deletes history rows from the database and returns how many went. When asked, and while the
     * action mode is open, a deleted id that was selected leaves the selection and the bar is
     * refreshed.
     */
    @Override
    public long onDeleteHistoryItems(int historyItemId, boolean removeItemFromSelectedList) {
        long deletedRows = this.databaseHelper.deleteHistoryItems(historyItemId);
        if (deletedRows > 0 && removeItemFromSelectedList && this.mActionMode != null && this.adapter.getSelectedIds() != null && this.adapter.getSelectedIds().size() > 0 && this.adapter.getSelectedIds().get(historyItemId)) {
            this.adapter.getSelectedIds().delete(historyItemId);
            this.updateActionMode();
        }
        return deletedRows;
    }

    /**
     * Handles a row tap according to its type. A position outside items leaves item null and does
     * nothing.
     */
    @Override
    public void onDictItemClick(int position) {
        this.componentBox.hideKeyboard();

        DictItem item = null;
        try {
            item = this.items.get(position);
        }
        catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        if (item != null) {
            // Entering a category saves the current scroll position and text in the category's
            // bundle for removeLastCategory. The box is cleared with the watcher off, the category
            // is pushed, and its contents are loaded before they slide in.
            if (item.type == DictItem.TYPE_CATEGORY) {
                CategoryItem categoryItem1 = (CategoryItem) item;
                int firstVisiblePosition = ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                View firstChild = this.recyclerView.getChildAt(0);
                int topOffset = firstChild == null ? 0 : firstChild.getTop() - this.recyclerView.getPaddingTop();
                categoryItem1.bundle = new Bundle();
                categoryItem1.bundle.putInt("positionIndex", firstVisiblePosition);
                categoryItem1.bundle.putInt("topView", topOffset);
                categoryItem1.bundle.putString("searchText", this.searchView.getText().toString());
                this.textWatcherEnabled = false;
                this.searchView.setText("");
                this.textWatcherEnabled = true;
                this.addCategory(categoryItem1);
                this.querySearch("", new QueryListener() {
                    @Override
                    public void onFinish() {
                        ObjectAnimator sliderAnim = ObjectAnimator.ofFloat(PageSearch.this.recyclerView, "translationX", 200.0F, 0.0F);
                        ObjectAnimator viewAnim = ObjectAnimator.ofFloat(PageSearch.this.recyclerView, "alpha", 0.0F, 1.0F);
                        AnimatorSet animSet = new AnimatorSet();
                        animSet.setDuration(150L);
                        animSet.play(sliderAnim).with(viewAnim);
                        animSet.start();
                    }
                });
            } else if (item.type == DictItem.TYPE_ALPHA) {
                this.searchView.setText(item.title);
                this.searchView.clearFocus();
            } else {
                // Before a word's description opens, the current category id (-1 at the root) and
                // the typed keyword are saved in Configuration.
                if (Configuration.isCategoryModeEnabled(this.getContext())) {
                    if (getLastCategory() != null) {
                        Configuration.setLastCategorySource(getContext(), getLastCategory().id);
                    } else {
                        Configuration.setLastCategorySource(getContext(), -1);
                    }
                }
                Configuration.setLastSearchKeyword(this.getContext(), this.searchView.getText().toString());
                this.componentBox.showDescription(item.id, this.getFragmentId());
            }
        }
    }

    /**
     * Only rows of type TYPE_FROMDB can be selected. The first selection opens the action mode and
     * redraws every row.
     */
    @Override
    public void onListItemSelect(SearchAdapter.DictItemHolder holder) {
        if (holder.item == null || holder.item.type != DictItem.TYPE_FROMDB) {
            return;
        }
        this.adapter.toggleSelectionItem(holder);
        boolean hasCheckedItems = this.adapter.getSelectedCount() > 0;
        if (hasCheckedItems && this.mActionMode == null) {
            this.mActionMode = ((AppCompatActivity)this.getActivity()).startSupportActionMode(new ActionModeCallback());
            this.adapter.notifyDataSetChanged();
        } else if (!hasCheckedItems && this.mActionMode != null) {
            this.mActionMode.finish();
        }
        if (this.mActionMode != null) {
            this.mActionMode.setTitle(String.valueOf(this.adapter.getSelectedCount()));
        }
    }

    /**
     * Only the paste button handles long-press, and it consumes the press.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == this.pasteButton.getId()) {
            this.pasteFromClipboardLongClick();
            return true;
        }
        return false;
    }

    /**
     * The add-word entry opens the editor; the base class still gets every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_add_new_word) {
            this.addWord();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the filter-reset flag and the current query so a recreated fragment restores both.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean(KEY_FRAGMENT_CREATED, filterResetDone);
        bundle.putString(KEY_SEARCH_TEXT, this.searchText);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Runs the restore at once when system animations are off. Otherwise the list slides 200
     * pixels right while fading out, and the restore begins when the slide ends.
     */
    @Override
    public void onSelectedCategoryRemoved(final Bundle savedState) {
        if (!Helper.areSystemAnimationsDurationEnabled(getContext())) {
            onSelectedCategoryRemovedExecution(savedState);
        } else {
            ObjectAnimator sliderAnim = ObjectAnimator.ofFloat(this.recyclerView, "translationX", 0.0F, 200.0F);
            ObjectAnimator viewAnim = ObjectAnimator.ofFloat(this.recyclerView, "alpha", 1.0F, 0.0F);
            final ObjectAnimator secondViewAnim = ObjectAnimator.ofFloat(this.recyclerView, "alpha", 0.0F, 1.0F);
            secondViewAnim.setDuration(100);
            AnimatorSet animSet = new AnimatorSet();
            animSet.setDuration(150);
            animSet.play(sliderAnim).with(viewAnim);
            animSet.start();
            sliderAnim.addListener(new AnimatorListenerAdapter() {
                // The slide offset is reset and the fade-in starts before the restore runs, so the
                // new list appears in place.
                public void onAnimationEnd(Animator animator) {
                    secondViewAnim.start();
                    PageSearch.this.recyclerView.setTranslationX(0.0F);
                    PageSearch.this.onSelectedCategoryRemovedExecution(savedState);
                }
            });
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    /**
     * Returns false, so the search box and list still handle the touch in the usual way after
     * these side effects.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == this.searchView.getId() && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            this.onTouchSearchView();
        } else if (view.getId() == this.recyclerView.getId() && motionEvent.getAction() == MotionEvent.ACTION_UP) {
            this.onTouchRecyclerView();
        }
        return false;
    }

    /**
     * Gate for scroll-triggered paging. querySearch sets it, returnRes sets it after a non-empty
     * page, and onScrolled clears it as soon as a load starts.
     */
    boolean canLoadMore;

    /**
     * Starts a new search and discards the previous one. The query is stored in searchText before
     * the task runs, and both the background branch and loadMoreListItems check against it.
     */
    @SuppressLint(value={"StaticFieldLeak"})
    public void querySearch(final String query, final QueryListener queryListener) {
        // cancel(true) on the previous task means only the latest query goes on; for example,
        // typing "c" then "ca" cancels the "c" task.
        if (this.searchTask != null) {
            this.searchTask.cancel(true);
            this.searchTask = null;
        }
        this.canLoadMore = true;
        this.loadOffset = 0;
        this.searchText = query;
        this.searchTask = new AsyncTask<String, String, String>() {
            List<DictItem> results;

            @Override
            protected String doInBackground(String ... param) {
                if (this.isCancelled()) {
                    return null;
                }
                CategoryItem categoryItem = null;
                if (Configuration.isCategoryModeEnabled(PageSearch.this.getActivity())) {
                    categoryItem = getLastCategory() != null ? getLastCategory() : CategoryItem.root();
                }
                // An empty query shows recent history when that page is on (or nothing when
                // history is disabled), then the alphabet, and otherwise the first page of
                // matching words in the current category.
                if (PageSearch.this.searchText.isEmpty() && Configuration.showRecentSearches(PageSearch.this.getActivity())) {
                    try {
                        results = Configuration.getHistoryStatus(PageSearch.this.getContext()) ? PageSearch.this.databaseHelper.getHistoryV2(0, PageSearch.this.loadOffset) : new ArrayList<>();
                    }
                    catch (Exception exception) {
                    }
                } else if (PageSearch.this.searchText.isEmpty() && Configuration.showAlphabet(PageSearch.this.getActivity())) {
                    results = PageSearch.this.databaseHelper.getAlphaItems();
                } else {
                    try {
                        // A failed read leaves results null; onPostExecute then keeps the current
                        // rows instead of clearing them.
                        results = PageSearch.this.databaseHelper.getItems_v2(PageSearch.this.searchText, PageSearch.this.loadOffset, categoryItem, false);
                    }
                    catch (Exception exception) {
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // show error message if needed
                if (databaseHelper != null && databaseHelper.databaseErrorListener != null) {
                    databaseHelper.databaseErrorListener.onShowErrorMessage();
                }

                if (this.isCancelled()) {
                    return;
                }
                // items is cleared and refilled rather than replaced, so the adapter holding it
                // sees the new rows.
                if (this.results != null && PageSearch.this.items != null) {
                    PageSearch.this.items.clear();
                    PageSearch.this.items.addAll(this.results);
                }
                if (PageSearch.this.recyclerView != null) {
                    PageSearch.this.recyclerView.scrollToPosition(0);
                }
                if (PageSearch.this.adapter != null) {
                    PageSearch.this.adapter.setSearchText(PageSearch.this.searchText);
                    PageSearch.this.adapter.notifyDataSetChanged();
                }
                PageSearch.this.updateResultLayout(PageSearch.this.items != null ? PageSearch.this.items.size() : 0);

                if (queryListener != null) {
                    queryListener.onFinish();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

        };
        // Runs on the thread pool rather than the default serial executor, so a new search does
        // not wait behind other AsyncTasks.
        this.searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * The search that is currently running, kept so the next querySearch can cancel it.
     */
    AsyncTask<String, String, String> searchTask;
    /**
     * Category path from the root; the last entry is the category being shown, and its bundle
     * holds the list state from before it was entered.
     */
    private List<CategoryItem> categoryStack = new ArrayList<>();
    /**
     * Removes the bookmark with this id from every row that holds it, and redraws only when a row
     * changed.
     */
    @Override
    public void removeBookmark(int fragmentId, int bookmarkId) {
        if (this.getFragmentId() == fragmentId) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        boolean changed = false;
        for (DictItem item : this.items) {
            int iIndex;
            if (item.bookmarkList == null || item.bookmarkList.size() == 0 || (iIndex = item.bookmarkList.indexOf(new Bookmark((float) bookmarkId))) < 0) continue;
            item.bookmarkList.remove(iIndex);
            changed = true;
        }
        if (changed) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Pops the current category and restores the list it was entered from. For stack [A, B], B is
     * popped, and B's bundle, saved while A was showing, brings back A's scroll position and text.
     */
    public void removeLastCategory() {
        Bundle savedState = null;
        if (this.categoryStack != null && this.categoryStack.size() > 0) {
            if (this.categoryStack.get(this.categoryStack.size() - 1).bundle != null) {
                savedState = this.categoryStack.get(this.categoryStack.size() - 1).bundle;
            }
            this.categoryStack.remove(this.categoryStack.size() - 1);
        }
        if (this.getLastCategory() != null) {
            this.componentBox.setTitle(this.getLastCategory().title);
        } else {
            this.componentBox.setTitle(R.string.nav_search_title);
        }
        this.onSelectedCategoryRemoved(savedState);
    }

    /**
     * Removes a category by equality without changing the title or the list.
     */
    public void removeLastCategory(CategoryItem categoryItem) {
        if (this.categoryStack == null || this.categoryStack.size() <= 0) {
            return;
        }
        this.categoryStack.remove(categoryItem);
    }

    private boolean showCategoryItems = false;
    /**
     * Applies the request at once when visible. Otherwise it keeps the arguments for onAttach, and
     * a later request overwrites an earlier one that was still waiting.
     */
    @Override
    public void showCategoryItems(int fragmentId, CategoryItem category) {
        if (this.isVisible()) {
            showCategoryItems = false;
            this._showCategoryItems(fragmentId, category);
        } else {
            showCategoryItems = true;
            _fragmentId = fragmentId;
            _categoryItem = category;
        }
    }


    /**
     * With no rows, an invisible not-found view drops in from 10 pixels above and becomes visible
     * when the animation starts. A visible or gone view is left as it is; any row count hides it.
     */
    public void showResultView_(int items) {
        if (items == 0) {
            if (this.notFoundView.getVisibility() == View.INVISIBLE) {
                ObjectAnimator o1 = ObjectAnimator.ofFloat(this.notFoundView, "translationY", -10.0f, 0.0f);
                o1.setDuration(100L);
                o1.setInterpolator(new AccelerateInterpolator());
                o1.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        PageSearch.this.notFoundView.setVisibility(View.VISIBLE);
                    }
                });
                o1.start();
            }
        } else {
            this.notFoundView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Request code for recognition; startSpeechActivity and onActivityResult use the literal 100.
     */
    public final int REQ_CODE_SPEECH_INPUT = 100;

    /**
     * Starts free-form recognition in the given language. When no app can handle it a snackbar
     * says so, and the analytics event is logged either way.
     */
    public void startSpeechActivity(String language) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, this.getString(R.string.activity_speech_prompt));
        try {
            this.startActivityForResult(intent, 100);
        }
        catch (ActivityNotFoundException activityNotFoundException) {
            Helper.showSnackMessage(this.getView(), R.string.activity_speech_not_supported, null);
        }
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.page_search, AnalyticHelper.ACTION.SPEECH_RECOGNIZE_DLG, this.getContext());
    }

    /**
     * Copies the title, color and date of the changed bookmark into every matching bookmark held
     * by the rows. Matching uses Bookmark equality.
     */
    @Override
    public void updateBookmark(int fragmentID, Bookmark bookmark) {
        if (this.getFragmentId() == fragmentID) {
            return;
        }
        if (this.items == null || this.adapter == null) {
            return;
        }
        boolean updateView = false;
        for (DictItem item : this.items) {
            int index;
            if (item.bookmarkList == null || item.bookmarkList.size() == 0 || (index = item.bookmarkList.indexOf(bookmark)) < 0) continue;
            item.bookmarkList.get(index).title = bookmark.title;
            item.bookmarkList.get(index).color = bookmark.color;
            item.bookmarkList.get(index).createDate = bookmark.createDate;
            updateView = true;
        }
        if (updateView) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateDictionaryLanguage() {
        // refresh list after changing search language
        if (this.searchView != null) {
            // Setting the same text fires afterTextChanged, which runs querySearch again under the
            // new language when the watchers are enabled.
            String text = this.searchView.getText().toString();
            this.searchView.setText(text);
        }
    }

    /**
     * Picks the views for the current state. For example, with an empty query, 0 rows, recent
     * searches on and history off, the recent-searches result view, the unchecked switch and the
     * not-found view all show.
     */
    @Override
    public void updateResultLayout(int items) {
        if (this.searchResultView == null || this.recentSearchesView == null) {
            return;
        }
        // The view opened by this line shows only when a typed query found nothing.
        this.searchResultView.setVisibility(items == 0 && !this.searchText.trim().isEmpty() ? View.VISIBLE : View.GONE);
        this.recentSearchesView.setVisibility(View.GONE);
        if (this.searchText != null && this.searchText.trim().isEmpty()) {
            if (this.recentSearchesView != null) {
                // With a blank query, the recent-searches header shows when there are rows and the
                // empty recent view when there are none. The switch is shown only while history is
                // off.
                this.recentSearchesView.setVisibility(items > 0 && Configuration.showRecentSearches(this.getContext()) ? View.VISIBLE : View.GONE);
            }
            if (this.recentSearchesResultView != null) {
                this.recentSearchesResultView.setVisibility(items == 0 && Configuration.showRecentSearches(this.getContext()) ? View.VISIBLE : View.GONE);
            }
            // The switch is always reset to unchecked, so turning it on again later fires its
            // listener.
            if (this.recentSearchesSwitch != null) {
                this.recentSearchesSwitch.setChecked(false);
            }
            if (this.recentSearchesSwitch != null) {
                this.recentSearchesSwitch.setVisibility(items == 0 && Configuration.showRecentSearches(this.getContext()) && !Configuration.getHistoryStatus(this.getContext()) ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            if (this.recentSearchesView != null) {
                this.recentSearchesView.setVisibility(View.GONE);
            }
            if (this.recentSearchesResultView != null) {
                this.recentSearchesResultView.setVisibility(View.GONE);
            }
            if (this.recentSearchesSwitch != null) {
                this.recentSearchesSwitch.setChecked(false);
            }
            if (this.recentSearchesSwitch != null) {
                this.recentSearchesSwitch.setVisibility(View.INVISIBLE);
            }
        }
        if (this.notFoundView != null) {
            this.notFoundView.setVisibility(items == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Redraws every row, for example after a setting that affects how rows look has changed.
     */
    @Override
    public void updateViews() {
        if (this.adapter == null) {
            return;
        }
        this.adapter.notifyDataSetChanged();
    }
}
