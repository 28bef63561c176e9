/*
 * Shows a full-screen dialog for creating a new dictionary entry or editing the body of an
 * existing one. newInstance packs the id, title, default language and action type into the
 * fragment arguments. onCreate reads them, loads the item for UPDATE and picks the language id
 * from saved state, the item or the default. onCreateDialog fills the fields and wires the
 * formatting buttons, which wrap the selected text in HTML tags, and the action views, which
 * onClick routes to save, restore, remove or the language popup. Results reach the caller only
 * through the add or edit listener set from outside.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.DialogTitle;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import ja.lingo.readers.dsl.DslConverter;

/**
 * Acts as the single click listener for the language row and the three action buttons, and onClick
 * tells them apart by view id.
 */
public class EditManager extends DialogFragment implements View.OnClickListener {

    private final static String BOLD = "<b>Bold</b><br><br>";
    private final static String ITALIT = "<i>Italic</i><br><br>";
    private final static String UNDERLINE = "<u>Underline</u><br><br>";
    private final static String STRIKETHROUGH = "<s>Strikethrough</s><br><br>";
    private final static String BULLET = "<ul><li>asdfg</li></ul>";
    private final static String QUOTE = "<blockquote>Quote</blockquote>";
    private final static String LINK = "<a href=\"https://github.com/mthli/Knife\">Link</a><br><br>";
    private final static String EXAMPLE = BOLD+ITALIT+UNDERLINE+STRIKETHROUGH+BULLET+QUOTE+LINK;


    /**
     * The framework recreates fragments through this empty constructor, so all inputs travel in
     * the argument bundle built by newInstance.
     */
    public EditManager() {
    }

    /**
     * Builds the text shown for an existing item. When the compressor_support flag is set and the
     * item is neither edited nor user-added, the body is decompressed and DslConverter turns the
     * DSL into markup. In every other case the stored body is turned straight into a String.
     * update() calls this again to detect unchanged text, so it must return the same form the
     * editor was filled with.
     */
    private String itemDescription() {
        if(getActivity().getResources().getBoolean(R.bool.compressor_support)) {
            if(item.isEdited || item.isAdded) {
                return new String(item.body);
            } else {
                // original dictionary bodies are stored compressed in DSL format
                String str;
                try {
                    str = Helper.decompress(item.body);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If decompression fails, the literal "error" goes to the converter instead,
                    // so the dialog still opens.
                    str = "error";
                }
                return new DslConverter(getContext()).convertBody(item.title, str);
            }
        } else {
            return new String(item.body);
        }
    }

    /**
     * The passed view is cast to ImageButton, so the info view in the layout must be one.
     */
    private void setupInfo(View viewById) {
        ((ImageButton)viewById).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
    }
    /**
     * Shows the help text from resources as formatted HTML in a simple alert that dismisses on its
     * button or on cancel.
     */
    private void showHelpDialog() {

        String aboutHtml = getActivity().getResources().getString(R.string.edit_dialog_help_message);
        // The fromHtml overload that takes a mode flag exists from API 24 (N). Older versions use
        // the one-argument form.
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(aboutHtml, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(aboutHtml);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.edit_dialog_help_title)
                .setMessage(spanned)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Wraps the current selection in u tags as literal text. A long press only shows a toast that
     * names the action, and bold and italic below follow the same steps.
     */
    private void setupUnderline(View viewById) {
        ImageButton button =  (ImageButton)viewById;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The selection is ordered with min and max because its start can exceed its end
                // when it was dragged backwards. With no selection, both equal the cursor and an
                // empty tag pair is inserted there.
                int selectionStart = Math.min(descriptionEdit.getSelectionStart(), descriptionEdit.getSelectionEnd());
                int selectionEnd = Math.max(descriptionEdit.getSelectionStart(), descriptionEdit.getSelectionEnd());
                String tag = "u";
                String openTag = "<"+tag+">";
                String closeTag = "</"+tag+">";
                CharSequence selection = descriptionEdit.getText().subSequence(selectionStart, selectionEnd);
                String span = openTag+selection+closeTag;

                try {

                    // The builder copies characters only, so the tags appear in the field as text
                    // and the description is kept as HTML source, not as styled spans.
                    StringBuilder builder = new StringBuilder(descriptionEdit.getText());
                    builder.delete(selectionStart, selectionEnd);
                    builder.insert(selectionStart, span);

                    descriptionEdit.setText(builder.toString());
                    // This puts the cursor right after the closing tag. For example, with
                    // selection 4..9, the added "<u>" (3) and "</u>" (4) give 9+7=16, which is the
                    // index just past "</u>". The min keeps the position within the new text.
                    int newPos = Math.min(selectionEnd+openTag.length()+closeTag.length(), builder.length());

                    descriptionEdit.setSelection(newPos);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                Toast.makeText(getActivity(), R.string.toast_underline, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Same as underline, but with i tags and the italic toast on long press.
     */
    private void setupItalic(View viewById) {
        ImageButton button =  (ImageButton)viewById;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int selectionStart = Math.min(descriptionEdit.getSelectionStart(), descriptionEdit.getSelectionEnd());
                int selectionEnd = Math.max(descriptionEdit.getSelectionStart(), descriptionEdit.getSelectionEnd());
                String tag = "i";
                String openTag = "<"+tag+">";
                String closeTag = "</"+tag+">";
                CharSequence selection = descriptionEdit.getText().subSequence(selectionStart, selectionEnd);
                String span = openTag+selection+closeTag;

                try {

                    StringBuilder builder = new StringBuilder(descriptionEdit.getText());
                    builder.delete(selectionStart, selectionEnd);
                    builder.insert(selectionStart, span);

                    descriptionEdit.setText(builder.toString());
                    int newPos = Math.min(selectionEnd+openTag.length()+closeTag.length(), builder.length());

                    descriptionEdit.setSelection(newPos);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                Toast.makeText(getActivity(), R.string.toast_italic, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Same as underline, but with b tags and the bold toast on long press.
     */
    private void setupBold(View viewById) {
        ImageButton button =  (ImageButton)viewById;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int selectionStart = Math.min(descriptionEdit.getSelectionStart(), descriptionEdit.getSelectionEnd());
                int selectionEnd = Math.max(descriptionEdit.getSelectionStart(), descriptionEdit.getSelectionEnd());
                String tag = "b";
                String openTag = "<"+tag+">";
                String closeTag = "</"+tag+">";
                CharSequence selection = descriptionEdit.getText().subSequence(selectionStart, selectionEnd);
                String span = openTag+selection+closeTag;

                try {
                    StringBuilder builder = new StringBuilder(descriptionEdit.getText());
                    builder.delete(selectionStart, selectionEnd);
                    builder.insert(selectionStart, span);

                    descriptionEdit.setText(builder.toString());
                    int newPos = Math.min(selectionEnd+openTag.length()+closeTag.length(), builder.length());

                    descriptionEdit.setSelection(newPos);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getActivity(), R.string.toast_bold, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * The link button opens the URL prompt and, unlike the style buttons, has no long-press hint.
     */
    private void setupLink(View viewById) {
        ImageButton button =  (ImageButton)viewById;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLinkDialog();
            }
        });
    }

    /**
     * Builds a prompt that cannot be cancelled, with an EditText from dialog_link. OK wraps the
     * selection in an anchor with the typed URL, and Cancel leaves the text as it is.
     */
    private void showLinkDialog() {

        descriptionEdit.getSelectionStart();
        descriptionEdit.getSelectionEnd();

        AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());

        alertbox.setCancelable(false);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_link, null, false);
        final EditText link = dialogView.findViewById(R.id.edit);
        alertbox.setView(dialogView);
        alertbox.setTitle(R.string.dialog_title);

        // wrap the current selection into a link with the entered url
        alertbox.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {

                 // A blank URL makes OK close the prompt without changing the description.
                 String url = link.getText().toString().trim();
                 if(TextUtils.isEmpty(url))
                     return;

                 // The selection is read when OK is pressed, not when the prompt opened.
                 int selectionStart = descriptionEdit.getSelectionStart();
                 int selectionEnd = descriptionEdit.getSelectionEnd();
                 String tag = "a";
                 // The trimmed URL goes into the href attribute exactly as typed.
                 String openTag = "<"+tag+" href=\""+url+"\"" +">";
                 String closeTag = "</"+tag+">";
                 CharSequence selection = descriptionEdit.getText().subSequence(selectionStart, selectionEnd);
                 String span = openTag+selection+closeTag;

                 try {
                     StringBuilder builder = new StringBuilder(descriptionEdit.getText());
                     builder.delete(selectionStart, selectionEnd);
                     builder.insert(selectionStart, span);


                     descriptionEdit.setText(builder.toString());
                     // The offset counts the URL inside the open tag. For example, a 5-character
                     // URL makes the open tag 9+5+2=16 characters and the close tag 4, so the
                     // cursor moves 20 past the old selection end.
                     int newPos = Math.min(selectionEnd+openTag.length()+closeTag.length(), builder.length());

                     descriptionEdit.setSelection(newPos);



                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             }

        });
        // The empty handler is enough, because AlertDialog closes itself when a button is pressed.
        alertbox.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {

             }
        });
        alertbox.create().show();
    }

    /**
     * These are the bundle keys for the arguments (id, title, action type, default language) and
     * for saved state (language id and whether the user changed it).
     */
    public static String KEY_ID = "item_edit_key_id";
    public static String KEY_TITLE = "item_edit_key_title";
    public static String KEY_ACTION_TYPE = "item_edit_key_action_type";
    public static String KEY_LANG_TYPE = "item_edit_key_lang_type";
    public static String KEY_LANG_ID = "item_edit_lang_id";
    public static String KEY_LANG_CHANGED = "item_edit_lang_id_changed";

    EditText descriptionEdit, titleEdit;
    Button removeButton, restoreButton, saveButton;
    LinearLayout languageLayout, titleLayout;
    TextView languageText;

    DialogTitle dialogTitle;


    /**
     * itemId comes from the arguments and is used only to load item when the action is UPDATE.
     */
    int itemId;
    String title;
    ACTION_TYPE actionType;
    DictItem item;
    DatabaseHelper databaseHelper;
    /**
     * Once true, langChanged makes onCreate take langId from saved state instead of deriving it
     * again.
     */
    boolean langChanged;
    /**
     * langId holds 0 or 1, matching the two language menu entries and short labels.
     */
    int langId;

    int defaultLangType;


    /**
     * The action type is stored as its enum name and parsed back with valueOf in onCreate.
     */
    public static EditManager newInstance(int id, String title, int defaultLangType, ACTION_TYPE type) {

        EditManager editManager = new EditManager();
        Bundle bundle = new Bundle();
        bundle.putInt(EditManager.KEY_ID, id);
        bundle.putString(EditManager.KEY_TITLE, title);
        bundle.putString(EditManager.KEY_ACTION_TYPE, type.toString());
        bundle.putInt(EditManager.KEY_LANG_TYPE, defaultLangType);
        editManager.setArguments(bundle);
        return editManager;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // Without arguments, actionType stays null. Every later check compares it against UPDATE,
        // so the fragment then takes the ADD paths.
        if(getArguments() != null) {
            this.itemId = getArguments().getInt(KEY_ID);
            this.actionType = ACTION_TYPE.valueOf(getArguments().getString(KEY_ACTION_TYPE));
            this.title = getArguments().getString(KEY_TITLE);
            this.defaultLangType = getArguments().getInt(KEY_LANG_TYPE);
        }


        this.databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        // The changed flag is read from saved state. If the user never picked a language, a
        // re-creation derives langId again from the item or the default.
        this.langChanged = savedInstanceState != null && savedInstanceState.getBoolean(KEY_LANG_CHANGED);
        if(actionType == ACTION_TYPE.UPDATE) {
            // If no item is found, this branch leaves langId at 0.
            item = databaseHelper.getItem(itemId, false, false);
            if(langChanged)
                langId = savedInstanceState.getInt(KEY_LANG_ID, 0);
            else
                langId = item != null ? item.lang : 0;
        } else {
            if(langChanged)
                langId = savedInstanceState.getInt(KEY_LANG_ID, 0);
            else
                langId = defaultLangType > -1 ? defaultLangType : 0;
        }

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.EDIT, AnalyticHelper.ACTION.SHOWED, getContext());
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.EDIT_MANAGER, AnalyticHelper.ACTION.LAUNCH, getContext());

        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A plain Dialog is built with the window title turned off, and the layout's own
        // DialogTitle view shows the heading instead.
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.edit_manager, null);

        descriptionEdit = view.findViewById(R.id.edit_description);
        titleEdit = view.findViewById(R.id.edit_title);

        languageText = view.findViewById(R.id.language_text);
        languageLayout = view.findViewById(R.id.language_layout);
        dialogTitle = view.findViewById(R.id.alertTitle);
        titleLayout = view.findViewById(R.id.title_layout);

        removeButton = view.findViewById(R.id.button3);
        restoreButton = view.findViewById(R.id.button1);
        saveButton = view.findViewById(R.id.button2);

        removeButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // The title from the arguments is prefilled. The title row is visible only for ADD, so an
        // existing entry's title cannot be edited here.
        titleEdit.setText(title != null ? title : "");

        // The language row appears only with two-language support. langId 1 shows the second short
        // label, and any other value shows the first.
        languageLayout.setVisibility(Configuration.isTwoLanguageSupport(getContext()) ? View.VISIBLE : View.GONE);
        languageLayout.setOnClickListener(this);
        if(Configuration.isTwoLanguageSupport(getContext()))
            languageText.setText(langId == 1 ? R.string.toolbar_lang_type_2_short : R.string.toolbar_lang_type_1_short);


        titleLayout.setVisibility(actionType == ACTION_TYPE.UPDATE ? View.GONE : View.VISIBLE);
        dialogTitle.setText(actionType == ACTION_TYPE.UPDATE ? R.string.edit_dialog_title_edit : R.string.edit_dialog_title_new);
        // For UPDATE, the editor starts with itemDescription(), the same text update() later
        // compares against.
        descriptionEdit.setText(actionType == ACTION_TYPE.UPDATE ? itemDescription() : "");

        setupBold(view.findViewById(R.id.bold));
        setupItalic(view.findViewById(R.id.italic));
        setupUnderline(view.findViewById(R.id.underline));
        setupLink(view.findViewById(R.id.link));
        setupInfo(view.findViewById(R.id.info));

        // Restore appears only for items that have a stored edit, and remove only for user-added
        // items. INVISIBLE keeps their space in the layout.
        if(actionType == ACTION_TYPE.UPDATE) {
            restoreButton.setVisibility(item.isEdited ? View.VISIBLE :View.INVISIBLE);
            removeButton.setVisibility(item.isAdded ? View.VISIBLE :View.INVISIBLE);
        } else {
            restoreButton.setVisibility(View.INVISIBLE);
            removeButton.setVisibility(View.INVISIBLE);
        }

        descriptionEdit.clearFocus();
        titleEdit.clearFocus();

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // A tap outside closes the dialog without saving.
        dialog.setCanceledOnTouchOutside(true);
        // The window size is set after setContentView so that the dialog fills the screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Lets the user pick the language of the entry. The sr_lang_1 entry maps to 0 and any other
     * menu entry to 1, and the label changes at once. langChanged is set only when the pick
     * differs from the current langId, and it is never reset here.
     */
    private void showLangPopup() {

        final PopupMenu popup = new PopupMenu(getActivity(), languageLayout);
        popup.getMenuInflater().inflate(R.menu.speech_recognize_menu, popup.getMenu());
        Helper.setForceShowIcon(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()  {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                languageText.setText(item.getItemId() == R.id.sr_lang_1 ? R.string.toolbar_lang_type_1_short : R.string.toolbar_lang_type_2_short);
                int newLang = item.getItemId() == R.id.sr_lang_1 ? 0 : 1;
                if(langId != newLang)
                    langChanged = true;
                langId = newLang;
                popup.dismiss();
                return false;
            }
        });
        popup.show();
    }

    /**
     * Saves changes to an existing entry. Text that is unchanged or blank only closes the dialog.
     * An item that already has an edit gets that edit updated; otherwise a new edit record is
     * added. Listeners and analytics run only when the database call succeeds, and the dialog
     * closes either way.
     */
    private void update() {

        String description = descriptionEdit.getText().toString();
        // The original is rebuilt with a fresh itemDescription call. For example, opening an entry
        // and pressing save without typing closes the dialog with no database write.
        if(itemDescription().equals(description) || description.trim().isEmpty()) {
            dismiss();
            return;
        }

        if(item.isEdited) {

            if(databaseHelper.updateEditedItem(item, description)) {
                Toast.makeText(getContext(),R.string.edit_dialog_message_updated, Toast.LENGTH_SHORT).show();
                if(editListener != null)
                    editListener.itemUpdated(item);
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.EDIT, AnalyticHelper.ACTION.UPDATED, getContext());
            }

        } else {

            if(databaseHelper.addEditedItem(item, description, -1)) {
                Toast.makeText(getContext(),R.string.edit_dialog_message_edited, Toast.LENGTH_SHORT).show();
                if(editListener != null)
                    editListener.itemEdited(item);
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.EDIT, AnalyticHelper.ACTION.EDITED, getContext());
            }
        }

        dismiss();
    }

    /**
     * Dispatches the save button on the action type: UPDATE edits the loaded item, and anything
     * else adds a new entry.
     */
    private void save() {

        if(actionType == ACTION_TYPE.UPDATE)
            update();
        else       
            add();
    }

    /**
     * Validates and stores a new entry. The first blank field gets focus and an error, and the
     * dialog stays open. After that the keyboard is hidden and a DictItem with id -1 is built from
     * the fields.
     */
    private void add() {

        String t = titleEdit.getText().toString();
        // After trim, equalsIgnoreCase("") holds only for an empty string, so whitespace-only
        // input counts as blank.
        if(t.trim().equalsIgnoreCase("")) {
            titleEdit.requestFocus();
            titleEdit.setError(getString(R.string.action_empty_field_error));
            return;
        }

        String d = descriptionEdit.getText().toString();
        if(d.trim().equalsIgnoreCase("")) {
            descriptionEdit.requestFocus();
            descriptionEdit.setError(getString(R.string.action_empty_field_error));
            return;
        }

        descriptionEdit.clearFocus();
        titleEdit.clearFocus();

        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(getActivity().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);


        DictItem item = new DictItem();
        item.id = -1;
        // The title is stored as typed, while the description is trimmed.
        item.title = titleEdit.getText().toString();
        item.description = descriptionEdit.getText().toString().trim();
        item.lang = langId;

        // itemExists returns the id of a matching entry, or a negative value when there is none.
        // On a match, that id is copied into the item and only the listener is told; nothing is
        // written and the dialog stays open.
        int itemId = databaseHelper.itemExists(item);
        if(itemId > -1) {
            item.id = itemId;

            if(addListener != null)
                addListener.itemExists(item);

        } else {

            // The dialog closes only after a successful insert. On failure it stays open with an
            // error toast, so the user can try again.
            if(databaseHelper.addItem(item)) {
                Toast.makeText(getContext(), R.string.edit_dialog_message_added, Toast.LENGTH_SHORT).show();
                if(addListener != null)
                    addListener.itemAdded(item);
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.EDIT, AnalyticHelper.ACTION.ADDED, getContext());
                dismiss();
            } else
                Toast.makeText(getContext(), R.string.error_occurs, Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * The two overloads are chosen by argument type. Neither listener is kept in saved state, so
     * after re-creation both are null until set again.
     */
    public void setListener(AddDialogListener addListener) {
        this.addListener = addListener;
    }


    public void setListener(EditDialogListener editListener) {
        this.editListener = editListener;
    }

    private EditDialogListener editListener;
    private AddDialogListener addListener;

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * ADD creates a new entry. UPDATE edits the body of the item loaded by id.
     */
    public enum ACTION_TYPE {ADD, UPDATE}

    /**
     * The four views must have distinct ids, because the dispatch compares only ids.
     */
    @Override
    public void onClick(View v) {

        if(v.getId() == languageLayout.getId()) {
            showLangPopup();
        } else if(v.getId() == removeButton.getId()) {
            remove();
        } else if(v.getId() == restoreButton.getId()) {
            restore();
        } else if(v.getId() == saveButton.getId()) {
            save();
        }

    }

    /**
     * Drops the stored edit of an entry. With no item, or an item without an edit, this only
     * closes the dialog. Otherwise, after confirmation, the edit is deleted by item id and the
     * listener is told. The dialog closes whether or not the deletion succeeded.
     */
    private void restore() {

        if(item == null) {
           dismiss();
           return;
        } else if(!item.isEdited) {
            dismiss();
            return;
        }

        Helper.promptConfirmationDialog(R.string.are_you_sure, 0, getContext(),
                true, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(databaseHelper.removeEditedItem(item.id)) {
                            Toast.makeText(getContext(), R.string.edit_dialog_message_restored, Toast.LENGTH_SHORT).show();
                            editListener.itemRestored(item);
                            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.EDIT, AnalyticHelper.ACTION.RESTORED, getContext());

                        } else
                            Toast.makeText(getContext(), R.string.error_occurs, Toast.LENGTH_SHORT).show();

                        dismiss();
                    }
                });
    }

    /**
     * Deletes a user-added entry after confirmation. With no item, or an item that was not
     * user-added, this only closes the dialog. On success the listener receives only the id, and
     * the dialog closes in either case.
     */
    private void remove() {

        if(item == null) {
            dismiss();
            return;
        } else if(!item.isAdded) {
            dismiss();
            return;
        }

        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(),
                true, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(databaseHelper.removeAddedItem(item.id)) {
                            Toast.makeText(getContext(), R.string.edit_dialog_message_deleted, Toast.LENGTH_SHORT).show();
                            editListener.itemDeleted(item.id);

                            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.EDIT, AnalyticHelper.ACTION.DELETED, getContext());
                        } else
                            Toast.makeText(getContext(), R.string.error_occurs, Toast.LENGTH_SHORT).show();

                        dismiss();
                    }
                });

    }

    /**
     * These are the callbacks for ADD. itemExists gets the built item carrying the id of the entry
     * that already matches, and itemAdded gets the item just inserted.
     */
    public interface AddDialogListener {

        void itemExists(DictItem item);
        void itemAdded(DictItem item);
        void itemRemoved();
    }

    /**
     * itemEdited reports a first edit and itemUpdated a change to an existing edit. itemDeleted
     * reports a removed user-added entry by id, and itemRestored an entry whose edit was dropped.
     */
    public interface EditDialogListener {

        void itemEdited(DictItem item);
        void itemUpdated(DictItem item);
        void itemDeleted(int id);
        void itemRestored(DictItem item);
    }

    /**
     * The arguments are kept in their own bundle, so only the user's language choice and its
     * changed flag need saving; onCreate reads both back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_LANG_ID, langId);
        outState.putBoolean(KEY_LANG_CHANGED, langChanged);
    }
}
