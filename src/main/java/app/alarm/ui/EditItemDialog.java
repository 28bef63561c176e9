/*
 * A full-screen dialog for adding a new item or editing an existing one. It has a title field, a
 * content field and toolbar buttons that wrap the selected content in HTML tags. onCreate reads
 * the arguments packed by newInstance, loads the item from BackupStore in UPDATE mode and settles
 * the language id. onCreateDialog then inflates the layout, fills the fields from that state and
 * wires the listeners, so it depends on onCreate having run first. Clicks go through onClick to
 * the language menu, the delete or restore confirmations, the category picker, or saving, which
 * picks updateItem or addItem by mode; outcomes go to the optional ItemListener or ItemCallback.
 */
package app.alarm.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.BaseItem;
import model.CategoryItem;
import app.model.SimpleTextWatcher;

import com.bravolor.mainmodel.custom.DialogTitle;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BackupStore;
import com.bravolor.mainmodel.helper.Helper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import analytics.Analytics;

import processing.TextProcessor;

import adapters.CategoryAdapter;

import logging.Logger;

import icons.IconLoader;

import java.util.ArrayList;
import java.util.List;

import res.LayoutIds;
import res.MenuRes;
import res.StringIds;
import res.ViewIds;

/**
 * One onClick handler serves the language selector, delete, restore, save and category buttons,
 * which onCreateDialog all register with this.
 */
public class EditItemDialog extends DialogFragment implements OnClickListener {
    /**
     * Argument key for the item id; newInstance writes it and onCreate reads it back.
     */
    public static String KEY_ID = "item_edit_key_id";

    /**
     * Argument key for the mode, which is stored as the enum constant's name string.
     */
    public static String KEY_ACTION_TYPE = "item_edit_key_action_type";

    public static String KEY_TITLE = "item_edit_key_title";

    public static String KEY_LANG_TYPE = "item_edit_key_lang_type";

    /**
     * KEY_LANG_ID and KEY_LANG_ID_CHANGED are used only in the saved instance state bundle, not in
     * the arguments.
     */
    public static String KEY_LANG_ID = "item_edit_lang_id";

    public static String KEY_LANG_ID_CHANGED = "item_edit_lang_id_changed";

    /**
     * Stored by name and parsed with valueOf in onCreate, so renaming a constant breaks dialogs
     * restored from old arguments.
     */
    public enum Mode {ADD, UPDATE}

    /**
     * itemId, mode, langType and title are copied from the arguments in onCreate; itemId matters
     * only in UPDATE mode, and a langType below 0 falls back to language 0.
     */
    int itemId;
    Mode mode;
    int langType;
    String title;

    LinearLayout langContainer;

    TextView langLabel;
    EditText contentInput;
    EditText titleInput;

    /**
     * Set in onCreate and used for every read and write of items and categories.
     */
    BackupStore dataManager;

    /**
     * Loaded only in UPDATE mode; in ADD mode it stays null, which is why confirmDelete and
     * confirmRestore just dismiss when it is null.
     */
    BaseItem item;

    LinearLayout menuAnchor;
    DialogTitle dialogTitle;

    /**
     * 0 selects the first language and 1 the second; onCreateDialog picks the short label from
     * this value.
     */
    int langId;
    /**
     * Becomes true once the user picks a language different from the current one and is never
     * reset, so onCreate prefers the saved langId over the item's or argument's language.
     */
    boolean langIdChanged;
    Button deleteButton;
    Button restoreButton;
    Button saveButton;
    /**
     * Set by onCategorySelected; null means nothing is chosen, and addItem refuses to save in
     * category mode while it is null.
     */
    CategoryAdapter.CategoryItem selectedCategory;
    TextView categoryLabel;
    View categoryButton;


    /**
     * listener receives add outcomes and callback receives update, edit, delete and restore
     * outcomes; both are optional and null-checked before every call.
     */
    ItemListener listener;
    ItemCallback callback;

    /**
     * Creates an unsaved category from the search text with id 0 and true as its third constructor
     * argument; entries built from stored categories pass false. The category is only stored when
     * addItem later calls addCategory.
     */
    private static void createCategory(EditText searchInput, CategoryAdapter adapter, View v) {
        ArrayList<CategoryAdapter.CategoryItem> items = new ArrayList<>();
        CategoryAdapter.CategoryItem item = new CategoryAdapter.CategoryItem(0, searchInput.getText().toString(), true);
        items.add(item);
        // Clearing the search text fires the text watcher, which refills the adapter with every
        // category because any title starts with the empty string. setItems must therefore come
        // after this line, or the watcher would overwrite the single new entry.
        searchInput.setText("");
        adapter.setSelected(item);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }


    /**
     * Builds the dialog with its arguments so the framework can recreate it with the same values.
     */
    public static EditItemDialog newInstance(int itemId, String title, int langType, Mode mode) {
        EditItemDialog newDialog = new EditItemDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, itemId);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_ACTION_TYPE, mode.toString());
        args.putInt(KEY_LANG_TYPE, langType);
        newDialog.setArguments(args);

        return newDialog;
    }

    public EditItemDialog() {
        // Runs on each construction, including when the framework recreates the fragment through
        // this no-argument constructor.
        Analytics.log(Analytics.Screen.EDIT, Analytics.Action.SHOWED, getContext());
    }

    /**
     * Only user-created items may be deleted; for missing or built-in items the dialog just
     * closes. The confirmation hands its click to deleteItem.
     */
    private void confirmDelete() {
        if (item == null) {
            dismiss();
            return;
        }
        if (!item.userCreated) {
            dismiss();
            return;
        }
        Helper.showConfirmDialog(StringIds.confirmDeleteItem, 0, getContext(), true, false, (di, which) -> deleteItem(di, which));
    }

    /**
     * Restore only applies to items flagged as modified; otherwise the dialog closes without
     * asking.
     */
    private void confirmRestore() {
        if (item == null) {
            dismiss();
            return;
        }
        if (!item.modified) {
            dismiss();
            return;
        }
        Helper.showConfirmDialog(StringIds.confirmRestoreItem, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The dialog is dismissed after the attempt whether restoring succeeded or failed;
                // callback is told only on success.
                if (dataManager.restoreItem(item.id)) {
                    Toast.makeText(getContext(), StringIds.itemRestored, Toast.LENGTH_SHORT).show();
                    if (callback != null)
                        callback.onItemRestored(item);
                    Analytics.log(Analytics.Screen.EDIT, Analytics.Action.RESTORED, getContext());
                } else {
                    Toast.makeText(getContext(), StringIds.operationFailed, Toast.LENGTH_SHORT).show();
                }
                dismiss();
            }
        });
    }

    // when press done, this is called
    private void saveItem() {
        // UPDATE goes to updateItem; ADD, and a null mode, go to addItem.
        if (mode == Mode.UPDATE) {
            updateItem();
        } else {
            addItem();
        }
    }

    private void setupBoldButton(View button) {
        ImageButton boldButton = (ImageButton) button;
        boldButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection, start equals end and an empty tag pair is inserted at the
                // cursor.
                int start1 = contentInput.getSelectionStart();
                int end1 = contentInput.getSelectionEnd();
                CharSequence selectedWord = contentInput.getText().subSequence(start1, end1);
                // For "hello world" with "world" selected (6 to 11), the result is "hello
                // <b>world</b>".
                String w = "<b>" + selectedWord + "</b>";

                try {
                    StringBuilder tt = new StringBuilder(contentInput.getText());
                    tt.delete(start1, end1);
                    tt.insert(start1, w);

                    // Setting a plain String drops any spans, so the markup stays in the field as
                    // literal tag text until it is rendered elsewhere.
                    contentInput.setText(tt.toString());
                    // 7 is the length of "<b>" plus "</b>", so the cursor lands just after the
                    // closing tag: 11 + 7 = 18 in the example above, which equals the new length.
                    // The min keeps it in range.
                    int cursorPosition = end1 + 7;
                    contentInput.setSelection(Math.min(cursorPosition, tt.length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        // long pressing button to show help
        boldButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press shows a short hint toast, and returning true stops a normal click
                // from also firing.
                Toast.makeText(getActivity(), StringIds.boldHelp, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void setupHelpButton(View helpButton) {
        ImageButton help_button = (ImageButton) helpButton;
        help_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showHelp();
            }
        });
    }

    private void setupItalicButton(View button) {
        ImageButton italicButton = (ImageButton) button;
        italicButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int start1 = contentInput.getSelectionStart();
                int end1 = contentInput.getSelectionEnd();
                CharSequence selectedWord = contentInput.getText().subSequence(start1, end1);
                // Same wrapping as the bold button; "<i>" and "</i>" also total 7 characters, so
                // the cursor offset below holds.
                String w = "<i>" + selectedWord + "</i>";

                try {
                    StringBuilder tt = new StringBuilder(contentInput.getText());
                    tt.delete(start1, end1);
                    tt.insert(start1, w);

                    contentInput.setText(tt.toString());
                    // 3 + 4 tag characters put the cursor right after "</i>", clamped to the text
                    // length.
                    int cursorPosition = end1 + 7;
                    contentInput.setSelection(Math.min(cursorPosition, tt.length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // long pressing button to show help
        italicButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getActivity(), StringIds.italicHelp, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void setupLinkButton(View button) {
        ImageButton linkButton = (ImageButton) button;
        linkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link address is asked for in a separate dialog, which does the wrapping
                // itself.
                showLinkDialog();
            }
        });
    }

    private void setupUnderlineButton(View button) {
        ImageButton underLineButton = (ImageButton) button;
        underLineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int start1 = contentInput.getSelectionStart();
                int end1 = contentInput.getSelectionEnd();
                CharSequence selectedWord = contentInput.getText().subSequence(start1, end1);
                // "<u>" and "</u>" also total 7 characters, so the same +7 cursor offset places
                // the cursor after the closing tag.
                String w = "<u>" + selectedWord + "</u>";

                try {
                    StringBuilder tt = new StringBuilder(contentInput.getText());
                    tt.delete(start1, end1);
                    tt.insert(start1, w);

                    contentInput.setText(tt.toString());
                    int cursorPosition = end1 + 7;
                    contentInput.setSelection(Math.min(cursorPosition, tt.length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // long pressing button to show help
        underLineButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getActivity(), StringIds.underlineHelp, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Shows all stored categories in a searchable list with a create button; only the positive
     * button commits a choice, through onCategorySelected.
     */
    private void showCategoryPicker() {
        if (getContext() == null)
            return;
        final CategoryAdapter adapter = new CategoryAdapter();

        List<BaseItem> categories = dataManager.getItems(CategoryItem.getInstance());
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getContext());
        dialog.setTitle("Select category or create");
        // The adapter is captured here so onCategorySelected reads whatever entry is selected in
        // it when the button is pressed.
        dialog.setPositiveButton(StringIds.categorySelect, (dialog1, which) -> onCategorySelected(adapter, dialog1, which));

        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(LayoutIds.categoryPickerDialog, null);
        dialog.setView(convertView);
        Dialog d = dialog.create();

        final EditText searchInput = convertView.findViewById(ViewIds.categorySearchInput);
        RecyclerView rv = convertView.findViewById(ViewIds.categoryList);
        View emptyView = convertView.findViewById(ViewIds.categoryView);
        Button button = convertView.findViewById(ViewIds.createCategoryButton);
        // to filter and display the data according to the search text
        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When user changed the Text
                // filter the data from the list according to the text and call notifyDataSetChanged
                ArrayList<CategoryAdapter.CategoryItem> output = new ArrayList<>();
                for (BaseItem item :
                        categories) {
                    // A category matches when its title starts with the query, or contains a space
                    // followed by it, case-insensitively. "Home Work" matches "wo" through " wo"
                    // but not "ork".
                    if (item.title.toLowerCase().startsWith("" + s.toString().toLowerCase()) || item.title.toLowerCase().contains(" " + s.toString().toLowerCase()))
                        output.add(new CategoryAdapter.CategoryItem(item.id, item.title, false));
                }
                adapter.setItems(output);
                adapter.notifyDataSetChanged();
                // The empty view appears only when filtering leaves no categories.
                emptyView.setVisibility(output.size() == 0 ? View.VISIBLE : View.GONE);
            }
        });
        button.setOnClickListener(v -> createCategory(searchInput, adapter, v));
        // The initial list holds every category unfiltered; the empty view's visibility is changed
        // only by the text watcher.
        final ArrayList<CategoryAdapter.CategoryItem> output = new ArrayList<>();
        for (BaseItem item :
                categories) {
            output.add(new CategoryAdapter.CategoryItem(item.id, item.title, false));
        }
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter.setItems(output);
        rv.setAdapter(adapter);
        d.show();
    }

    private void showHelp() {
        // The help text is an HTML string resource, parsed into styled text for the message.
        String templete = getActivity().getResources().getString(StringIds.editorHelpHtml);
        Spanned sp;

        // From API 24 the fromHtml overload with a mode flag is used; older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            sp = Html.fromHtml(templete, Html.FROM_HTML_MODE_LEGACY);
        }else{
            sp =Html.fromHtml(templete);
        }
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(StringIds.editorHelpTitle)
                .setMessage(sp)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * The menu's first two entries are relabeled with the configured language titles and flag
     * icons looked up by each language's country code.
     */
    private void showLangMenu() {
        PopupMenu popup = new PopupMenu(getActivity(), menuAnchor);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(MenuRes.languageMenu, popup.getMenu());
        if (popup.getMenu().getItem(0) != null) {
            popup.getMenu().getItem(0).setTitle(AppSettings.getFirstLanguageTitle(getContext()));
            popup.getMenu().getItem(0).setIcon(IconLoader.getIcon(getContext(), AppSettings.getFirstLanguageCountryCode(getContext())));
        }

        if (popup.getMenu().getItem(1) != null) {
            popup.getMenu().getItem(1).setTitle(AppSettings.getSecondLanguageTitle(getContext()));
            popup.getMenu().getItem(1).setIcon(IconLoader.getIcon(getContext(), AppSettings.getSecondLanguageCountryCode(getContext())));
        }

        Helper.forceShowIcons(popup);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The first-language entry maps to id 0 and any other entry to id 1, and the short
                // label follows the same choice.
                langLabel.setText(item.getItemId() == ViewIds.menuFirstLanguage ? AppSettings.getToolbarLangType1Short(getContext()) : AppSettings.getToolbarLangType2Short(getContext()));
                int langId = ViewIds.menuFirstLanguage == item.getItemId() ? 0 : 1;
                // The flag is raised only on a real change; picking the current language again
                // leaves it as it was.
                if (EditItemDialog.this.langId != langId) {
                    langIdChanged = true;
                }
                EditItemDialog.this.langId = langId;
                popup.dismiss();
                return false;
            }
        });


        popup.show();
    }

    /**
     * The selection is read again when OK is pressed, so the text wrapped is whatever is selected
     * at that moment.
     */
    private void showLinkDialog() {
        contentInput.getSelectionStart();
        contentInput.getSelectionEnd();


        MaterialAlertDialogBuilder AusardBox = new MaterialAlertDialogBuilder(getActivity());
        // Not cancelable by touching outside or pressing back, so the dialog closes only through
        // its two buttons.
        AusardBox.setCancelable(false);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(LayoutIds.insertLinkDialog, null, false);
        final EditText addressText = dialogView.findViewById(ViewIds.linkAddressInput);
        AusardBox.setView(dialogView);
        AusardBox.setTitle(StringIds.insertLinkTitle);
        AusardBox.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                String siteAdress = addressText.getText().toString().trim();
                // An empty or whitespace-only address leaves the content unchanged.
                if (TextUtils.isEmpty(siteAdress)) {
                    return;
                } else {// If the address is not empty, use the selected text as a hyperlink
                    int start1 = contentInput.getSelectionStart();
                    int end1 = contentInput.getSelectionEnd();
                    CharSequence selectedWord = contentInput.getText().subSequence(start1, end1);
                    String linkStart = "<a href=\"" + siteAdress + "\">";
                    // The address goes into the href attribute exactly as typed after trimming.
                    String w = linkStart + selectedWord + "</a>";

                    try {
                        StringBuilder tt = new StringBuilder(contentInput.getText());
                        tt.delete(start1, end1);
                        tt.insert(start1, w);

                        contentInput.setText(tt.toString());
                        // 4 is the length of "</a>". With address "x.com" the opening tag is 16
                        // characters, so selecting "site" at 0 to 4 gives a 24-character result
                        // and a cursor at 4 + 16 + 4 = 24, just after the closing tag.
                        int cursorPosition = end1 + linkStart.length() + 4;
                        contentInput.setSelection(Math.min(cursorPosition, tt.length()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The negative handler is empty; the builder's button closes the dialog by itself.
        AusardBox.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        AlertDialog dialog = AusardBox.create();
        dialog.show();

    }

    private void updateItem() {
        // for saving the item, we need to save it just with new text
        String text = contentInput.getText().toString();
        // Compared with the same getOriginalText output used to fill the field, so untouched
        // content counts as unchanged; unchanged or blank content closes the dialog without
        // saving.
        if (getOriginalText().equals(text) || text.trim().isEmpty()) {
            dismiss();
            return;
        }
        // Items already flagged as modified go through updateModifiedItem and report
        // onItemUpdated; others go through editItem with -1 and report onItemEdited.
        if (item.modified) {
            if (dataManager.updateModifiedItem(item, text)) {
                Toast.makeText(getContext(), StringIds.itemUpdated, Toast.LENGTH_SHORT).show();
                if (callback != null)
                    callback.onItemUpdated(item);
                Analytics.log(Analytics.Screen.EDIT, Analytics.Action.UPDATED, getContext());
            }
        } else {
            if (dataManager.editItem(item, text, -1)) {
                Toast.makeText(getContext(), StringIds.itemEdited, Toast.LENGTH_SHORT).show();
                if (callback != null)
                    callback.onItemEdited(item);
                Analytics.log(Analytics.Screen.EDIT, Analytics.Action.EDITED, getContext());
            }
        }

        // Reached on success and on failure alike; a failed save shows no message.
        dismiss();
    }

    /**
     * Checks title, content and, in category mode, the chosen category, in that order. On the
     * first failure it focuses that field, shows a required error and returns with the dialog
     * still open. The checks trim the input, but the title is saved as typed and the content
     * trimmed.
     */
    private void addItem() {
        if (titleInput.getText().toString().trim().equalsIgnoreCase("")) {
            titleInput.requestFocus();
            titleInput.setError(getString(StringIds.fieldRequired));
            return;
        }
        if (contentInput.getText().toString().trim().equalsIgnoreCase("")) {
            contentInput.requestFocus();
            contentInput.setError(getString(StringIds.fieldRequired));
            return;
        }

        if (AppSettings.isCategoryModeEnabled(getContext()) && selectedCategory == null) {
            categoryLabel.requestFocus();
            categoryLabel.setError(getString(StringIds.fieldRequired));
            return;
        }

        contentInput.clearFocus();
        titleInput.clearFocus();
        // The keyboard is hidden only when the activity reports a focused view, since its window
        // token is needed.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (AppSettings.isCategoryModeEnabled(getContext())) {
            int categoryId;
            // A category created in the picker is stored first, and the id that addCategory
            // returns replaces the placeholder id 0.
            if (selectedCategory.isNew) {
                CategoryItem category = new CategoryItem();
                category.id = selectedCategory.id;
                category.title = selectedCategory.name;
                categoryId = dataManager.addCategory(category);
            } else {
                categoryId = selectedCategory.id;
                // For an existing category, a title already present in it is reported through
                // onExistingItem with only the id set, and the dialog closes.
                int itemId = dataManager.findItemInCategory(titleInput.getText().toString(), categoryId);
                if (itemId != -1) {
                    // word is found in same cat
                    BaseItem item = new BaseItem();
                    item.id = itemId;
                    if (listener != null)
                        listener.onExistingItem(item);
                    dismiss();
                    return;
                }
            }

            BaseItem item = new BaseItem();
            item.id = -1;
            item.title = titleInput.getText().toString();
            item.text = contentInput.getText().toString().trim();
            // addItemToCategory receives item.id as it stands after addItem. The category count is
            // refreshed only when both steps succeed; any failure shows a toast and keeps the
            // dialog open.
            if (dataManager.addItem(item)) {
                if (dataManager.addItemToCategory(item.id, categoryId)) {
                    dataManager.updateCategoryCount(categoryId);
                    Toast.makeText(getContext(), StringIds.itemAdded, Toast.LENGTH_SHORT).show();
                    if (listener != null)
                        listener.onItemAdded(item);
                    Analytics.log(Analytics.Screen.EDIT, Analytics.Action.ADDED, getContext());
                    dismiss();
                    return;
                }
            }
            Toast.makeText(getContext(), StringIds.operationFailed, Toast.LENGTH_SHORT).show();
            return;

        } else {
            final BaseItem item = new BaseItem();
            item.id = -1;
            item.title = titleInput.getText().toString();
            item.text = contentInput.getText().toString().trim();
            // Outside category mode the item carries the language chosen in the menu or settled in
            // onCreate.
            item.lang = langId;
            // check whether the item already exists
            int itemId;
            try {
                itemId = dataManager.findItem(item);
            } catch (RuntimeException e) {
                dismiss();
                return;
            }
            // A duplicate is reported with its found id, and unlike the category path the dialog
            // stays open.
            if (itemId > -1) {
                item.id = itemId;
                if (listener != null)
                    listener.onExistingItem(item);
                return;
            }

            if (dataManager.addItem(item)) {
                Toast.makeText(getContext(), StringIds.itemAdded, Toast.LENGTH_SHORT).show();
                if (listener != null)
                    listener.onItemAdded(item);
                Analytics.log(Analytics.Screen.EDIT, Analytics.Action.ADDED, getContext());
                dismiss();
            } else {
                Toast.makeText(getContext(), StringIds.operationFailed, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * Returns the item's text as shown in the editor; updateItem compares against it to detect
     * changes.
     */
    private String getOriginalText() {
        // if for the item text is compressed
        if (AppSettings.isCompressorSupported(getActivity()) && !item.modified && !item.userCreated) {
            String text;
            try {
                text = Helper.decompress(item.rawText);
            } catch (Exception e) {
                e.printStackTrace();
                text = "error";
            }
            TextProcessor compressor = new TextProcessor(getContext());
            text = compressor.process(item.title, text);

            return text;
        } else {
            // Every other case, including any item while compression is unsupported, converts
            // rawText directly.
            return new String(item.rawText);
        }
    }

    /**
     * Called from the delete confirmation. In category mode the deleted item's category count is
     * refreshed. The callback gets only the id, and the dialog is dismissed whether or not
     * deletion succeeded.
     */
    private void deleteItem(DialogInterface dialog, int which) {
        if (dataManager.deleteItem(item.id)) {
            if (AppSettings.isCategoryModeEnabled(getContext()))
                dataManager.updateCategoryCount(item.category.id);
            Toast.makeText(getContext(), StringIds.itemDeleted, Toast.LENGTH_SHORT).show();
            if (callback != null)
                callback.onItemDeleted(item.id);
            Analytics.log(Analytics.Screen.EDIT, Analytics.Action.DELETED, getContext());
        } else {
            Toast.makeText(getContext(), StringIds.operationFailed, Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    /**
     * Copies the adapter's selection, which may be an unsaved new category, or clears it and shows
     * the no-category label when nothing is selected.
     */
    private void onCategorySelected(final CategoryAdapter adapter, DialogInterface dialog1, int which) {
        if (adapter.getSelected() != null) {
            selectedCategory = adapter.getSelected();
            categoryLabel.setText(adapter.getSelected().name);
        } else {
            selectedCategory = null;
            categoryLabel.setText(StringIds.noCategory);
        }


        Logger.debug("selected: " + adapter.getSelected());
    }

    public void setItemListener(ItemListener listener) {
        this.listener = listener;
    }

    public void setItemCallback(ItemCallback callback) {
        this.callback = callback;
    }


    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Dispatches by view id, so the five buttons need distinct ids; the fields are assigned in
     * onCreateDialog, so this only works after the view exists.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == menuAnchor.getId()) {
            showLangMenu();
        } else if (v.getId() == deleteButton.getId()) {
            confirmDelete();
        } else if (v.getId() == restoreButton.getId()) {
            confirmRestore();
        } else if (v.getId() == saveButton.getId()) {
            saveItem();
        } else if (v.getId() == categoryButton.getId()) {
            showCategoryPicker();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // for getting the id of the item, the mode of operation, its title and its language type
        if (getArguments() != null) {
            itemId = getArguments().getInt(KEY_ID);
            // valueOf throws if the stored string is not a Mode constant name. Without arguments,
            // mode stays null and the add path is taken everywhere.
            mode = Mode.valueOf(getArguments().getString(KEY_ACTION_TYPE));
            title = getArguments().getString(KEY_TITLE);
            langType = getArguments().getInt(KEY_LANG_TYPE);
        }

        // Every later read and write uses this store instance.
        dataManager = BackupStore.getInstance(getActivity(), null);
        // if bundle is set and language for the item changed by the user
        langIdChanged = savedInstanceState != null && savedInstanceState.getBoolean(KEY_LANG_ID_CHANGED);
        if (mode == Mode.UPDATE) {
            item = dataManager.getItem(itemId, false, false);
            langId = langIdChanged ? savedInstanceState.getInt(KEY_LANG_ID, 0) : (item != null ? item.lang : 0);
        } else {
            langId = langIdChanged ? savedInstanceState.getInt(KEY_LANG_ID, 0) : (langType > -1 ? langType : 0);
        }
        Analytics.log(Analytics.Screen.EDIT_MANAGER, Analytics.Action.LAUNCH, getContext());
        // The base onCreate runs after this state is set, but before the dialog view is built.
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds a plain title-less Dialog around the inflated layout. The category button shows only
     * in category mode and the language selector only when two languages are supported.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(LayoutIds.editItemDialog, null);

        contentInput = view.findViewById(ViewIds.contentInput);
        titleInput = view.findViewById(ViewIds.titleInput);
        langLabel = view.findViewById(ViewIds.languageLabel);
        menuAnchor = view.findViewById(ViewIds.languageSelector);
        categoryButton = view.findViewById(ViewIds.categoryView);
        categoryLabel = view.findViewById(ViewIds.categoryLabel);
        dialogTitle = view.findViewById(ViewIds.dialogTitle);
        langContainer = view.findViewById(ViewIds.addOnlyContainer);
        deleteButton = view.findViewById(ViewIds.deleteButton);
        restoreButton = view.findViewById(ViewIds.restoreButton);
        saveButton = view.findViewById(ViewIds.saveButton);


        deleteButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        categoryButton.setOnClickListener(this);
        categoryButton.setVisibility(AppSettings.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE);
        titleInput.setText(title == null ? "" : title);
        menuAnchor.setVisibility(AppSettings.isTwoLanguageSupported(getContext()) ? View.VISIBLE : View.GONE);
        menuAnchor.setOnClickListener(this);
        if (AppSettings.isTwoLanguageSupported(getContext())) {
            langLabel.setText(langId == 1 ? AppSettings.getToolbarLangType2Short(getContext()) : AppSettings.getToolbarLangType1Short(getContext()));
        }
        // The add-only container is hidden when editing.
        langContainer.setVisibility(mode == Mode.UPDATE ? View.GONE : View.VISIBLE);

        dialogTitle.setText(mode == Mode.UPDATE ? StringIds.editItemTitle : StringIds.addItemTitle);
        // In UPDATE mode the content is prefilled with the same text updateItem compares against,
        // so saving without edits is a no-op.
        contentInput.setText(mode == Mode.UPDATE ? getOriginalText() : "");

        setupBoldButton(view.findViewById(ViewIds.boldButton));
        setupItalicButton(view.findViewById(ViewIds.italicButton));
        setupUnderlineButton(view.findViewById(ViewIds.underlineButton));
        setupLinkButton(view.findViewById(ViewIds.linkButton));
        setupHelpButton(view.findViewById(ViewIds.helpButton));


        // Restore shows only for modified items and delete only for user-created ones. Built-in
        // items keep their category fixed by disabling its button.
        if (mode == Mode.UPDATE) {
            restoreButton.setVisibility(item.modified ? View.VISIBLE : View.GONE);
            deleteButton.setVisibility(item.userCreated ? View.VISIBLE : View.GONE);
            if (AppSettings.isCategoryModeEnabled(getContext()))
                categoryLabel.setText(item.category.title);
            if (!item.userCreated)
                categoryButton.setEnabled(false);
        } else {
            restoreButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }

        contentInput.clearFocus();
        titleInput.clearFocus();
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // Called after setContentView so the dialog window fills the screen in both directions.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );


        return dialog;
    }


    /**
     * Only the language choice and its changed flag are saved; onCreate reads both back on
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_LANG_ID, langId);
        outState.putBoolean(KEY_LANG_ID_CHANGED, langIdChanged);
    }

    /**
     * Receives add outcomes. onExistingItem gets a BaseItem with only the id set on the category
     * path, or the typed title, text and language plus the found id otherwise.
     */
    public interface ItemListener {
        void onItemAdded(BaseItem item);

        void onExistingItem(BaseItem item);

    }

    /**
     * onItemUpdated follows saving an already-modified item and onItemEdited an unmodified one;
     * onItemDeleted gets only the removed id.
     */
    public interface ItemCallback {
        void onItemUpdated(BaseItem item);

        void onItemEdited(BaseItem item);

        void onItemDeleted(int itemId);

        void onItemRestored(BaseItem item);
    }
}
