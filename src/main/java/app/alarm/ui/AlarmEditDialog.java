/*
 * Shows a dialog that creates a new alarm or edits a stored one: a title, a time, weekdays, and a
 * source of items, which is random, favorites, bookmarks or history. onCreate reads the item id
 * and the action from the arguments, loads the alarm when editing, and caches counts and lists
 * from the database. onCreateDialog then builds the views from that cached state. Save and delete
 * go through AlarmController and then report to the registered listener. Bookmark folders and
 * categories each get an "All" row with id 0, and onSelectionChanged keeps that row exclusive with
 * the specific rows.
 */
package app.alarm.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.BaseItem;
import app.model.CategoryItem;
import app.model.TimedItem;
import app.res.Ids;
import app.res.Layouts;
import app.res.Strings;

import com.bravolor.mainmodel.helper.Alarm.AlarmController;
import com.bravolor.mainmodel.helper.Alarm.AlarmItem;
import com.bravolor.mainmodel.helper.Alarm.AlarmSource;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.training.TrainingAdapters;
import com.dpro.widgets.WeekdaysPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Handles its own button clicks, spinner selections and list selection changes, so one instance
 * acts as the listener for every control in its layout.
 */
public class AlarmEditDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, SelectableListAdapter.SelectionListener
{
    public AlarmEditDialog() {
    }

    /**
     * Passing the id and action through the arguments Bundle lets onCreate read them back, even
     * when the fragment is recreated. The id only matters for ACTION_EDIT.
     */
    public static AlarmEditDialog newInstance(int itemId, int actionType)
    {
        AlarmEditDialog frag = new AlarmEditDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        args.putInt(ARG_ACTION_TYPE, actionType);
        frag.setArguments(args);

        return frag;
    }

    // notified when an alarm is updated, added or removed
    public interface AlarmEditListener
    {
        /**
         * Called after saveAlarm has written changes to an existing alarm, just before the dialog
         * closes.
         */
        void onAlarmUpdated();
        /**
         * Called after a new alarm has been passed to AlarmController.addAlarmItem.
         */
        void onAlarmAdded();
        /**
         * Called only after the user confirms deletion in the confirmation dialog.
         */
        void onAlarmRemoved();
    }

    public static String ARG_ITEM_ID = "item_key_id";
    public static String ARG_ACTION_TYPE = "action_type";
    /**
     * Compared against actionType throughout. When no arguments are set, actionType stays 0 and
     * matches neither action.
     */
    public static int ACTION_EDIT = 1;
    public static int ACTION_ADD = 2;

    TimePicker timePicker;
    EditText titleInput;
    AppCompatSpinner typeSpinner;
    AppCompatSpinner secondarySpinner;
    AppCompatSpinner languageSpinner;
    WeekdaysPicker daysPicker;
    RecyclerView bookmarkList;
    RecyclerView categoryList;
    View bookmarkPanel;
    View favoritePanel;
    View historyPanel;
    View languagePanel;
    View categoryPanel;
    ImageView closeButton;

    /**
     * Both adapters keep their selection in a map from item id to a selected flag. Id 0 always
     * means the synthetic "All" row.
     */
    SelectableListAdapter bookmarkAdapter;
    SelectableListAdapter categoryAdapter;

    private AlarmEditListener listener;

    int itemId;
    int actionType;
    /**
     * Set only for ACTION_EDIT. For ACTION_ADD it stays null, which is why the delete button is
     * hidden in that mode.
     */
    AlarmItem alarmItem;

    DatabaseHelper repository;
    AlarmController alarmController;

    /**
     * Cached once in loadData. saveAlarm uses these counts to refuse a favorite or history alarm
     * when there is nothing to play.
     */
    int favoriteCount = 0;
    int historyCount = 0;

    List<TimedItem> bookmarkItems;
    List<BaseItem> categoryItems;


    long startTime;

    /**
     * Runs from onCreate, before any view exists. It fills the counts and lists that
     * onCreateDialog and saveAlarm read later.
     */
    private void loadData()
    {
        startTime = System.currentTimeMillis();
        loadFavoriteCount();
        loadBookmarks();
        loadHistoryCount();
        loadCategoryItems();

    }

    /**
     * When categories are turned off, categoryItems stays null. setupCategoryList and saveAlarm
     * check the same setting before they touch it.
     */
    private void loadCategoryItems() {
        if(!AppSettings.isCategoryEnabled(getContext()))
            return;
        categoryItems = repository.getCategories(CategoryItem.getInstance());

        // Adds an "All" entry with id 0 whose count is the sum of every category's count. For
        // example, categories of 3 and 5 items give "All" a count of 8.
        CategoryItem allWordItem = new CategoryItem();
        allWordItem.title = getString(Strings.all);
        allWordItem.id = 0;
        int allOfWordCount = 0;
        for(BaseItem word: categoryItems)
        {
            allOfWordCount += ((CategoryItem) word).countLabel;
        }

        allWordItem.countLabel = allOfWordCount;
        // Inserted at index 0 so the "All" row is always position 0. onSelectionChanged relies on
        // this when it refreshes only item 0.
        categoryItems.add(0, allWordItem);
    }

    private void setupCategoryList() {
        if(!AppSettings.isCategoryEnabled(getContext()))
            return;

        categoryList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        categoryList.setLayoutManager(linearLayoutManager);

        // The shared list adapter takes TimedItem rows, so each category is copied into one, with
        // parentId set to -1.
        List<TimedItem> list = new ArrayList<>();
        for(BaseItem item: categoryItems)
        {
            CategoryItem categoryItem = (CategoryItem) item;
            TimedItem timeItem = new TimedItem();
            timeItem.id = categoryItem.id;
            timeItem.title = categoryItem.title;
            timeItem.count = categoryItem.countLabel;
            timeItem.parentId = -1;
            list.add(timeItem);
        }

        categoryAdapter = new SelectableListAdapter(getContext(), this, list);
        categoryAdapter.setEditMode(false);

        // An existing random alarm restores its saved categories. A null or empty category list
        // means "All", which matches saveAlarm storing no ids when only "All" is chosen.
        if(actionType == ACTION_EDIT && alarmItem.sourceSet.source() == AlarmSource.SourceType.Random)
        {
            AlarmSource.AlarmRandomSource sourceSet = alarmItem.sourceSet.getRandomSet();
            if(sourceSet.categories == null || (sourceSet.categories != null && sourceSet.categories.size() == 0))
            {
                categoryAdapter.getSelectedIds().put(0, true);
            }
            else
            {
                for(int categoryId: sourceSet.categories)
                {
                    categoryAdapter.getSelectedIds().put(categoryId, true);
                }
            }
        }
        else
        {
            // New alarms, and alarms with another source, start with only "All" selected.
            categoryAdapter.getSelectedIds().put(0, true);
        }
        categoryList.setAdapter(categoryAdapter);

    }

    private void loadHistoryCount() {
        // Reads the history count for the argument 0 once at load time. Later changes are not seen
        // until the dialog is created again.
        historyCount = repository.getHistoryCount(0);
    }

    private void setupLanguageSpinner() {
        if(!AppSettings.isLanguageSelectionEnabled(getContext()))
            return;
        //setup spinners
        List<String> languageSpinnerList = new ArrayList<>();
        // Position 0 is "All", position 1 the first language and position 2 the second. saveAlarm
        // maps these positions back to stored language values.
        languageSpinnerList.add(getString(Strings.all));
        languageSpinnerList.add(AppSettings.getFirstLanguageName(getContext()));
        languageSpinnerList.add(AppSettings.getSecondLanguageName(getContext()));

        //setup languageSpinner
        languageSpinner.setAdapter(new TrainingAdapters.TrainingSpinnerAdapter(getContext(), languageSpinnerList));

        // Maps the stored language to a spinner position: 0 becomes position 1, 1 becomes position
        // 2, and any other value becomes "All" at position 0. This is the reverse of the mapping
        // in saveAlarm.
        if(actionType == ACTION_EDIT && (alarmItem.sourceSet.source() == AlarmSource.SourceType.Random))
        {
            int language = alarmItem.sourceSet.getRandomSet().language;
            if(language == 0)
            {
                languageSpinner.setSelection(1);
            }
            else if(language == 1)
            {
                languageSpinner.setSelection(2);
            }
            else
            {
                languageSpinner.setSelection(0);
            }
        }

        // The listener is attached after the initial selection. onItemSelected only reacts to the
        // type spinner, so language changes do nothing here.
        languageSpinner.setOnItemSelectedListener(this);
    }

    private void setupSourceSpinner() {
        List<String> typeSpinnerList = new ArrayList<>();

        int sourceRandomId = Strings.source_random;

        // Random is always the first entry, so updateSourcePanels can treat position 0 as random.
        // The other entries depend on feature flags, so their positions can shift.
        typeSpinnerList.add(getString(sourceRandomId));
        if(AppSettings.isFeatureEnabled(getContext(), 3))
        {
            typeSpinnerList.add(getString(Strings.source_favorite));
        }
        if(AppSettings.isFeatureEnabled(getContext(), 5))
        {
            typeSpinnerList.add(getString(Strings.source_bookmark));
        }
        if(AppSettings.isFeatureEnabled(getContext(), 2))
        {
            typeSpinnerList.add(getString(Strings.source_history));
        }

        //setup typeSpinner
        TrainingAdapters.TrainingSpinnerAdapter adapter =new TrainingAdapters.TrainingSpinnerAdapter(getContext(), typeSpinnerList);
        typeSpinner.setAdapter(adapter);

        // Selection is found by the entry's text rather than a fixed index, because disabled
        // features remove entries and change positions.
        if(actionType == ACTION_EDIT)
        {
            if(alarmItem.sourceSet.source() == AlarmSource.SourceType.Random)
            {
                typeSpinner.setSelection(typeSpinnerList.indexOf(getString(sourceRandomId)));
            }
            else if(alarmItem.sourceSet.source() == AlarmSource.SourceType.Favorite)
            {
                typeSpinner.setSelection(typeSpinnerList.indexOf(getString(Strings.source_favorite)));
            }
            else if(alarmItem.sourceSet.source() == AlarmSource.SourceType.History)
            {
                typeSpinner.setSelection(typeSpinnerList.indexOf(getString(Strings.source_history)));
            }
            else if(alarmItem.sourceSet.source() == AlarmSource.SourceType.Bookmark)
            {
                typeSpinner.setSelection(typeSpinnerList.indexOf(getString(Strings.source_bookmark)));
            }
        }

        // Registering after setSelection means the callback fires once the spinner lays out. It
        // then calls updateSourcePanels to show the panels for the initial source.
        typeSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The repository and controller must exist before loadData and getAlarmItem run. All of
        // this happens before the superclass call, and before onCreateDialog builds any view.
        repository = DatabaseHelper.getInstance(getActivity(), null);
        alarmController = new AlarmController(getActivity());
        if (getArguments() != null)
        {
            itemId = getArguments().getInt(ARG_ITEM_ID);
            actionType = getArguments().getInt(ARG_ACTION_TYPE);
        }

        if(actionType == ACTION_EDIT)
        {
            alarmItem = alarmController.getAlarmItem(itemId);
        }

        loadData();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // The close and cancel buttons both just close the dialog, with no save and no listener
        // call.
        if (v.getId() == closeButton.getId())
        {
            dismissDialog();
        }
        else if (v.getId() == Ids.cancel_button)
        {
            dismissDialog();
        }
        else if (v.getId() == Ids.delete_button)
        {
            confirmDelete();
        }
        else if (v.getId() == Ids.save_button)
        {
            saveAlarm();
        }
    }

    private void confirmDelete()
    {
        // Deletion waits for the user to confirm. The delete button only appears in edit mode, so
        // alarmItem is set whenever this runs.
        Helper.showConfirmDialog(Strings.delete_alarm_confirm, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alarmController.removeAlarmItem(alarmItem.id);
                // The dialog closes before the listener is told, so the listener reacts with the
                // dialog already gone.
                dismiss();
                //delete alarm
                if (listener != null)
                    listener.onAlarmRemoved();
            }
        });

    }

    private void saveAlarm()
    {
        Log.v("jdoe", "jdoe"+
                typeSpinner.getSelectedItemId() + " : " + typeSpinner.getSelectedItem());

        // The source is chosen by comparing the selected text with each source string, because
        // positions vary with the enabled features.
        String selectedValue = (String) typeSpinner.getSelectedItem();
        AlarmItem.SourceSet sourceSet = null;
        int itemCount = 0;
        if(selectedValue.equals(getString(Strings.source_random)))
        {
            // Turns the spinner position back into a stored language value: position 1 becomes 0,
            // position 2 becomes 1, and "All" at position 0 becomes 2.
            int language = (languageSpinner.getSelectedItemPosition() == 1) ? 0 : 2;
            if(languageSpinner.getSelectedItemPosition() == 2)
            {
                language = 1;
            }

            List<Integer> categoryIds = new ArrayList<>();
            if(AppSettings.isCategoryEnabled(getContext()))
            {
                for(BaseItem wordItem: categoryItems)
                {
                    CategoryItem categoryItem = (CategoryItem) wordItem;
                    if(categoryAdapter.getSelectedIds().get(categoryItem.id))
                    {
                        // The "All" row (id 0) is never stored. Choosing only "All" leaves an
                        // empty list, which setupCategoryList reads back as "All".
                        if(categoryItem.id > 0)
                            categoryIds.add(categoryItem.id);
                    }
                }
            }

            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmRandomSource(language, categoryIds));
            // A random source is always treated as having one item, so the item-count check never
            // blocks it.
            itemCount = 1;
        }
        else if(selectedValue.equals(getString(Strings.source_favorite)))
        {
            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmFavoriteSet());
            itemCount = favoriteCount;
        }
        else if(selectedValue.equals(getString(Strings.source_history)))
        {
            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmHistorySet());
            itemCount = historyCount;
        }
        else if(selectedValue.equals(getString(Strings.source_bookmark)))
        {
            List<Integer> bookmarkIds = new ArrayList<>();
            for(TimedItem timeItem: bookmarkItems)
            {
                if(bookmarkAdapter.getSelectedIds().get(timeItem.id))
                {
                    // As with categories, the "All" row is dropped, so an "All" selection stores
                    // an empty list of bookmark ids.
                    if(timeItem.id > 0)
                        bookmarkIds.add(timeItem.id);
                }
            }

            //get count
            itemCount = repository.getBookmarkedWords(bookmarkIds, 0, 2).size();
            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmBookmarkSource(bookmarkIds));

        }

        // Checks run in this order: title, then item count, then days. Only the first failure is
        // reported, and nothing is saved until all three pass.
        if(titleInput.getText().toString().isEmpty())
        {
            titleInput.requestFocus();
            titleInput.setError(getString(Strings.title_required));
            Toast.makeText(getContext(), getString(Strings.title_required), Toast.LENGTH_SHORT).show();
        }
        else if(itemCount == 0)
        {
            Toast.makeText(getContext(), getString(Strings.no_items), Toast.LENGTH_SHORT).show();
        }
        else if(daysPicker.getSelectedDays().size() == 0)
        {
            Toast.makeText(getContext(), getString(Strings.no_days_selected), Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Editing changes the loaded AlarmItem in place and hands the same object to
            // updateAlarmItem. Its id and enabled flag are left as they were.
            if(actionType == ACTION_EDIT)
            {
                alarmItem.title = titleInput.getText().toString();
                alarmItem.sourceSet = sourceSet;
                alarmItem.hour = getPickerHour();
                alarmItem.minute = getPickerMinute();
                alarmItem.is24hours = timePicker.is24HourView();

                //update alarm
                alarmItem.selectedDays = daysPicker.getSelectedDays();
                alarmController.updateAlarmItem(alarmItem);

                if (listener != null)
                    listener.onAlarmUpdated();

                dismiss();
            }
            else
            {
                // getNextId is called again here. The default title in onCreateDialog used its own
                // earlier call, so the title's number and the stored id come from separate calls.
                int id = alarmController.getNextId();
                AlarmItem newItem = new AlarmItem(id, titleInput.getText().toString());
                newItem.enabled = true;
                newItem.sourceSet = sourceSet;

                // In demo mode the picker time is ignored. nextInt(23) + 1 gives an hour from 1 to
                // 23, and nextInt(51) + 5 gives a minute from 5 to 55.
                if(AppSettings.isDemoMode())
                {
                    int min = 1;
                    int max = 23;

                    Random random=new Random();
                    random.nextInt();
                    random.nextInt();

                    int newHour = new Random().nextInt(max - min + 1) + min;
                    min = 5;
                    max = 55;
                    int newMinute = new Random().nextInt(max - min + 1) + min;
                    newItem.hour = newHour;
                    newItem.minute = newMinute;
                }
                else
                {
                    newItem.hour = getPickerHour();
                    newItem.minute = getPickerMinute();
                }

                newItem.is24hours = timePicker.is24HourView();
                newItem.selectedDays = daysPicker.getSelectedDays();

                // In single layout mode, the new alarm records the uid of the active app unit, if
                // there is one. Edited alarms keep the uid they already have.
                if(AppSettings.getLayoutMode(getContext()) == AppSettings.LayoutMode.Single)
                {
                    if(DictionaryConfiguration.getActiveAppUnit(getContext()) != null)
                    {
                        newItem.appUnitUid = DictionaryConfiguration.getActiveAppUnit(getContext()).getUid();
                    }
                }

                alarmController.addAlarmItem(newItem);

                //update alarm
                if (listener != null)
                    listener.onAlarmAdded();

                dismiss();
            }
        }
    }

    /**
     * TimePicker.setHour exists from API 23 (M) on. Older devices use the deprecated
     * setCurrentHour, which does the same thing.
     */
    private void setHourValue(int hour) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
        } else {
            timePicker.setCurrentHour(hour);
        }
    }

    private void setMinuteValue(int minute) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentMinute(minute);
        }
    }

    /**
     * Hides the source panels and then shows only those for the current choice. Random shows the
     * language and category panels if their settings allow it, and bookmark shows the folder list.
     */
    private void updateSourcePanels(){
        int selectedValue = typeSpinner.getSelectedItemPosition();

        bookmarkPanel.setVisibility(View.GONE);
        languagePanel.setVisibility(View.GONE);
        categoryPanel.setVisibility(View.GONE);

        if(selectedValue == 0)
        {
            languagePanel.setVisibility((AppSettings.isLanguageSelectionEnabled(getContext())) ? View.VISIBLE: View.GONE);
            categoryPanel.setVisibility((AppSettings.isCategoryEnabled(getContext())) ? View.VISIBLE: View.GONE);
        }
        else if(getString(Strings.source_bookmark).equals(typeSpinner.getSelectedItem()))
        {
            bookmarkPanel.setVisibility(View.VISIBLE);
        }
    }

    private void dismissDialog()
    {
        // Goes through the Dialog directly instead of the fragment's dismiss. confirmDelete and
        // saveAlarm use the fragment's dismiss.
        getDialog().dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // This runs after onCreate, so alarmItem, the counts and the lists are already loaded when
        // the views are filled.
        View view = getActivity().getLayoutInflater().inflate(Layouts.alarm_edit_dialog, null);

        closeButton = view.findViewById(Ids.close_button);
        timePicker = view.findViewById(Ids.time_picker);
        typeSpinner = view.findViewById(Ids.source_spinner);
        titleInput = view.findViewById(Ids.title_input);
        daysPicker = view.findViewById(Ids.weekdays_picker);
        bookmarkPanel = view.findViewById(Ids.bookmark_panel);
        favoritePanel = view.findViewById(Ids.favorite_panel);
        historyPanel = view.findViewById(Ids.history_panel);
        secondarySpinner = view.findViewById(Ids.secondary_spinner);
        bookmarkList = view.findViewById(Ids.bookmark_list);
        languagePanel = view.findViewById(Ids.language_panel);
        languageSpinner = view.findViewById(Ids.language_spinner);
        categoryPanel = view.findViewById(Ids.category_panel);
        categoryList = view.findViewById(Ids.category_list);

        // Every panel starts hidden. The branches below, and later updateSourcePanels, show the
        // right ones.
        bookmarkPanel.setVisibility(View.GONE);
        favoritePanel.setVisibility(View.GONE);
        historyPanel.setVisibility(View.GONE);
        languagePanel.setVisibility(View.GONE);
        categoryPanel.setVisibility(View.GONE);

        closeButton.setOnClickListener(this);
        view.findViewById(Ids.delete_button).setOnClickListener(this);
        view.findViewById(Ids.cancel_button).setOnClickListener(this);
        view.findViewById(Ids.save_button).setOnClickListener(this);

        view.findViewById(Ids.delete_button).setVisibility((actionType == ACTION_ADD) ? View.GONE : View.VISIBLE);

        // A new alarm gets the default title "<alarm> <next id>", for example the alarm string
        // followed by " 4" when getNextId returns 4. An existing alarm shows its saved title.
        String defaultAlarmName = (actionType == ACTION_ADD) ? getString(Strings.alarm) +  " " + alarmController.getNextId() : alarmItem.title;
        titleInput.setText(defaultAlarmName);

        // The lists and language spinner are set up before the source spinner. The source
        // spinner's selection callback can then show panels whose contents are already in place.
        setupBookmarkList();
        setupLanguageSpinner();
        setupCategoryList();

        int selectedMinute;
        int selectedHour;
        if(actionType == ACTION_EDIT)
        {
            setHourValue(alarmItem.hour);
            setMinuteValue(alarmItem.minute);
            daysPicker.setSelectedDays(alarmItem.selectedDays);

            languagePanel.setVisibility(View.GONE);
            bookmarkPanel.setVisibility(View.GONE);
            categoryPanel.setVisibility(View.GONE);

            // Shows the saved source's panels straight away, so they match even before the spinner
            // callback runs.
            if(alarmItem.sourceSet.source() == AlarmSource.SourceType.Random)
            {
                languagePanel.setVisibility((AppSettings.isLanguageSelectionEnabled(getContext())) ? View.VISIBLE: View.GONE);
                categoryPanel.setVisibility((AppSettings.isCategoryEnabled(getContext())) ? View.VISIBLE: View.GONE);
            }
            else if(alarmItem.sourceSet.source() == AlarmSource.SourceType.Bookmark)
            {
                bookmarkPanel.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Preselects all seven day values, 1 to 7, so a new alarm repeats every day unless the
            // user changes it.
            daysPicker.setSelectedDays(Arrays.asList(2, 3, 4, 5, 6, 7, 1));
            selectedMinute = getPickerMinute();
            selectedHour = getPickerHour();

            // Moves the picker's starting time forward one minute, wrapping at the end of the hour
            // and the day. 10:15 becomes 10:16, 10:59 becomes 11:00, and 23:59 becomes 00:00.
            if(selectedMinute == 59)
            {
                if(selectedHour == 23)
                    selectedHour = 0;
                else
                    selectedHour += 1;
            }

            selectedMinute = (selectedMinute == 59) ? 0: (selectedMinute + 1);
            setMinuteValue(selectedMinute);
            setHourValue(selectedHour);
        }

        setupSourceSpinner();

        // Applied after the time is set. Switching the view mode changes only how the time is
        // displayed, not the stored hour and minute.
        timePicker.setIs24HourView(AppSettings.is24HourFormat(getContext()));

        // A plain Dialog with no title, using the inflated view. It fills the screen width, takes
        // the height of its content, and closes on a touch outside.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * getHour and getMinute replace getCurrentHour and getCurrentMinute from API 23 (M) on. Both
     * return the hour on a 0 to 23 scale.
     */
    private int getPickerHour() {
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour();
    }

    private int getPickerMinute() {
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute();
    }

    /**
     * Unlike categories, bookmark folders are always loaded. The "All" row gets id 0 and the
     * summed folder count, and is inserted at index 0.
     */
    private void loadBookmarks()
    {
        bookmarkItems = repository.getBookmarkFolders();

        TimedItem allWordItem = new TimedItem();
        allWordItem.title = getString(Strings.all);
        allWordItem.id = 0;
        int allOfWordCount = 0;
        for(TimedItem word: bookmarkItems)
        {
            allOfWordCount += word.count;
        }

        allWordItem.count = allOfWordCount;
        bookmarkItems.add(0, allWordItem);
    }

    private void setupBookmarkList()
    {
        bookmarkList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        bookmarkList.setLayoutManager(linearLayoutManager);

        bookmarkAdapter = new SelectableListAdapter(getContext(), this, bookmarkItems);
        bookmarkAdapter.setEditMode(false);

        // An edited bookmark alarm restores its stored folder ids. If none are stored, the "All"
        // row is selected instead.
        if(actionType == ACTION_EDIT && alarmItem.sourceSet.source() == AlarmSource.SourceType.Bookmark
                && alarmItem.sourceSet.getBookmarkSet().bookmarks != null)
        {
            for(int bookmarkId: alarmItem.sourceSet.getBookmarkSet().bookmarks)
            {
                bookmarkAdapter.getSelectedIds().put(bookmarkId, true);
            }

            if(bookmarkAdapter.getSelectedIds().size() == 0)
            {
                bookmarkAdapter.getSelectedIds().put(0, true);
            }
        }
        else
        {
            bookmarkAdapter.getSelectedIds().put(0, true);
        }
        bookmarkList.setAdapter(bookmarkAdapter);

    }

    private void loadFavoriteCount()
    {
        favoriteCount = repository.getFavoriteCount();
    }

    /**
     * Optional. Every callback site checks for null, so a dialog with no listener still saves and
     * deletes.
     */
    public void setListener(AlarmEditListener listener)
    {
        this.listener = listener;
    }

    /**
     * Keeps "All" exclusive with the specific rows. When nothing is left selected, "All" is turned
     * back on. When a specific row is chosen while "All" is on, "All" is turned off.
     */
    @Override
    public void onSelectionChanged(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int count)
    {
        if(adapter == bookmarkAdapter)
        {
            if(count == 0)
            {
                // Clears every id, refreshes the list, then marks id 0, so that "All" ends up the
                // only selected row.
                bookmarkAdapter.getSelectedIds().clear();
                bookmarkAdapter.notifyDataSetChanged();
                bookmarkAdapter.getSelectedIds().put(0, true);
            }
            else
            {
                if(bookmarkAdapter.getSelectedIds().get(0))
                {
                    bookmarkAdapter.getSelectedIds().put(0, false);
                    bookmarkAdapter.notifyDataSetChanged();
                }
            }
        }
        else if(adapter == categoryAdapter)
        {
            if(count == 0)
            {
                categoryAdapter.getSelectedIds().clear();
                categoryAdapter.notifyDataSetChanged();
                categoryAdapter.getSelectedIds().put(0, true);
            }
            else
            {
                // Only position 0 is refreshed here, because the "All" category row was inserted
                // at index 0 in loadCategoryItems.
                if(categoryAdapter.getSelectedIds().get(0))
                {
                    categoryAdapter.getSelectedIds().put(0, false);
                    categoryAdapter.notifyItemChanged(0);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Only the type spinner changes which panels are shown. The language spinner shares this
        // listener but is ignored.
        if(parent.getId() == typeSpinner.getId())
        {
            updateSourcePanels();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Scales the close button from 0 to full size around its centre. The animation lasts 200
        // ms, starts after a 400 ms delay, and overshoots slightly before settling.
        Animation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(200);
        scale.setStartOffset(400);
        scale.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);
        // Guarded because closeButton is only assigned once onCreateDialog has inflated the
        // layout.
        if(closeButton != null)
        {
            closeButton.startAnimation(scale);
        }
    }
}
