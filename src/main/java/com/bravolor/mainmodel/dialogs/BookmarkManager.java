/*
 * Lets the user choose which bookmark folders one or more items belong to, and create new folders,
 * inside a full-screen dialog. onCreate loads every folder on a background task. For a single item
 * it moves the folders that already hold it to the top and pre-selects them. From then on the
 * adapter's selected ids track the user's choices and set the count on the save button. apply()
 * writes the changes on another background task, mirrors each change to the hosting ComponentBox
 * activity on the UI thread, then calls the Listener and dismisses.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.BookmarkItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookmarkManager extends DialogFragment implements
        BookmarkManagerAdapter.Listener, View.OnClickListener, ColorPickerDialogListener {

    /**
     * Argument keys that newInstance writes and onCreate reads back.
     */
    public static String KEY_ID = "item_key_id";
    public static String KEY_ACTION_TYPE = "action_type";
    DatabaseHelper databaseHelper;
    /**
     * Ids of the items being bookmarked; ADD_ITEM uses only the first and needs exactly one.
     */
    int[] itemIds;
    /**
     * Every folder in display order; the adapter shows this same list, so each insert here is
     * followed by a notify call on the adapter.
     */
    List<Bookmark> bookmarks;
    /**
     * Folders that already hold the single item in ADD_ITEM mode, and null otherwise; apply()
     * compares the selection against it to decide what to add and what to remove.
     */
    List<Bookmark> itemBookmarks;
    ACTION_TYPE actionType;
    ComponentBox componentBox;
    private Listener listener;
    RecyclerView recyclerView;
    BookmarkManagerAdapter adapter;
    ImageView colorIndicator;
    EditText nameField;
    Button saveButton;
    /**
     * Colour for the next folder create() makes; it starts random, changes through the picker and
     * is rerolled after each create.
     */
    int color;

    /**
     * The action type travels as its enum name and is parsed back with valueOf in onCreate, so the
     * enum names must match what is stored.
     */
    public static BookmarkManager newInstance(int itemIds[], ACTION_TYPE actionType) {
        BookmarkManager fragment = new BookmarkManager();
        Bundle args = new Bundle();
        args.putIntArray(KEY_ID, itemIds);
        args.putString(KEY_ACTION_TYPE, actionType.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        this.color = color;
        colorIndicator.setColorFilter(color);
    }

    @Override
    public void onClick(View v) {
        // The colour box opens the picker, create adds a folder, button3 closes without saving,
        // and button2 (the save button) runs apply().
        if (v.getId() == R.id.colorbox_layout) {
            colorPicker();
        } else if (v.getId() == R.id.create) {
            create();
        } else if (v.getId() == R.id.button3) {
            dismiss();
        } else if (v.getId() == R.id.button2) {
            apply();
        }
    }

    @Override
    public void onBookmarkClicked(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int selectedItemCount) {
        updateSaveButtonText();
    }

    public interface Listener {
        void onAcceptedEvent();
    }

    /**
     * ADD_ITEM edits one item's folders, both adding and removing; ADD_ITEMS only adds several
     * items to the selected folders.
     */
    public enum ACTION_TYPE {
        ADD_ITEM, ADD_ITEMS
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        if (getArguments() != null) {
            itemIds = getArguments().getIntArray(KEY_ID);
            actionType = ACTION_TYPE.valueOf(getArguments().getString(KEY_ACTION_TYPE));
        }

        // The load runs before super.onCreate and can finish before or after onCreateDialog. So
        // both places attach the adapter to recyclerView if the other has already run.
        new GetItemsAsysn() {
            @Override
            protected String doInBackground(String... strings) {
                bookmarks = databaseHelper.getBookmarks();

                // Sorting by membership applies only when editing exactly one item that already
                // sits in at least one folder.
                if (actionType == ACTION_TYPE.ADD_ITEM && itemIds != null && itemIds.length == 1) {
                    itemBookmarks = databaseHelper.getItemBookmarks(itemIds[0]);
                    if (itemBookmarks.size() > 0) {
                        // bookmarks that already contain the item come first
                        Collections.sort(bookmarks, new Comparator<Bookmark>() {
                            @Override
                            public int compare(Bookmark o1, Bookmark o2) {
                                // contains relies on Bookmark's equality, and Collections.sort is
                                // stable, so folders keep their loaded order within each group.
                                boolean flag0 = itemBookmarks.contains(o1);
                                boolean flag1 = itemBookmarks.contains(o2);
                                if (flag0 && flag1) {
                                    return 0;
                                } else if (!flag0 && !flag1) {
                                    return 0;
                                } else if (flag1) {
                                    return 1;
                                } else if (flag0) {
                                    return -1;
                                }
                                return 0;
                            }
                        });
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String str) {
                super.onPostExecute(str);
                // If the fragment was detached during the load or the query gave null, no adapter
                // is built.
                if (getActivity() != null && bookmarks != null) {
                    adapter = new BookmarkManagerAdapter(getContext(), BookmarkManager.this, bookmarks);
                    adapter.setAddingModeEnabled(true);
                    if (recyclerView != null)
                        recyclerView.setAdapter(adapter);
                    if (itemBookmarks != null && itemBookmarks.size() > 0) {
                        // Pre-checking these folders makes the initial selection equal
                        // itemBookmarks, so apply() finds no change unless the user toggles
                        // something.
                        for (Bookmark b : itemBookmarks) {
                            adapter.getSelectedIds().put(b.id, true);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    updateSaveButtonText();
                }
            }
        }.execute("");

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.BOOKMARK_MANAGER, AnalyticHelper.ACTION.LAUNCH, getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.bookmark_manager, null);
        // The cast throws ClassCastException if the host activity does not implement ComponentBox.
        componentBox = (ComponentBox) getActivity();

        recyclerView = v.findViewById(R.id.recycler_view);
        colorIndicator = v.findViewById(R.id.colorbox);
        nameField = v.findViewById(R.id.bookmark_name);
        saveButton = v.findViewById(R.id.button2);
        v.findViewById(R.id.button3).setOnClickListener(this);
        v.findViewById(R.id.create).setOnClickListener(this);
        v.findViewById(R.id.colorbox_layout).setOnClickListener(this);
        saveButton.setOnClickListener(this);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Attached here only when the background load finished before the view was built.
        if (adapter != null)
            recyclerView.setAdapter(adapter);
        // Each build of the view picks a fresh random colour; updateSaveButtonText has no effect
        // yet unless the load has already made the adapter.
        color = BookmarkManager .getRandomColor();
        colorIndicator.setColorFilter(color);
        updateSaveButtonText();
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog fills the whole screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    private void colorPicker() {
        ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                .setShowAlphaSlider(false)
                .setColor(color)
                .create();
        dialog.setColorPickerDialogListener(BookmarkManager.this);
        // Showing is skipped when the activity is gone or finishing; any exception from show is
        // logged to Crashlytics and the picker simply does not appear.
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getActivity().getSupportFragmentManager(), "color-picker-dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    private void create() {
        // Without the loaded list and adapter there is nowhere to insert the folder, so nothing
        // happens.
        if (bookmarks == null || adapter == null) return;
        if (nameField.getText().toString().trim().isEmpty()) {
            nameField.setError(getString(R.string.action_empty_field_error));
            return;
        }
        // Folder names are unique, as SimpleBookmarkManager keeps them.
        if (databaseHelper.bookmarkAlreadyExists(nameField.getText().toString().trim(), 0)) {
            nameField.setError(getString(R.string.bookmark_name_already_exists));
            return;
        }
        final Bookmark bookmark = new Bookmark();
        bookmark.title = nameField.getText().toString().trim();
        bookmark.color = color;
        bookmark.itemsCount = 0;
        // Creation time in whole seconds since the epoch, cast to int.
        bookmark.createDate = (int) (System.currentTimeMillis() / 1000);

        // A negative id from the insert means it failed; the list and the selection are then left
        // unchanged.
        int id = (int) databaseHelper.addBookmark(bookmark);
        if (id < 0) return;
        bookmark.id = id;

        // Inserted at position 0 and selected, so the new folder shows at the top and is included
        // in the next apply(). The selection is set before notifyItemInserted so the row binds as
        // checked.
        bookmarks.add(0, bookmark);
        recyclerView.scrollToPosition(0);
        adapter.getSelectedIds().put(bookmark.id, true);
        updateSaveButtonText();
        adapter.notifyItemInserted(0);

        if (componentBox != null)
            componentBox.addBookmark(6, bookmark);

        // Clearing the name and rerolling the colour lets the next folder start fresh.
        nameField.setText("");

        color = getRandomColor();
        colorIndicator.setColorFilter(color);
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.BOOKMARK, AnalyticHelper.ACTION.NEW, getContext());
    }

    private void apply() {
        // A name still typed in the field becomes a folder first, so pressing save keeps it.
        // create() runs synchronously here, before the background task reads the selection.
        if (!nameField.getText().toString().trim().isEmpty()) {
            create();
        }
        if (actionType == ACTION_TYPE.ADD_ITEMS) {
            new GetItemsAsysn() {
                @Override
                protected String doInBackground(String... strings) {
                    boolean successful = false;

                    // Every item id is added to every selected folder found in bookmarks. A folder
                    // is located by building a Bookmark from its id and matching it through
                    // Bookmark's equality in indexOf. successful turns true whenever a selected
                    // folder is found, whatever addBookmarkWithItem returns.
                    for (int id : itemIds) {
                        List<BookmarkItem> bookmarkItems = new ArrayList<>();
                        for (int i = 0; i < adapter.getSelectedIds().size(); i++) {
                            int listId = adapter.getSelectedIds().keyAt(i);
                            int indexOf = bookmarks.indexOf(new Bookmark((float) listId));
                            if (indexOf >= 0) {
                                Bookmark bookmark = bookmarks.get(indexOf);
                                BookmarkItem bookmarkItem = new BookmarkItem();
                                bookmarkItem.bookmark = bookmark;
                                bookmarkItem.item = new DictItem(id);
                                if (databaseHelper.addBookmarkWithItem(bookmarkItem)) {
                                    bookmarkItems.add(bookmarkItem);
                                }
                                successful = true;
                            }
                        }
                        // ComponentBox updates are posted to the UI thread because doInBackground
                        // runs off it; they are skipped if the fragment has been detached.
                        for (final BookmarkItem bookmarkItem : bookmarkItems) {
                            Activity activity = getActivity();
                            if (activity == null) continue;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (componentBox != null && bookmarkItem != null)
                                        componentBox.addBookmarkItem(6, bookmarkItem);
                                }
                            });
                        }
                    }
                    // Any non-null string tells onPostExecute that something matched; null means
                    // no selected folder was found.
                    return successful ? " " : null;
                }

                @Override
                protected void onPostExecute(String str) {
                    if (str != null && getContext() != null) {
                        Toast.makeText(getContext(), R.string.messages_successfully_added, Toast.LENGTH_SHORT).show();
                        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.BOOKMARK, AnalyticHelper.ACTION.ADD_ITEMS, getContext());
                    }
                    // The listener call and dismiss happen whether or not anything was written.
                    if (listener != null)
                        listener.onAcceptedEvent();
                    dismiss();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else if (actionType == ACTION_TYPE.ADD_ITEM) {
            // If the initial load has not finished, apply() returns here and the dialog stays
            // open.
            if (itemBookmarks == null || adapter == null) return;
            if (itemIds == null || itemIds.length != 1) return;

            new GetItemsAsysn() {
                @Override
                protected String doInBackground(String... strings) {
                    boolean successful = false;
                    int id = itemIds[0];
                    List<BookmarkItem> bookmarkItems = new ArrayList<>();
                    for (int i = 0; i < adapter.getSelectedIds().size(); i++) {
                        int listId = adapter.getSelectedIds().keyAt(i);
                        // Folders that already held the item are skipped, so only new memberships
                        // are inserted.
                        if (itemBookmarks.contains(new Bookmark((float) listId))) continue;
                        int indexOf = bookmarks.indexOf(new Bookmark((float) listId));
                        if (indexOf >= 0) {
                            Bookmark bookmark = bookmarks.get(indexOf);
                            BookmarkItem bookmarkItem = new BookmarkItem();
                            bookmarkItem.bookmark = bookmark;
                            bookmarkItem.item = new DictItem(id);
                            if (databaseHelper.addBookmarkWithItem(bookmarkItem)) {
                                successful = true;
                                bookmarkItems.add(bookmarkItem);
                            }
                        }
                    }
                    for (final BookmarkItem bookmarkItem : bookmarkItems) {
                        if(getActivity() == null) continue;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (componentBox != null && bookmarkItem != null)
                                    componentBox.addBookmarkItem(6, bookmarkItem);
                            }
                        });
                    }
                    // This second pass removes the item from folders that held it but are no
                    // longer selected. Each removal also updates ComponentBox on the UI thread.
                    for (final Bookmark bookmark : itemBookmarks) {
                        if (!adapter.getSelectedIds().get(bookmark.id)) {
                            if (databaseHelper.deleteBookmarkItem(bookmark.id, id) > 0) {
                                successful = true;
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (componentBox != null)
                                                componentBox.deleteBookmarkItem(6, bookmark.id, itemIds[0]);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    return successful ? " " : null;
                }

                @Override
                protected void onPostExecute(String str) {
                    if (str != null && getContext() != null) {
                        Toast.makeText(getContext(), R.string.messages_successfully_saved, Toast.LENGTH_SHORT).show();
                        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.BOOKMARK, AnalyticHelper.ACTION.ADD_ITEM, getContext());
                    }
                    if (listener != null)
                        listener.onAcceptedEvent();
                    dismiss();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    /**
     * A folder made elsewhere (SimpleBookmarkManager) while this dialog is open: it goes to the
     * top of the list, selected, as one made here by create().
     */
    public void onNewBookmarkAdded(Bookmark bookmark) {
        // Ids of zero or below are ignored, as are calls that arrive before the initial load has
        // built the adapter.
        if (bookmarks == null || adapter == null || bookmark == null || bookmark.id <= 0) return;
        bookmarks.add(0, bookmark);
        adapter.getSelectedIds().put(bookmark.id, true);
        adapter.notifyItemInserted(0);
        if (recyclerView != null) recyclerView.scrollToPosition(0);
        updateSaveButtonText();
    }

    /**
     * A folder renamed or recoloured elsewhere (SimpleBookmarkManager): its row shows the new
     * title and colour.
     */
    public void updateBookmarkInfo(Bookmark bookmark) {
        if (bookmarks == null || adapter == null || bookmark == null) return;
        // The folder is found through Bookmark's equality. Title and colour are copied onto the
        // existing instance, so its position and selection stay as they were.
        int index = bookmarks.indexOf(bookmark);
        if (index < 0) return;
        bookmarks.get(index).title = bookmark.title;
        bookmarks.get(index).color = bookmark.color;
        adapter.notifyItemChanged(index);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void updateSaveButtonText() {
        if (adapter != null && saveButton != null) {
            // With 3 folders selected the button shows the save text followed by " (3)"; with none
            // it shows the save text alone.
            String text = adapter.getSelectedIds().size() == 0 ? getString(R.string.save) :
                    (getString(R.string.save) + " (" + adapter.getSelectedIds().size() + ")");
            saveButton.setText(text);
        }
    }

    @ColorInt
    public static int getRandomColor() {
        // Math.random()*100 lies in [0, 100); taking the remainder by the array length keeps it in
        // range, and the cast truncates it to an index. For example, 57.3 with a 10-entry array
        // gives 7.3, which becomes index 7.
        return ColorPickerDialog.MATERIAL_COLORS[(int)((Math.random()*100) %
                ColorPickerDialog.MATERIAL_COLORS.length)];
    }
}
