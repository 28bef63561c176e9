/*
 * Shows a list of saved bookmarks and, once one is picked in a toolbar spinner, the pages stored
 * under that bookmark. Bookmarks load from BackupStore on a background task in onCreate. Picking
 * any spinner entry after the first looks the bookmark up by id, loads its pages on a thread pool
 * and swaps the two RecyclerViews with a short scale-and-fade animation; picking entry 0 reverses
 * the swap. selectedBookmark, pages and pageAdapter are shared state: a non-null selectedBookmark
 * means the page list is the active view, and updateMenuItems uses it to choose which menu items
 * show. Long-pressing pages starts a support action mode for bulk actions, while host event
 * callbacks keep counts, spinner entries and page flags in step with changes made elsewhere.
 */
package app.backup;

import app.alarm.ui.BookmarkDialog;
import app.alarm.ui.BookmarkEditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.AppEvents;
import app.model.BaseFragment;
import app.model.BaseItem;
import app.model.NoteItem;
import app.model.RecentAdapter;
import app.model.ResultGroup;
import app.model.SelectionAdapter;
import app.model.TimedItem;

import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BackupStore;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.helper.training.SetManagerDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import analytics.Analytics;

import tasks.LoadTask;

import res.LayoutIds;
import res.MenuRes;
import res.StringIds;
import res.ViewIds;

import sort.SortOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Both adapters get this fragment as their callback target, so row clicks, page clicks, deletes,
 * long presses and check changes all come back here. The host event methods further down are
 * overrides that update the in-memory lists without reloading them from the store.
 */
public class BookmarkFragment extends BaseFragment implements RecentAdapter.RecentActionListener
{
    RecyclerView bookmarkList;
    RecyclerView pageList;
    /**
     * Null until the onCreate load task finishes, and many methods return early while it is null.
     * Code that matches these rows to spinner entries goes by id through equals, not by position.
     */
    List<TimedItem> bookmarks;
    RecentAdapter bookmarkAdapter;
    /**
     * Null whenever no bookmark is selected; it is assigned on a background thread in the load
     * tasks and read on the UI thread afterwards. Whether it is null also decides whether the next
     * spinner pick animates the swap.
     */
    List<BaseItem> pages;
    SelectionAdapter pageAdapter;
    /**
     * Store used for all bookmark and page reads, deletes and read-state changes; it is fetched
     * once in onCreate.
     */
    BackupStore dbHelper;
    Spinner pageSpinner;
    ArrayAdapter<SpinnerItem> spinnerAdapter;
    /**
     * Entry 0 is always the "all bookmarks" placeholder with id -1, and the entries after it carry
     * bookmark ids and titles. It is rebuilt by setupSpinner, refreshBookmarks and clearAll, and
     * edited in place by the add, update and remove callbacks.
     */
    List<SpinnerItem> spinnerItems = new ArrayList<>();
    /**
     * While non-null it is the same object held in bookmarks, so changing its count or title also
     * changes that row.
     */
    private TimedItem selectedBookmark;
    LinearLayout emptyView;
    ImageView emptyImage;
    /**
     * Non-null only while page multi-selection is active; onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode actionMode;

    //menu items toggled by updateMenuItems() depending on whether a bookmark is selected
    MenuItem sortItem;
    MenuItem openItem;
    MenuItem refreshItem;
    private MenuItem shareItem;
    private MenuItem exportItem;
    MenuItem quizItem;
    MenuItem trainingItem;
    MenuItem removeItem;

    /**
     * Assigned in onCreateOptionsMenu to the edit, clear, remove, select-all, page id-descending
     * sort and bookmark date-descending sort items, in that order from A to F.
     */
    MenuItem bookmarkMenuItemA;
    MenuItem bookmarkMenuItemB;
    MenuItem bookmarkMenuItemC;
    MenuItem bookmarkMenuItemD;
    MenuItem bookmarkMenuItemE;
    MenuItem bookmarkMenuItemF;

    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void initStatic()
    {
    }

    /**
     * The constant 5 is passed as the first argument of every AppEvents event this fragment posts
     * and of host.openItem.
     */
    @Override
    public int setupList()
    {
        return 5;
    }

    /**
     * Finishing the mode runs onDestroyActionMode, which clears the page selection. Setting the
     * field to null here as well means later null checks see no active mode straight away.
     */
    private void dismissActionMode()
    {
        if (actionMode != null)
        {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Nothing is built before the bookmark load has finished, because the entries come from
     * bookmarks. onResumeRefresh and onCreateOptionsMenu call this again, and each call inflates a
     * new custom view in place of the title.
     */
    private void setupSpinner()
    {
        if (host == null || host.getSupportActionBar() == null || bookmarks == null)
            return;

        host.getSupportActionBar().setDisplayShowCustomEnabled(true);
        host.getSupportActionBar().setDisplayShowTitleEnabled(false);

        // No parent is given because the view is attached by setCustomView with its own explicit
        // LayoutParams.
        View view = LayoutInflater.from(getContext()).inflate(LayoutIds.spinner_toolbar, null);

        pageSpinner = view.findViewById(ViewIds.toolbar_spinner);
        View pageSpinnerBtn = view.findViewById(ViewIds.toolbar_spinner_button);
        host.getSupportActionBar().setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT));

        // Rebuilt from scratch on each call. For example, bookmarks [id 7 "Work", id 3 "Read"]
        // give the entries [-1 all bookmarks, 7 Work, 3 Read].
        spinnerItems.clear();
        spinnerItems.add(new SpinnerItem(-1, getString(StringIds.all_bookmarks)));
        for (TimedItem timedItem : bookmarks)
            spinnerItems.add(new SpinnerItem(timedItem.id, timedItem.title));

        // The adapter is created only while an activity is attached; the click and selection
        // listeners below are attached either way.
        if (getActivity() != null && getActivity().getLayoutInflater() != null)
        {
            spinnerAdapter = new ArrayAdapter<SpinnerItem>(getActivity(), LayoutIds.spinner_item, spinnerItems)
            {
                // Inflates a fresh row on each call and ignores convertView. The row that matches
                // the spinner's current selection is shown in bold so the open list marks the
                // active entry.
                @Override
                public View getDropDownView(final int position, final View convertView, final ViewGroup parent)
                {
                    final View view = getActivity().getLayoutInflater().inflate(LayoutIds.spinner_dropdown_item, parent, false);

                    final TextView tv = view.findViewById(android.R.id.text1);
                    tv.setText(spinnerItems.get(position).title);
                    if (position == pageSpinner.getSelectedItemPosition())
                        tv.setTypeface(null, Typeface.BOLD);
                    else
                        tv.setTypeface(null, Typeface.NORMAL);

                    return view;
                }

                //only in closed status
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    // Returns an empty View while detached, so the spinner is never handed a null
                    // view.
                    if (getActivity() == null || getActivity().getLayoutInflater() == null)
                        return new View(getContext());

                    final View view = getActivity().getLayoutInflater().inflate(LayoutIds.spinner_item, parent, false);
                    final TextView tv = view.findViewById(android.R.id.text1);
                    tv.setText(spinnerItems.get(position).title);
                    return view;
                }
            };
            pageSpinner.setAdapter(spinnerAdapter);
        }

        // The separate toolbar button forwards its tap to the spinner so the dropdown opens from
        // either one.
        pageSpinnerBtn.setOnClickListener(this::onSpinnerClick);
        pageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Any change of entry ends page multi-selection first, because that selection
                // belongs to the page adapter that is about to be replaced or dropped.
                dismissActionMode();

                // Entry 0 goes back to the bookmark list only when a bookmark is showing. The
                // spinner's first callback after its adapter is set lands here with no selection
                // and does nothing.
                if (position == 0)
                {
                    if (selectedBookmark != null)
                        clearPageList();
                }
                else
                {
                    // A null pages means the bookmark list is still on screen, so the animated
                    // swap is needed; otherwise the page list is already visible and only its
                    // contents change.
                    if (pages == null)
                        loadBookmarkPagesAnimated(position);
                    else
                        loadBookmarkPages(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });
    }

    /**
     * Opens the spinner dropdown as if the spinner itself had been tapped.
     */
    private void onSpinnerClick(View view)
    {
        pageSpinner.performClick();
    }

    /**
     * Fades the page list out over 100 ms, then resets pages, pageAdapter and selectedBookmark to
     * null. After that it refreshes the menu and the empty view, and fades the bookmark list back
     * in. None of this state is cleared until the fade-out ends, so right after the call
     * selectedBookmark still holds the old bookmark.
     */
    private void clearPageList()
    {
        final AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(pageList, View.SCALE_Y, 1f, 0.99f))
            .with(ObjectAnimator.ofFloat(pageList, View.SCALE_X, 1f, 0.99f))
            .with(ObjectAnimator.ofFloat(pageList, View.ALPHA, 1f, 0));
        // Scale shrinks only from 1 to 0.99 while alpha goes to 0, so the list mostly fades with a
        // barely visible shrink.
        set.setDuration(100).setInterpolator(new AccelerateInterpolator());
        if (pageList != null)
            set.start();

        set.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (pageList != null)
                    pageList.setVisibility(View.GONE);

                // Setting pages to null here is what makes the next non-zero spinner pick take the
                // animated loadBookmarkPagesAnimated path.
                pages = null;
                pageAdapter = null;
                selectedBookmark = null;

                updateMenuItems();

                // The empty view now reflects the bookmark count, not the page count.
                setCountVisible(bookmarks != null ? bookmarks.size() : 0);

                if (bookmarkList != null)
                {
                    // Alpha is set to 0 before the list is made visible, so it never shows a frame
                    // at full opacity before its fade-in.
                    bookmarkList.setAlpha(0);
                    bookmarkList.setVisibility(View.VISIBLE);
                    final AnimatorSet set = new AnimatorSet();
                    set.play(ObjectAnimator.ofFloat(bookmarkList, View.SCALE_Y, 0.99f, 1f))
                        .with(ObjectAnimator.ofFloat(bookmarkList, View.SCALE_X, 0.99f, 1f))
                        .with(ObjectAnimator.ofFloat(bookmarkList, View.ALPHA, 0f, 1.0f));
                    set.setDuration(100).setInterpolator(new AccelerateInterpolator());
                    set.start();
                }
            }
        });
    }

    /**
     * Used when the page list is already showing. It resolves the spinner entry to a bookmark by
     * looking up a TimedItem built from the entry's id only, then reloads that bookmark's pages on
     * the thread pool without any animation. A stale position or unknown id returns with nothing
     * changed.
     */
    private void loadBookmarkPages(int position)
    {
        SpinnerItem spinnerItem = spinnerItems.get(position);
        if (spinnerItem == null) return;
        int index = bookmarks.indexOf(new TimedItem(spinnerItem.id));
        if (index < 0) return;
        selectedBookmark = bookmarks.get(index);
        if (selectedBookmark == null) return;
        LoadTask task = new LoadTask()
        {
            @Override
            protected String doInBackground(String... arg0)
            {
                // pages is written on the worker thread and read only in onPostExecute, which runs
                // on the UI thread after this returns.
                pages = null;
                pages = dbHelper.getBookmarkItems(selectedBookmark.id);
                return null;
            }

            @Override
            protected void onPostExecute(String strResultAll)
            {
                super.onPostExecute(strResultAll);

                if (getActivity() == null) return;

                // The old selection refers to rows of the adapter that is about to be replaced, so
                // the action mode is ended first.
                if (actionMode != null)
                    actionMode.finish();

                pageAdapter = new SelectionAdapter(getActivity(), BookmarkFragment.this, pages);
                pageList.setAdapter(pageAdapter);
                setCountVisible(pages.size());
                updateMenuItems();
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs in three steps in a fixed order. First it fades the bookmark list out; when that ends
     * it hides that list, shows the page list and only then starts loading the pages;
     * onPostExecute then fills the page list and fades it in. The task is created here but not run
     * until the fade-out ends.
     */
    private void loadBookmarkPagesAnimated(int position)
    {
        SpinnerItem spinnerItem = spinnerItems.get(position);
        if (spinnerItem == null) return;
        int index = bookmarks.indexOf(new TimedItem(spinnerItem.id));
        if (index < 0) return;
        selectedBookmark = bookmarks.get(index);
        if (selectedBookmark == null) return;

        LoadTask task = new LoadTask()
        {
            @Override
            protected String doInBackground(String... arg0)
            {
                pages = null;
                pages = dbHelper.getBookmarkItems(selectedBookmark.id);
                return null;
            }

            @Override
            protected void onPostExecute(String strResultAll)
            {
                super.onPostExecute(strResultAll);

                if (getActivity() == null)
                    return;

                // Stores the page sort as bi_id descending, which matches the page sort item that
                // updateMenuItems checks (bookmarkMenuItemE, bound to sort_pages_id_desc).
                AppSettings.setPreference(getContext(),
                    "last_bookmark_sort_column",
                    "bi_id");
                AppSettings.setPreference(getContext(),
                    "last_bookmark_sort_type",
                    SortOrder.DESC);

                if (actionMode != null)
                    actionMode.finish();

                pageAdapter = new SelectionAdapter(getActivity(), BookmarkFragment.this, pages);

                // The list is hidden by alpha before its adapter is set, so rows appear only
                // through the fade-in below.
                pageList.setAlpha(0);
                pageList.setVisibility(View.VISIBLE);
                pageList.setAdapter(pageAdapter);
                setCountVisible(pages.size());
                updateMenuItems();

                final AnimatorSet set = new AnimatorSet();
                set.play(ObjectAnimator.ofFloat(pageList, View.SCALE_Y, 0.99f, 1f))
                    .with(ObjectAnimator.ofFloat(pageList, View.SCALE_X, 0.99f, 1f))
                    .with(ObjectAnimator.ofFloat(pageList, View.ALPHA, 0f, 1.0f));
                set.setDuration(100).setInterpolator(new AccelerateInterpolator());
                set.start();
            }
        };
        // This fade-out plays while the task is still waiting; its end listener is what starts the
        // load.
        final AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(bookmarkList, View.SCALE_Y, 1f, 0.99f))
            .with(ObjectAnimator.ofFloat(bookmarkList, View.SCALE_X, 1f, 0.99f))
            .with(ObjectAnimator.ofFloat(bookmarkList, View.ALPHA, 1f, 0));
        set.setDuration(100).setInterpolator(new AccelerateInterpolator());
        set.start();

        set.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                bookmarkList.setVisibility(View.GONE);
                pageList.setVisibility(View.VISIBLE);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Builds a BookmarkSet for the selected bookmark and shows it in SetManagerDialog. It differs
     * from showTrainingDialog only in the second newInstance argument and the analytics action it
     * logs, and it does nothing when no bookmark is selected.
     */
    private void showQuizDialog()
    {
        if (selectedBookmark == null) return;
        Set.BookmarkSet set = new Set.BookmarkSet();
        set.setBookmarkId(selectedBookmark.id);
        // A failure to show the dialog is recorded, and no analytics event is logged for it.
        try
        {
            SetManagerDialog.newInstance(1, 2, set).show(getFragmentManager(), "set_manager");
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        Analytics.log(Analytics.Screen.PAGE_BOOKMARK, Analytics.Action.QUIZ, getContext());
    }

    /**
     * Same steps as showQuizDialog but with a different second argument to newInstance and the
     * TRAINING analytics action; if the dialog fails to show, the exception is recorded and no
     * event is logged.
     */
    private void showTrainingDialog()
    {
        if (selectedBookmark == null) return;
        Set.BookmarkSet set = new Set.BookmarkSet();
        set.setBookmarkId(selectedBookmark.id);
        try
        {
            SetManagerDialog.newInstance(1, 1, set).show(getFragmentManager(), "set_manager");
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        Analytics.log(Analytics.Screen.PAGE_BOOKMARK, Analytics.Action.TRAINING, getContext());
    }

    /**
     * Collects the ids of every loaded page in list order; with zero pages no dialog is shown.
     * Unlike the quiz and training dialogs, the analytics event is logged even when the activity
     * is finishing or show throws.
     */
    private void showTtsDialogForAll()
    {
        if (pages == null) return;
        int[] pageIds = new int[pages.size()];
        for (int i = 0; i < pages.size(); i++)
            pageIds[i] = pages.get(i).id;

        if (pageIds.length > 0)
        {
            DialogFragment ttsFragment = TtsDialogFragment.newInstance(pageIds);
            if (getActivity() != null && !getActivity().isFinishing())
                try
                {
                    ttsFragment.show(getFragmentManager(), "tts_dialog");
                }
                catch (Exception e)
                {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            Analytics.log(Analytics.Screen.PAGE_BOOKMARK, Analytics.Action.TTS_PLAYER, getContext());
        }
    }

    /**
     * Passes only the selected pages, in the order the adapter's selection list holds them, and
     * skips everything when nothing is selected.
     */
    private void showTtsDialogForSelection()
    {
        if (pageAdapter == null || pageAdapter.getSelectedUnits() == null || pageAdapter.getSelectedUnits().size() == 0)
            return;

        int[] pageIds = new int[pageAdapter.getSelectedUnits().size()];
        for (int i = 0; i < pageAdapter.getSelectedUnits().size(); i++)
            pageIds[i] = pageAdapter.getSelectedUnits().get(i).id;
        if (pageIds.length > 0)
        {
            DialogFragment ttsFragment = TtsDialogFragment.newInstance(pageIds);
            if (getActivity() != null && !getActivity().isFinishing())
                try
                {
                    ttsFragment.show(getFragmentManager(), "tts_dialog");
                }
                catch (Exception e)
                {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            Analytics.log(Analytics.Screen.PAGE_BOOKMARK, Analytics.Action.TTS_PLAYER, getContext());
        }
    }

    private void deleteSelectedPages()
    {
        if (pageAdapter == null || pageAdapter.getSelectedUnits() == null || pageAdapter.getSelectedUnits().size() == 0 || selectedBookmark == null)
            return;
        Helper.showConfirmDialog(StringIds.delete_confirmation, 0, getContext(), true, false, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                BaseItem unitItem;
                for (int i = 0; i < pageAdapter.getSelectedUnits().size(); i++)
                {
                    unitItem = pageAdapter.getSelectedUnits().get(i);
                    if (deleteItem(unitItem.id, unitItem.bookmarkItemId, false) > 0)
                        pages.remove(unitItem);
                }
                pageAdapter.notifyDataSetChanged();
                setCountVisible(pages.size());

                // This lookup goes through bookmarks by selectedBookmark, so the count shown in
                // the bookmark row stays in step with the remaining pages.
                int index = bookmarks.indexOf(selectedBookmark);
                if (index > -1)
                {
                    bookmarks.get(index).count = pages.size();
                    bookmarkAdapter.notifyItemChanged(index);
                }

                actionMode.finish();

                Helper.showSnackbar(getView(), StringIds.items_deleted, null);
            }
        });
    }

    /**
     * Works only when the store reports the bookmark row deleted; its page links are then cleared
     * as well. The spinner entry is found by id, since SpinnerItem equality ignores the title, so
     * the empty-string title is never compared.
     */
    public void confirmRemoveBookmark(final int bookmarkId)
    {
        Helper.showConfirmDialog(StringIds.delete_confirmation, 0, getContext(), true, false, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (dbHelper.deleteBookmark(bookmarkId) > 0)
                {
                    dbHelper.clearBookmark(bookmarkId);
                    Helper.showSnackbar(getView(), StringIds.bookmark_removed, null);

                    int index = spinnerItems.indexOf(new SpinnerItem(bookmarkId, ""));
                    if (index > -1)
                    {
                        spinnerItems.remove(index);
                        spinnerAdapter.notifyDataSetChanged();
                    }
                    // Going back to entry 0 makes the spinner listener run clearPageList when this
                    // bookmark was the one showing.
                    pageSpinner.setSelection(0);

                    index = bookmarks.indexOf(new TimedItem(bookmarkId));
                    if (index > -1)
                    {
                        bookmarks.remove(index);
                        bookmarkAdapter.notifyItemRemoved(index);
                    }
                    // Other lists hear of the removal through this event.
                    host.postEvent(new AppEvents.BookmarkRemoved(setupList(), bookmarkId));
                    Analytics.log(Analytics.Screen.BOOKMARK, Analytics.Action.REMOVE, getContext());
                }
            }
        });
    }

    /**
     * After confirmation, it clears the bookmark's pages in the store and, only if rows were
     * removed, empties the page list and sets the bookmark's count to 0. It is reached from the
     * clear menu item with the selected bookmark's id.
     */
    public void confirmClearPages(final int bookmarkId)
    {
        Helper.showConfirmDialog(StringIds.delete_confirmation, 0, getContext(), true, false, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (dbHelper.clearBookmark(bookmarkId) > 0)
                {
                    host.postEvent(new AppEvents.BookmarkCleared(setupList(), bookmarkId));
                    Helper.showSnackbar(getView(), StringIds.bookmark_cleared, null);
                    // The size is taken before clear() so notifyItemRangeRemoved gets the number
                    // of rows that were on screen.
                    int pagesCount = pages.size();

                    if (pages != null)
                        pages.clear();
                    pageAdapter.notifyItemRangeRemoved(0, pagesCount);

                    int index = bookmarks.indexOf(new TimedItem(bookmarkId));
                    if (index > -1)
                    {
                        bookmarks.get(index).count = 0;
                        bookmarkAdapter.notifyItemChanged(index);
                    }
                    setCountVisible(0);
                    Analytics.log(Analytics.Screen.PAGE_BOOKMARK, Analytics.Action.CLEAR_ITEMS, getContext());
                }
            }
        });
    }

    /**
     * Reloads the bookmark list from the store, for the refresh menu item. It also checks the
     * date-descending bookmark sort item, because the store's order replaces whatever sort was
     * active.
     */
    private void refreshBookmarks()
    {
        Log.v("lumo", "lumobookmark: 1");
        if (bookmarks == null || bookmarkAdapter == null || bookmarkList == null)
            return;

        // Empties the list on the UI thread first. The store is then read on a background thread,
        // and the lists are filled and the adapters notified back on the UI thread.
        bookmarks.clear();
        bookmarkAdapter.notifyDataSetChanged();
        bookmarkList.scrollToPosition(0);

        // bookmarkMenuItemF is the sort_bookmarks_date_desc item.
        bookmarkMenuItemF.setChecked(true);

        Log.v("lumo", "lumobookmark: 2");

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                Log.v("lumo", "lumobookmark: 3");
                Log.v("lumo", "lumobookmark: 3. db" + (dbHelper == null));
                Log.v("lumo", "lumobookmark: 3. bookmarks" + (bookmarks == null));
                Log.v("lumo", "lumobookmark: 3. getActivity()" + (getActivity() == null));
                Log.v("lumo", "lumobookmark: 3. spinnerItems" + (spinnerItems == null));

                // Checked again on the worker thread because the fragment can detach between
                // start() and run().
                if (dbHelper == null || bookmarks == null || bookmarkAdapter == null || getActivity() == null || spinnerItems == null)
                    return;

                List<TimedItem> dbList = new ArrayList<>();
                Log.v("lumo", "lumobookmark: 4");
                // On a store failure the trace is printed and dbList stays an empty list, so the
                // bookmark list stays empty rather than keeping the old rows.
                try
                {
                    dbList = dbHelper.getBookmarks();
                    Log.v("lumo", "lumobookmark: 5: " + dbList.size());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Copied into final locals so the UI-thread Runnable can capture them.
                final List<TimedItem> loaded = dbList;
                // The title string is read while still on the worker thread, before the hop to the
                // UI thread.
                final String allTitle = getString(StringIds.all_bookmarks);

                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.v("lumo", "lumobookmark: 6");
                        // All changes to bookmarks and spinnerItems happen on the UI thread, where
                        // both adapters read them.
                        bookmarks.addAll(loaded);

                        spinnerItems.clear();
                        spinnerItems.add(new SpinnerItem(-1, allTitle));
                        for (TimedItem timedItem : bookmarks)
                            spinnerItems.add(new SpinnerItem(timedItem.id, timedItem.title));

                        bookmarkAdapter.notifyDataSetChanged();
                        spinnerAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
        new Thread(null, runnable).start();
    }

    /**
     * Opens BookmarkDialog with the selected page ids, using ADD_ITEMS mode for more than one id
     * and ADD_ITEM for exactly one. When the dialog reports done, the selection is cleared, the
     * action mode ends and a snackbar confirms. Nothing opens when no page is selected.
     */
    private void addSelectedToBookmarkSet()
    {
        if (pageAdapter == null || pageAdapter.getSelectedUnits() == null || pageAdapter.getSelectedUnits().size() == 0)
            return;

        // selected pages are passed in reverse order
        int[] pageIds = new int[pageAdapter.getSelectedUnits().size()];
        int pageIndex = 0;
        int pageId;
        for (int i = 0; i < pageAdapter.getSelectedUnits().size(); i++)
        {
            // Reads the selection from its end. For example, a selection [id 4, id 9, id 2] gives
            // pageIds [2, 9, 4].
            pageId = pageAdapter.getSelectedUnits().get(pageAdapter.getSelectedUnits().size() - 1 - i).id;
            pageIds[pageIndex] = pageId;
            pageIndex++;
        }

        final BookmarkDialog dialog = BookmarkDialog.newInstance(pageIds, pageIds.length > 1 ? BookmarkDialog.Mode.ADD_ITEMS : BookmarkDialog.Mode.ADD_ITEM);
        dialog.setListener(new BookmarkDialog.Listener()
        {
            @Override
            public void onDone()
            {
                if (pageAdapter != null)
                    pageAdapter.clearSelection();
                if (actionMode != null)
                {
                    actionMode.finish();
                    actionMode = null;
                }

                Helper.showSnackbar(getView(), StringIds.done, null);
            }
        });
        if (getActivity() != null && !getActivity().isFinishing())
            try
            {
                dialog.show(getFragmentManager(), "bookmark_dialog");
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
    }

    /**
     * Opens BookmarkEditor's edit dialog for the selected bookmark; the action_edit menu item
     * leads here. Any exception while showing it is recorded, not thrown.
     */
    public void showShareDialog()
    {
        if (selectedBookmark == null) return;
        if (getActivity() != null && !getActivity().isFinishing())
            try
            {
                BookmarkEditor.showEditDialog(getActivity(), 1, selectedBookmark);
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
    }

    /**
     * Opens the same editor dialog with no bookmark; the action_add menu item leads here.
     */
    private void openBackupDialog()
    {
        if (getActivity() != null && !getActivity().isFinishing())
            try
            {
                BookmarkEditor.showEditDialog(getActivity(), 0, null);
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
    }

    /**
     * Sets each selected page as read in the store. Only pages for which the store returns
     * RESULT_CHANGED get readState 1 and a MarkAction event, so pages that were already read
     * produce no event. Null entries in the selection are skipped, and afterwards the action mode
     * ends and a snackbar confirms.
     */
    private void markSelectedAsRead()
    {
        if (pageAdapter == null || pageAdapter.getSelectedUnits() == null || pageAdapter.getSelectedUnits().size() == 0)
            return;

        BaseItem page;
        int result;
        int len = pageAdapter.getSelectedUnits().size();
        for (int i = 0; i < len; i++)
        {
            page = pageAdapter.getSelectedUnits().get(i);
            if (page == null) continue;
            result = dbHelper.setRead(page.id, true);
            if (result == BackupStore.RESULT_CHANGED)
            {
                page.readState = 1;
                host.postEvent(new AppEvents.MarkAction(setupList(), page));
            }
        }

        actionMode.finish();
        bookmarkAdapter.notifyDataSetChanged();
        Helper.showSnackbar(getView(), StringIds.done, null);
    }

    /**
     * Adds each loaded page that is not already selected. updateActionModeCount runs once per
     * page, and the first call starts the action mode when none is active.
     */
    private void selectAllPages()
    {
        if (pages == null || pageAdapter == null || pages.size() == 0)
            return;

        for (BaseItem page : pages)
        {
            if (!pageAdapter.getSelectedUnits().contains(page)) pageAdapter.getSelectedUnits().add(page);
            updateActionModeCount();
        }
    }

    /**
     * Passes every loaded page id in list order to the export dialog. The analytics event is
     * logged whether or not the dialog could be shown.
     */
    private void exportAllPages()
    {
        if (pages == null) return;

        int[] pageIds = new int[pages.size()];
        for (int i = 0; i < pages.size(); i++)
            pageIds[i] = pages.get(i).id;

        DialogFragment frag = ExportDialogFragment.newInstance(pageIds);
        if (getActivity() != null && !getActivity().isFinishing())
            try
            {
                frag.show(getFragmentManager(), "export_dialog");
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        Analytics.log(Analytics.Screen.PAGE_BOOKMARK, Analytics.Action.EXPORT_DLG, getContext());
    }

    /**
     * Same as exportAllPages but only for the selected pages, in selection order and not reversed
     * as in addSelectedToBookmarkSet.
     */
    private void exportSelectedPages()
    {
        if (pageAdapter == null || pageAdapter.getSelectedUnits() == null || pageAdapter.getSelectedUnits().size() == 0)
            return;

        int[] pageIds = new int[pageAdapter.getSelectedUnits().size()];
        int pageIndex = 0;
        int pageId;
        for (int i = 0; i < pageAdapter.getSelectedUnits().size(); i++)
        {
            pageId = pageAdapter.getSelectedUnits().get(i).id;
            pageIds[pageIndex] = pageId;
            pageIndex++;
        }

        DialogFragment frag = ExportDialogFragment.newInstance(pageIds);
        if (getActivity() != null && !getActivity().isFinishing())
            try
            {
                frag.show(getFragmentManager(), "export_dialog");
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        Analytics.log(Analytics.Screen.PAGE_BOOKMARK, Analytics.Action.EXPORT_DLG, getContext());
    }

    /**
     * Sorts bookmarks in place and jumps back to the top. sortId comes from onOptionsItemSelected:
     * 0 is date descending, 1 date ascending, 2 title descending, 3 title ascending. spinnerItems
     * keep their order; onRowClick maps rows to entries by id.
     */
    private void sortBookmarks(int sortId)
    {
        Collections.sort(bookmarks, (u1, u2) -> compareBookmarks(sortId, u1, u2));
        bookmarkList.scrollToPosition(0);
        bookmarkAdapter.notifyDataSetChanged();
    }


    /**
     * Titles are compared without case, and types 1 and 0 compare timestampAlt. Any value other
     * than 1 to 3 falls through to date descending. Example: with type 0, timestampAlt 100 against
     * 200 returns 1, so the 200 item sorts first.
     */
    private static int compareBookmarks(int sortType, TimedItem u1, TimedItem u2)
    {
        if (sortType == 3)
            return u1.title.compareToIgnoreCase(u2.title);
        else if (sortType == 2)
            return -u1.title.compareToIgnoreCase(u2.title);
        else if (sortType == 1)
            return u1.timestampAlt > u2.timestampAlt ? 1 : (u1.timestampAlt < u2.timestampAlt ? -1 : 0);
        else
            return u1.timestampAlt < u2.timestampAlt ? 1 : (u1.timestampAlt > u2.timestampAlt ? -1 : 0);
    }

    /**
     * Sorts the loaded pages in place: 0 is bookmarkItemId descending, 1 ascending, 2 title
     * descending, 3 title ascending. It does nothing while no pages are loaded.
     */
    private void sortPages(final int sortId)
    {
        if (pages == null) return;
        Collections.sort(pages, new Comparator<BaseItem>()
        {
            @Override
            public int compare(BaseItem u1, BaseItem u2)
            {
                if (sortId == 3)
                    return u1.title.compareToIgnoreCase(u2.title);
                else if (sortId == 2)
                    return -u1.title.compareToIgnoreCase(u2.title);
                else if (sortId == 1)
                    return u1.bookmarkItemId > u2.bookmarkItemId ? 1 : -1;
                else
                    return u1.bookmarkItemId < u2.bookmarkItemId ? 1 : -1;
            }
        });
        pageList.scrollToPosition(0);
        pageAdapter.notifyDataSetChanged();
    }

    // bookmark list items are shown when no bookmark is selected, the page items when one is
    private void updateMenuItems()
    {
        // hasPages turns off the actions that act on pages when the selected bookmark has none.
        boolean bookmarkSelected = selectedBookmark != null;
        boolean hasPages = pages != null && pages.size() > 0;

        if (sortItem != null) sortItem.setVisible(!bookmarkSelected);
        if (openItem != null) openItem.setVisible(!bookmarkSelected);
        if (refreshItem != null) refreshItem.setVisible(!bookmarkSelected);
        if (shareItem != null) shareItem.setVisible(bookmarkSelected);
        if (exportItem != null) exportItem.setVisible(bookmarkSelected);
        if (quizItem != null) quizItem.setVisible(bookmarkSelected);
        if (trainingItem != null) trainingItem.setVisible(bookmarkSelected);
        if (removeItem != null) removeItem.setVisible(bookmarkSelected);
        if (bookmarkMenuItemA != null) bookmarkMenuItemA.setVisible(bookmarkSelected);
        if (bookmarkMenuItemB != null) bookmarkMenuItemB.setVisible(bookmarkSelected);
        if (bookmarkMenuItemC != null) bookmarkMenuItemC.setVisible(bookmarkSelected);
        if (bookmarkMenuItemD != null) bookmarkMenuItemD.setVisible(bookmarkSelected);

        // Enabled states and the page sort check are updated only in page mode; in bookmark mode
        // those items are hidden anyway.
        if (!bookmarkSelected)
            return;

        // Checked because every animated page load stores bi_id descending as the page sort.
        if (bookmarkMenuItemE != null) bookmarkMenuItemE.setChecked(true);
        if (exportItem != null) exportItem.setEnabled(hasPages);
        if (quizItem != null) quizItem.setEnabled(hasPages);
        if (trainingItem != null) trainingItem.setEnabled(hasPages);
        if (removeItem != null) removeItem.setEnabled(hasPages);
        if (bookmarkMenuItemB != null) bookmarkMenuItemB.setEnabled(hasPages);
        if (bookmarkMenuItemD != null) bookmarkMenuItemD.setEnabled(hasPages);
    }

    /**
     * Starts the bookmark load with execute(""), which runs on AsyncTask's default executor. A
     * store failure yields an empty list, so bookmarks is never left null once the task finishes.
     * The adapter is attached here if the view already exists; otherwise onCreateView attaches it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        selectedBookmark = null;
        setUsesCustomToolbar(true);
        // The store is obtained once here and shared by every later read and write in this
        // fragment.
        dbHelper = BackupStore.getInstance(getActivity(), null);
        new LoadTask()
        {
            @Override
            protected String doInBackground(String... arg0)
            {
                try
                {
                    bookmarks = dbHelper.getBookmarks();
                }
                catch (Exception e)
                {
                    bookmarks = new ArrayList<>();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String strResultAll)
            {
                super.onPostExecute(strResultAll);

                // Runs before the activity check, so it fires even when the fragment has detached.
                if(dbHelper != null && dbHelper.loadListener != null)
                    dbHelper.loadListener.onFallback();

                if (getActivity() == null)
                    return;

                // Built only after the load, which is why setupSpinner and other callers check
                // bookmarkAdapter for null.
                bookmarkAdapter = new RecentAdapter(getActivity(), BookmarkFragment.this, bookmarks);
                if (bookmarkList != null)
                    bookmarkList.setAdapter(bookmarkAdapter);

                setCountVisible(bookmarks.size());
            }
        }.execute("");
    }

    /**
     * Whichever finishes last, this or the onCreate load, attaches bookmarkAdapter to
     * bookmarkList, so the list fills no matter the order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(LayoutIds.fragment_bookmark, container, false);

        emptyView = view.findViewById(ViewIds.empty_view);
        emptyImage = view.findViewById(ViewIds.empty_image);
        bookmarkList = view.findViewById(ViewIds.bookmark_list);
        pageList = view.findViewById(ViewIds.page_list);
        bookmarkList.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        bookmarkList.setLayoutManager(layoutManager);
        if (bookmarkAdapter != null) bookmarkList.setAdapter(bookmarkAdapter);

        pageList.setHasFixedSize(true);
        pageList.setLayoutManager(new LinearLayoutManager(getActivity()));

        emptyImage.setColorFilter(AppSettings.getPrimaryColor(getActivity()));
        // Until bookmarks has loaded the count is 0, so the empty view shows.
        setCountVisible(bookmarks != null ? bookmarks.size() : 0);
        return view;
    }

    /**
     * Binds the menu items that updateMenuItems toggles. The export item and the two set-dialog
     * items are left null when their feature is off, so updateMenuItems' null checks keep them
     * hidden. The spinner is built here because it replaces the action bar title as a custom view.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(MenuRes.fragment_bookmark, menu);

        sortItem = menu.findItem(ViewIds.action_sort);
        openItem = menu.findItem(ViewIds.action_add);
        refreshItem = menu.findItem(ViewIds.action_refresh);
        shareItem = menu.findItem(ViewIds.action_share);
        removeItem = menu.findItem(ViewIds.action_tts);
        bookmarkMenuItemA = menu.findItem(ViewIds.action_edit);
        bookmarkMenuItemB = menu.findItem(ViewIds.action_clear);
        bookmarkMenuItemC = menu.findItem(ViewIds.action_remove);
        bookmarkMenuItemD = menu.findItem(ViewIds.action_select_all);
        bookmarkMenuItemE = menu.findItem(ViewIds.sort_pages_id_desc);
        bookmarkMenuItemF = menu.findItem(ViewIds.sort_bookmarks_date_desc);

        // With export unsupported, the item is hidden here and exportItem stays null.
        if (AppSettings.isExportSupported(getContext()))
            exportItem = menu.findItem(ViewIds.action_export);
        else
            menu.findItem(ViewIds.action_export).setVisible(false);

        if (AppSettings.isPageVisible(getContext(), 10))
            quizItem = menu.findItem(ViewIds.action_training);
        else
            menu.findItem(ViewIds.action_training).setVisible(false);

        if (AppSettings.isPageVisible(getContext(), 12))
            trainingItem = menu.findItem(ViewIds.action_quiz);
        else
            menu.findItem(ViewIds.action_quiz).setVisible(false);

        // Brings the fresh items in line with the current selection state before the spinner is
        // set up.
        updateMenuItems();

        setupSpinner();

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Ends the action mode and runs clearPageList so that page state is reset after the fade-out.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        dismissActionMode();
        clearPageList();
    }

    /**
     * Sort groups are handled first, and only page sorts are saved to preferences, as column and
     * direction. The action items each call one helper, and super is called for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String sortColumn;
        String sortType;

        if (item.getGroupId() == ViewIds.group_sort_bookmarks)
        {
            item.setChecked(true);
            if (item.getItemId() == ViewIds.sort_bookmarks_date_desc)
            {
                sortBookmarks(0);
            }
            else if (item.getItemId() == ViewIds.sort_bookmarks_date_asc)
            {
                sortBookmarks(1);
            }
            else if (item.getItemId() == ViewIds.sort_bookmarks_title_desc)
            {
                sortBookmarks(2);
            }
            else
            {
                sortBookmarks(3);
            }
        }
        else if (item.getGroupId() == ViewIds.group_sort_pages)
        {
            item.setChecked(true);
            if (item.getItemId() == ViewIds.sort_pages_id_desc)
            {
                sortColumn = "bi_id";
                sortType = SortOrder.DESC;
                sortPages(0);
            }
            else if (item.getItemId() == ViewIds.sort_pages_id_asc)
            {
                sortColumn = "bi_id";
                sortType = SortOrder.ASC;
                sortPages(1);
            }
            else if (item.getItemId() == ViewIds.sort_pages_title_desc)
            {
                sortColumn = "ii_i_title";
                sortType = SortOrder.DESC;
                sortPages(2);
            }
            else
            {
                sortColumn = "ii_i_title";
                sortType = SortOrder.ASC;
                sortPages(3);
            }
            // Stored as a column name and SortOrder value, the same pair that the animated page
            // load resets to bi_id descending.
            AppSettings.setPreference(getContext(),
                "last_bookmark_sort_column",
                sortColumn);
            AppSettings.setPreference(getContext(),
                "last_bookmark_sort_type",
                sortType);
        }
        else if (item.getItemId() == ViewIds.action_export)
            exportAllPages();
        else if (item.getItemId() == ViewIds.action_tts)
            showTtsDialogForAll();
        else if (item.getItemId() == ViewIds.action_edit)
            showShareDialog();
        else if (item.getItemId() == ViewIds.action_clear)
        {
            if (selectedBookmark != null)
                confirmClearPages(selectedBookmark.id);
        }
        else if (item.getItemId() == ViewIds.action_remove)
        {
            if (selectedBookmark != null)
                confirmRemoveBookmark(selectedBookmark.id);
        }
        else if (item.getItemId() == ViewIds.action_select_all)
            selectAllPages();
        else if (item.getItemId() == ViewIds.action_refresh)
            refreshBookmarks();
        else if (item.getItemId() == ViewIds.action_add)
            openBackupDialog();
        else if (item.getItemId() == ViewIds.action_training)
            showTrainingDialog();
        else if (item.getItemId() == ViewIds.action_quiz)
            showQuizDialog();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the selected count as the action mode title, or ends the mode once nothing is
     * selected.
     */
    private void updateActionModeTitle()
    {
        if (pageAdapter == null) return;

        boolean hasItem = pageAdapter.selectedCount() > 0;

        if (hasItem && actionMode != null)
            actionMode.setTitle(String.valueOf(pageAdapter.selectedCount()));
        if (!hasItem && actionMode != null)
            actionMode.finish();
    }

    /**
     * Starts the action mode on the first selected item and redraws all rows so they show the
     * selection state. Unlike updateActionModeTitle, it never ends the mode when the count is
     * zero.
     */
    private void updateActionModeCount()
    {
        if (pageAdapter.selectedCount() > 0)
        {
            if (actionMode == null)
            {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
                pageAdapter.notifyDataSetChanged();
            }
            actionMode.setTitle(String.valueOf(pageAdapter.selectedCount()));
        }
    }

    /**
     * When a bookmark's pages are showing, it resets the spinner to entry 0, which swaps back to
     * the bookmark list through the listener, and returns false. Otherwise it returns true and
     * changes nothing.
     */
    @Override
    public boolean onBackPressedInSelection()
    {
        if (selectedBookmark != null)
        {
            if (pageSpinner != null)
                pageSpinner.setSelection(0);
            return false;
        }
        return true;
    }

    /**
     * Goes back to the bookmark list if needed, then sets every bookmark's count to 0 in memory
     * and redraws all rows.
     */
    @Override
    public void resetPageProgress()
    {
        if (bookmarks == null || bookmarkAdapter == null || pageSpinner == null)
            return;

        if (selectedBookmark != null)
            pageSpinner.setSelection(0);

        for (TimedItem item : bookmarks)
            item.count = 0;
        bookmarkAdapter.notifyItemRangeChanged(0, bookmarks.size());
    }

    /**
     * Empties the bookmark and page lists and leaves only the placeholder spinner entry. The size
     * is read before clear() so the removal notification covers the old rows.
     */
    @Override
    public void clearAll()
    {
        if (bookmarks == null || bookmarkAdapter == null || spinnerItems == null || spinnerAdapter == null || pageSpinner == null)
            return;

        int size = bookmarks.size();
        bookmarks.clear();
        bookmarkAdapter.notifyItemRangeRemoved(0, size);

        if (pages != null)
            pages.clear();

        spinnerItems.clear();
        spinnerItems.add(new SpinnerItem(-1, getString(StringIds.all_bookmarks)));
        spinnerAdapter.notifyDataSetChanged();
        pageSpinner.setSelection(0);
    }

    /**
     * Finds the page by a BaseItem built from the event's source id and sets its note flag; only
     * the page list of the showing bookmark is touched.
     */
    @Override
    public void onPageBookmarkSet(NoteItem event)
    {
        if (event == null) return;
        if (selectedBookmark == null || pages == null || pageAdapter == null || bookmarkAdapter == null)
            return;

        BaseItem newPage = new BaseItem(event.getSourceId());
        int index = pages.indexOf(newPage);
        if (index > -1)
        {
            pages.get(index).hasNote = true;
            pageAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Reverse of onPageBookmarkSet: clears the note flag on the matching page.
     */
    @Override
    public void onPageBookmarkCleared(NoteItem event)
    {
        if (event == null) return;
        if (selectedBookmark == null || pages == null || pageAdapter == null || bookmarkAdapter == null)
            return;

        BaseItem newPage = new BaseItem(event.getSourceId());
        int index = pages.indexOf(newPage);
        if (index > -1)
        {
            pages.get(index).hasNote = false;
            pageAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Clears the note flag on every loaded page, redrawing only the rows that had it set.
     */
    @Override
    public void clearPageMarks()
    {
        if (selectedBookmark == null || pages == null || pageAdapter == null || bookmarkAdapter == null)
            return;

        for (int i = 0; i < pages.size(); i++)
            if (pages.get(i).hasNote)
            {
                pages.get(i).hasNote = false;
                pageAdapter.notifyItemChanged(i);
            }
    }

    /**
     * Removes the page from the showing list and decrements the showing bookmark's count. Because
     * selectedBookmark is the same object held in bookmarks, the decrement already shows in that
     * row, and the notify at its index redraws it.
     */
    @Override
    public void onPageRemovedById(int pageId)
    {
        if (selectedBookmark == null || pages == null || pageAdapter == null || bookmarkAdapter == null)
            return;

        BaseItem page = new BaseItem(pageId);
        int index = pages.indexOf(page);
        if (index > -1)
        {
            pages.remove(index);
            pageAdapter.notifyDataSetChanged();

            selectedBookmark.count -= 1;
            bookmarkAdapter.notifyItemChanged(bookmarks.indexOf(selectedBookmark));
        }
    }

    /**
     * Lowers the bookmark's count even when the page list is not showing. The page itself is
     * removed only when that same bookmark is the one displayed.
     */
    @Override
    public void onPageRemoved(int bookmarkId, int pageId)
    {
        if (bookmarks == null || bookmarkAdapter == null)
            return;

        int index = bookmarks.indexOf(new TimedItem(bookmarkId));
        if (index > -1)
        {
            bookmarks.get(index).count -= 1;
            bookmarkAdapter.notifyItemChanged(index);
        }

        if (selectedBookmark == null || pages == null || pageAdapter == null)
            return;

        if (selectedBookmark.id == bookmarkId)
        {
            BaseItem page = new BaseItem(pageId);
            index = pages.indexOf(page);
            if (index > -1)
            {
                pages.remove(index);
                pageAdapter.notifyDataSetChanged();
            }
            setCountVisible(pages.size());
        }
    }

    /**
     * Sets the marked flag on the matching loaded page; onPageMarkedAgain does the same.
     */
    @Override
    public void onPageMarked(BaseItem event)
    {
        if (selectedBookmark == null || pages == null || pageAdapter == null || bookmarkAdapter == null) return;
        int index = pages.indexOf(event);
        if (index > -1)
        {
            pages.get(index).marked = true;
            pageAdapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onPageMarkedAgain(BaseItem event)
    {
        if (selectedBookmark == null || pages == null || pageAdapter == null || bookmarkAdapter == null) return;
        int index = pages.indexOf(event);
        if (index > -1)
        {
            pages.get(index).marked = true;
            pageAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Clears the marked flag on the matching loaded page.
     */
    @Override
    public void onPageUnmarked(BaseItem event)
    {
        if (selectedBookmark == null || pages == null || pageAdapter == null || bookmarkAdapter == null) return;
        int index = pages.indexOf(event);
        if (index > -1)
        {
            pages.get(index).marked = false;
            pageAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Puts the new bookmark at the top of bookmarks and at spinner position 1, just after the
     * placeholder. The empty view is updated only while the bookmark list is the active view.
     */
    @Override
    public void onBookmarkAdded(TimedItem event)
    {
        Log.v("lumo", "lumobookmark: addBookmark: 1." + event.label);
        if (bookmarks == null || bookmarkAdapter == null || spinnerItems == null || spinnerAdapter == null)
            return;
        Log.v("lumo", "lumobookmark: addBookmark: 2." + event.label);
        bookmarkList.scrollToPosition(0);
        bookmarks.add(0, event);
        bookmarkAdapter.notifyDataSetChanged();
        spinnerItems.add(1, new SpinnerItem(event.id, event.title));
        spinnerAdapter.notifyDataSetChanged();
        if (selectedBookmark == null)
            setCountVisible(bookmarks.size());
    }

    /**
     * If the bookmark is already listed its count goes up by one; otherwise it is inserted at the
     * top with count 1 and given a spinner entry. When that bookmark's pages are showing, the page
     * is added at the top with bookmarkItemId taken from event.id, so later deletes can address
     * it.
     */
    @Override
    public void onBookmarkPageAdded(ResultGroup event)
    {
        if (bookmarks == null || bookmarkAdapter == null || spinnerItems == null || spinnerAdapter == null)
            return;

        int index = bookmarks.indexOf(event.stats);
        if (index > -1)
        {
            bookmarks.get(index).count += 1;
            bookmarkAdapter.notifyItemChanged(index);
        }
        else
        {
            event.stats.count = 1;
            bookmarks.add(0, event.stats);
            bookmarkAdapter.notifyDataSetChanged();

            spinnerItems.add(1, new SpinnerItem(event.stats.id, event.stats.title));
            spinnerAdapter.notifyDataSetChanged();
        }
        if (selectedBookmark == null)
            setCountVisible(bookmarks.size());

        if (selectedBookmark == null || pages == null || pageAdapter == null || bookmarkAdapter == null)
            return;

        if (event.stats.id == selectedBookmark.id)
        {
            event.unit.bookmarkItemId = event.id;
            pages.add(0, event.unit);
            pageAdapter.notifyDataSetChanged();
            setCountVisible(pages.size());
        }
    }

    /**
     * Copies the new title, color and timestamp into the selected bookmark, the matching spinner
     * entry and the matching bookmark row. Each is found independently, so a missing entry in one
     * list does not stop the others from updating.
     */
    @Override
    public void onBookmarkUpdated(TimedItem event)
    {
        if (bookmarks == null || bookmarkAdapter == null || spinnerItems == null || spinnerAdapter == null)
            return;

        if (selectedBookmark != null && selectedBookmark.id == event.id)
        {
            selectedBookmark.color = event.color;
            selectedBookmark.title = event.title;
            selectedBookmark.timestamp = event.timestamp;
        }

        int index = spinnerItems.indexOf(new SpinnerItem(event.id, ""));
        if (index > -1)
        {
            spinnerItems.get(index).title = event.title;
            spinnerAdapter.notifyDataSetChanged();
        }

        index = bookmarks.indexOf(event);
        if (index > -1)
        {
            bookmarks.get(index).title = event.title;
            bookmarks.get(index).color = event.color;
            bookmarks.get(index).timestamp = event.timestamp;
            bookmarkAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Shows the empty view only when count is 0. It uses INVISIBLE rather than GONE, so the view
     * keeps its layout space.
     */
    public void setCountVisible(int count)
    {
        if (emptyView != null)
            emptyView.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Counts from the page adapter, so this only acts while a page list has been loaded.
     */
    @Override
    public void onListChanged()
    {
        if (pageAdapter != null)
            setCountVisible(pageAdapter.getItemCount());
    }

    /**
     * Rebuilds the spinner custom view on each resume.
     */
    @Override
    public void onResumeRefresh()
    {
        super.onResumeRefresh();
        setupSpinner();
    }

    /**
     * Redraws both lists after a display-mode change, and the page list only while a bookmark is
     * showing.
     */
    @Override
    public void refreshAdapters()
    {
        if (bookmarkAdapter != null && bookmarks != null)
        {
            bookmarkAdapter.refreshDisplayMode();
            bookmarkAdapter.notifyItemRangeChanged(0, bookmarks.size());
        }

        if (selectedBookmark != null && pageAdapter != null && pages != null)
        {
            pageAdapter.refreshDisplayMode();
            pageAdapter.notifyItemRangeChanged(0, pages.size());
        }
    }

    /**
     * Maps the clicked row to its spinner entry by id, because sorting can reorder bookmarks
     * without reordering spinnerItems. For example, if row 0 holds id 3 and id 3 sits at spinner
     * entry 2, entry 2 is selected. Setting it fires the spinner listener, which loads the pages.
     */
    @Override
    public void onRowClick(int index)
    {
        if (pageSpinner == null) return;

        if (host != null) host.expandToolbar(true, true);
        TimedItem item = bookmarks.get(index);
        index = spinnerItems.indexOf(new SpinnerItem(item.id, ""));
        if (index > -1)
        {
            pageSpinner.setSelection(index);
        }
    }

    /**
     * An index outside the loaded pages is ignored. The selected bookmark is saved as the last
     * source before the host opens the page.
     */
    @Override
    public void onItemClick(int index)
    {
        if (pages == null || index >= pages.size() || index < 0) return;
        BaseItem item = pages.get(index);
        if (item == null) return;

        if (selectedBookmark != null)
            AppSettings.setLastBookmarkSource(getContext(), selectedBookmark.id);
        host.openItem(item.id, setupList());
    }

    /**
     * Deletes the store row itemId. The first argument is what the selection and event use to
     * identify the page; deleteSelectedPages passes the page id there. The count is set to
     * pages.size() - 1 because the caller removes the page afterwards, clamped at 0: with 1 page
     * it becomes 0, and with 0 pages it stays 0. It returns -1 when no bookmark is selected.
     */
    @Override
    public long deleteItem(int bookmarkId, int itemId, boolean checkSelection)
    {
        if (selectedBookmark == null) return -1;

        long val = dbHelper.deleteBookmarkItem(itemId);

        if (val > 0)
        {
            host.postEvent(new AppEvents.BookmarkItemRemoved(setupList(), selectedBookmark.id, bookmarkId));
            // Only when the caller asks, and only during an action mode, is the deleted page
            // dropped from the selection and the title or mode updated.
            if (checkSelection && actionMode != null && pageAdapter.getSelectedUnits() != null && pageAdapter.getSelectedUnits().size() > 0 && pageAdapter.getSelectedUnits().contains(new BaseItem(bookmarkId)))
            {
                pageAdapter.getSelectedUnits().remove(new BaseItem(bookmarkId));
                updateActionModeTitle();
            }
            int index = bookmarks.indexOf(selectedBookmark);
            if (index > -1)
            {
                bookmarks.get(index).count = pages.size() - 1 < 0 ? 0 : pages.size() - 1;
                bookmarkAdapter.notifyItemChanged(index);
            }
        }
        return val;
    }

    /**
     * Toggles the row's selection, starts the action mode on the first selected item and ends it
     * when none remain; the title then shows the current count. A state without a unit, or no page
     * adapter yet, is ignored.
     */
    @Override
    public void onItemLongPress(SelectionAdapter.SelectionState state)
    {
        if (state.unit == null) return;
        if (pageAdapter == null) return;
        pageAdapter.toggleSelection(state);
        boolean hasItem = pageAdapter.selectedCount() > 0;

        if (hasItem && actionMode == null)
        {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            pageAdapter.notifyDataSetChanged();
        }
        else if (!hasItem && actionMode != null)
            actionMode.finish();

        if (actionMode != null)
            actionMode.setTitle(String.valueOf(pageAdapter.selectedCount()));
    }

    /**
     * Check changes count as selection toggles only while an action mode is already active;
     * otherwise a long press is needed first.
     */
    @Override
    public void onCheckChanged(SelectionAdapter.SelectionState state)
    {
        if (actionMode != null)
            onItemLongPress(state);
    }


    /**
     * Builds the page action-mode menu and sends its clicks to the bulk helpers above. Creating
     * and destroying the mode tells the host so it can update its toolbar.
     */
    private class ActionModeCallback implements ActionMode.Callback
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // TTS, mark-read, bookmark and export entries are hidden when their feature checks
            // fail; delete always stays.
            mode.getMenuInflater().inflate(MenuRes.page_action_mode, menu);
            if (!AppSettings.isTtsSupported(getActivity()))
                menu.findItem(ViewIds.action_mode_tts).setVisible(false);
            if (!AppSettings.isPageVisible(getContext(), 3))
                menu.findItem(ViewIds.action_mode_mark_read).setVisible(false);
            if (!AppSettings.isPageVisible(getContext(), 5))
                menu.findItem(ViewIds.action_mode_bookmark).setVisible(false);
            if (!AppSettings.isExportSupported(getActivity()))
                menu.findItem(ViewIds.action_mode_export).setVisible(false);

            host.setActionModeActive(true);
            host.updateToolbar();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            int id = item.getItemId();
            if (id == ViewIds.action_mode_bookmark)
            {
                addSelectedToBookmarkSet();
            }
            else if (id == ViewIds.action_mode_mark_read)
            {
                markSelectedAsRead();
            }
            else if (id == ViewIds.action_mode_tts)
            {
                showTtsDialogForSelection();
            }
            else if (id == ViewIds.action_mode_delete)
            {
                deleteSelectedPages();
            }
            else if (id == ViewIds.action_mode_export)
            {
                exportSelectedPages();
            }
            // Every click counts as handled, including ids not listed above.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // The menu is never changed after creation, so nothing needs updating here.
            return false;
        }

        /**
         * Clears the selection and sets actionMode to null, so the next long press starts a new
         * mode.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            host.setActionModeActive(false);
            host.updateToolbar();
            if (pageAdapter != null)
                pageAdapter.clearSelection();

            if (actionMode != null)
                actionMode = null;
        }
    }

    /**
     * Equality and hash use the id only, so a probe SpinnerItem with an empty title finds the real
     * entry. The placeholder uses id -1.
     */
    private class SpinnerItem
    {
        public int id;
        public String title;

        SpinnerItem(int _id, String _title)
        {
            id = _id;
            title = _title;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SpinnerItem that = (SpinnerItem) o;

            return id == that.id;
        }

        @Override
        public int hashCode()
        {
            return id;
        }
    }
}
