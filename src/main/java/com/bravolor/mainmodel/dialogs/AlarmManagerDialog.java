/*
 * Edits or creates a reminder alarm: its title, time, weekdays and the flashcard source it draws
 * from (random with optional language and category filters, favorites, bookmarks or history).
 * onCreate reads the id and action type from the arguments, loads the stored AlarmItem in edit
 * mode, and loads bookmark, category, favorite and history data from DatabaseHelper.
 * onCreateDialog then builds the views from that state and preselects the stored values, so
 * onCreate must run first. save checks the input, writes through AlarmController and reports to
 * the optional Listener; remove deletes after a confirmation.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Alarm.AlarmController;
import com.bravolor.mainmodel.helper.Alarm.AlarmItem;
import com.bravolor.mainmodel.helper.Alarm.AlarmSource;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.training.Manager;
import com.bravolor.model.R;
import com.dpro.widgets.WeekdaysPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Serves as click listener for its buttons, item listener for the source and language spinners,
 * and click callback for both selection lists, which share one adapter class.
 */
public class AlarmManagerDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, BookmarkManagerAdapter.Listener {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static String KEY_ID = "item_key_id";
    public static String KEY_ACTION_TYPE = "action_type";
    /**
     * Values for KEY_ACTION_TYPE; edit mode loads an existing AlarmItem by id, and add mode builds
     * a new one on save.
     */
    public static int ACTION_TYPE_EDIT = 0x01;
    public static int ACTION_TYPE_ADD = 0x02;

    ImageView closeButton;
    TimePicker timePicker;
    AppCompatSpinner sourceSpinner;
    AppCompatSpinner historyTypeSpinner;
    AppCompatSpinner languageSpinner;

    EditText titleEditText;
    /**
     * Filled in onCreate; save uses it as the item count of the favorite source, and a zero blocks
     * saving.
     */
    int favoritesCount = 0;

    /**
     * Filled in onCreate; save uses it as the item count of the history source, and a zero blocks
     * saving.
     */
    int historyCount = 0;
    WeekdaysPicker weekdaysPicker;

    RecyclerView bookmarkRecyclerView;
    View bookmarkSourceLayout;

    DatabaseHelper databaseHelper;

    /**
     * Starts with a synthetic "All" entry of id 0, inserted by initBookmarks ahead of the stored
     * bookmarks.
     */
    List<Bookmark> bookmarks;
    /**
     * Stays null when category mode is off; otherwise starts with a synthetic "All" entry of id 0.
     */
    List<DictItem> categories;

    int alarmId;
    int actionType;

    AlarmController alarmController;

    /**
     * Loaded only in edit mode; in add mode it stays null.
     */
    AlarmItem alarmItem;

    private Listener listener;

    View orderLayout,historySourceLayout,languageSelectorLayout;
    View categorySourceLayout;
    RecyclerView categoryRecyclerView;

    /**
     * onBookmarkClicked tells the two lists apart by comparing the adapter reference.
     */
    BookmarkManagerAdapter bookmarkAdapter,categoryAdapter;



    public AlarmManagerDialog(){

    }


    private void closeDialog(){
        getDialog().dismiss();
    }

    /**
     * getHour exists from API 23; older versions use getCurrentHour.
     */
    private int getTimePickerHour(){
        return Build.VERSION.SDK_INT >= 23 ? timePicker.getHour() : timePicker.getCurrentHour();
    }


    private int getTimePickerMinute(){
        return Build.VERSION.SDK_INT >= 23 ? timePicker.getMinute() : timePicker.getCurrentMinute();
    }

    /**
     * Prepends an "All" entry whose count is the sum of every bookmark's count; for example,
     * bookmarks holding 3 and 5 items give All a count of 8. Because it sits at index 0,
     * onBookmarkClicked can treat position 0 as All.
     */
    private void initBookmarks(){
        bookmarks = databaseHelper.getBookmarks();
        Bookmark x = new Bookmark();
        x.title = getString(R.string.all);
        x.id = 0;
        int t =0;
        for(Bookmark s: bookmarks){
            t += s.itemsCount;
        }
        x.itemsCount = t;

        bookmarks.add(0, x);
    }

    /**
     * Selection lives in the adapter's selected-id map, keyed by bookmark id, where id 0 stands
     * for All. An edit of a bookmark-sourced alarm restores its stored ids, and any other case
     * starts with only All selected.
     */
    private void initBookmarksLayout(){
        bookmarkRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        bookmarkRecyclerView.setLayoutManager(layoutManager);

        bookmarkAdapter = new BookmarkManagerAdapter(getContext(), this, bookmarks);
        bookmarkAdapter.setAddingModeEnabled(false);

        if(actionType == ACTION_TYPE_EDIT && alarmItem.sourceSet.source() == AlarmSource.SourceType.Bookmark){
            // save stores no ids when only All was chosen, so an empty or null list is read back
            // as All.
            if(alarmItem.sourceSet.getBookmarkSet().bookmarks == null|| alarmItem.sourceSet.getBookmarkSet().bookmarks.size() == 0){
                bookmarkAdapter.getSelectedIds().put(0, true);
            }else{
                for(int s: alarmItem.sourceSet.getBookmarkSet().bookmarks){
                    bookmarkAdapter.getSelectedIds().put(s, true);
                }

                // Falls back to All so that the list never opens with nothing selected.
                if(bookmarkAdapter.getSelectedIds().size() == 0){
                    bookmarkAdapter.getSelectedIds().put(0, true);
                }
            }

        }else{
            bookmarkAdapter.getSelectedIds().put(0, true);
        }

        bookmarkRecyclerView.setAdapter(bookmarkAdapter);
    }



    /**
     * Returns early with categories left null when category mode is off; initCategoriesLayout and
     * save check the same flag before touching the list. Only root categories are loaded, and each
     * element is cast to CategoryItem for its count.
     */
    private void initCategories(){
        if(!Configuration.isCategoryModeEnabled(getContext())){
            return;
        }
        categories = databaseHelper.getCategories(CategoryItem.root());
        CategoryItem x = new CategoryItem();
        x.title = getString(R.string.all);
        x.id =0;
        int t =0;
        for(DictItem s: categories){
            t += ((CategoryItem)s).itemCount;
        }
        x.itemCount = t;

        categories.add(0, x);
    }

    /**
     * Copies each category into a Bookmark with the same id, title and count, so
     * BookmarkManagerAdapter can show categories too. Color -1 is set on every copy.
     */
    private void initCategoriesLayout(){

        if(!Configuration.isCategoryModeEnabled(getContext())){
            return;
        }
        categoryRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        categoryRecyclerView.setLayoutManager(layoutManager);
        List<Bookmark> bookList = new ArrayList<>();
        
        for(DictItem k: categories){
            CategoryItem category = (CategoryItem) k;
            Bookmark xxB = new Bookmark();
            xxB.id = category.id;
            xxB.title = category.title;
            xxB.itemsCount = category.itemCount;
            xxB.color = -1;
            bookList.add(xxB);
        }

        categoryAdapter = new BookmarkManagerAdapter(getContext(), this, bookList);
        categoryAdapter.setAddingModeEnabled(false);

        // Only a random-sourced alarm stores categories; as with bookmarks, an empty stored list
        // means All.
        if(actionType == ACTION_TYPE_EDIT && alarmItem.sourceSet.source() == AlarmSource.SourceType.Random){
            AlarmSource.AlarmRandomSource randomSet = alarmItem.sourceSet.getRandomSet();
            if(randomSet.categories == null || randomSet.categories.size() == 0){
                categoryAdapter.getSelectedIds().put(0, true);
            }else{
                for(int s: randomSet.categories){
                    categoryAdapter.getSelectedIds().put(s, true);
                }
            }

        }else{
            categoryAdapter.getSelectedIds().put(0, true);
        }

        categoryRecyclerView.setAdapter(categoryAdapter);


    }
    private void initFavorite(){
        favoritesCount = databaseHelper.getFavoritesCount();
    }

    private void initHistories(){
        // The count is kept as loaded; save only tests it against zero.
        historyCount = databaseHelper.getHistoryCountByDate(0);
    }

    private void initHistoryLayout(){

    }
    /**
     * Spinner positions are 0 = All, 1 = first language, 2 = second language. A stored language 0
     * selects position 1, 1 selects position 2, and anything else selects All. save applies the
     * inverse mapping, so the value survives a round trip, for example position 2 → language 1 →
     * position 2.
     */
    private void initLanguageList() {
        if(!Configuration.isTwoLanguageSupport(getContext())){
            return ;
        }
        List<Integer> languages = new ArrayList<>();
        languages.add(R.string.all);
        languages.add(R.string.first_lang_desc);
        languages.add(R.string.second_lang_desc);

        Manager.CustomAdapter adapter = new Manager.CustomAdapter(getContext(), languages);
        languageSpinner.setAdapter(adapter);


        if(actionType == ACTION_TYPE_EDIT && alarmItem.sourceSet.source() == AlarmSource.SourceType.Random){
            int selectedLang = alarmItem.sourceSet.getRandomSet().language;
            if(selectedLang == 0){
                languageSpinner.setSelection(1);
            } else if (selectedLang == 1) {
                languageSpinner.setSelection(2);
            }else{
                languageSpinner.setSelection(0);
            }
        }


        languageSpinner.setOnItemSelectedListener(this);

    }
    /**
     * Random is always offered, and favorite, bookmark and history are each added only when
     * Configuration.getPageVisibility reports their page as visible. The spinner items are string
     * resource ids, and save and updateSourceLayout compare the selected item by those ids, so
     * positions shift when a source is left out.
     */
    private void initSourceList(){
        List<Integer> sources = new ArrayList<>();


        sources.add(R.string.flashcard_set_random);
        if(Configuration.getPageVisibility(getContext(), 3)) {
            sources.add(R.string.flashcard_set_favorite);
        }

        if(Configuration.getPageVisibility(getContext(), 5)) {
            // bookmark enabled
            sources.add(R.string.flashcard_set_bookmark);
        }
        if(Configuration.getPageVisibility(getContext(), 2)) {
            sources.add(R.string.flashcard_set_history);
        }





        Manager.CustomAdapter adapter = new Manager.CustomAdapter(getContext(), sources);
        sourceSpinner.setAdapter(adapter);

        // Looks up the position by resource id, because a hidden source moves the ones after it.
        if(actionType == ACTION_TYPE_EDIT){
            if(alarmItem.sourceSet.source() == AlarmSource.SourceType.Random){

                sourceSpinner.setSelection(sources.indexOf(R.string.flashcard_set_random));
            }else if(alarmItem.sourceSet.source() == AlarmSource.SourceType.Favorite){

                sourceSpinner.setSelection(sources.indexOf(R.string.flashcard_set_favorite));
            }else if(alarmItem.sourceSet.source() == AlarmSource.SourceType.History){

                sourceSpinner.setSelection(sources.indexOf(R.string.flashcard_set_history));
            }else if(alarmItem.sourceSet.source() == AlarmSource.SourceType.Bookmark){

                sourceSpinner.setSelection(sources.indexOf(R.string.flashcard_set_bookmark));
            }
        }
        // Set after the selection; each later selection rebuilds the visible source sections
        // through updateSourceLayout.
        sourceSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Puts the id and action type into the arguments bundle so onCreate can read them, including
     * after the fragment is recreated.
     */
    public static AlarmManagerDialog newInstance(int id, int actionType){
        AlarmManagerDialog instance = new AlarmManagerDialog();

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ID, id);
        bundle.putInt(KEY_ACTION_TYPE, actionType);
        instance.setArguments(bundle);

        return instance;
    }

    /**
     * Reachable only through button0, which onCreateDialog hides in add mode. Removal, dismissal
     * and the Listener call all happen inside the confirm callback, so cancelling changes nothing.
     */
    private void remove(){

        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alarmController.removeAlarmItem(alarmItem.id);

                dismiss();
                if(listener != null){
                    listener.onAlarmItemRemoved();
                }
            }
        });

    }

    /**
     * Builds the SourceSet for the chosen source, then checks in order that the title is not
     * empty, that the source has items and that at least one weekday is chosen. Each failure shows
     * a toast and returns before anything is written. Edit mode overwrites the loaded item, and
     * add mode creates one under the controller's next id.
     */
    private void save(){
        int selectedSource = (int) sourceSpinner.getSelectedItem();
        int selectedCount  = 0;
        AlarmItem.SourceSet sourceSet = null;
        if(selectedSource == R.string.flashcard_set_random){
            // A random source is given a fixed count of 1, so it never fails the item-count check.
            selectedCount = 1;
            int language = 0;

            // Position 1 → 0, position 2 → 1, and any other position → 2. That includes All, and
            // also the -1 a spinner with no adapter reports when two-language support is off.
            language = (languageSpinner.getSelectedItemPosition() == 1) ? 0 : ((languageSpinner.getSelectedItemPosition() == 2)?1:2);

            List<Integer> randCategories = new ArrayList<>();
            if(Configuration.isCategoryModeEnabled(getContext())) {

                for (DictItem s : categories) {
                    CategoryItem category = (CategoryItem) s;
                    if (categoryAdapter.getSelectedIds().get(category.id)) {
                        // The All entry (id 0) is left out, so choosing only All saves an empty
                        // list, which initCategoriesLayout reads back as All.
                        if (category.id > 0) {
                            randCategories.add(category.id);
                        }
                    }
                }
            }

            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmRandomSource(language, randCategories));
        }else if(selectedSource == R.string.flashcard_set_favorite){
            selectedCount = favoritesCount;
            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmFavoriteSet());

        }else if(selectedSource == R.string.flashcard_set_history){
            selectedCount = historyCount;
            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmHistorySet());

        }else if(selectedSource == R.string.flashcard_set_bookmark){

            // As with categories, All is skipped, and an All-only choice stores an empty id list.
            List<Integer> bookmarkIds = new ArrayList<>();

            for(Bookmark b: bookmarks){
                if(bookmarkAdapter.getSelectedIds().get(b.id)){
                    if(b.id > 0){
                        bookmarkIds.add(b.id);
                    }
                }
            }

            // The count is the size of the item-id list the database returns for the chosen
            // bookmarks; an empty result stops the save below.
            selectedCount = databaseHelper.getBookmarkItemsId(bookmarkIds, 0, 2).size();

            sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmBookmarkSource(bookmarkIds));
        }

        if(titleEditText.getText().toString().isEmpty()){
            titleEditText.requestFocus();
            titleEditText.setError(getString(R.string.action_empty_field_error));
            Toast.makeText(getContext(), getString(R.string.action_empty_field_error), Toast.LENGTH_SHORT).show();
            return;

        }

        if(selectedCount == 0){

            Toast.makeText(getContext(), getString(R.string.no_items_found), Toast.LENGTH_SHORT).show();
             return;
        }

        if(weekdaysPicker.getSelectedDays().size() == 0){
            // empty dates
            Toast.makeText(getContext(), getString(R.string.reminder_one_day_must_be_selected), Toast.LENGTH_SHORT).show();
            return;
        }

        // Edit mode changes the loaded alarmItem in place, keeping its id and enabled state, and
        // hands it to updateAlarmItem.
        if(actionType == ACTION_TYPE_EDIT){
            alarmItem.title = titleEditText.getText().toString();
            alarmItem.sourceSet = sourceSet;
            alarmItem.hour = getTimePickerHour();
            alarmItem.minute = getTimePickerMinute();
            alarmItem.is24hours = timePicker.is24HourView();
            alarmItem.selectedDays = weekdaysPicker.getSelectedDays();

            alarmController.updateAlarmItem(alarmItem);
            Log.v("tester","tester: alarmedited: "+alarmItem.toString());

            if(listener != null){
                listener.onAlarmItemUpdated();
            }
            dismiss();
        }else{
            // Takes the id at save time; the title default shown in onCreateDialog used the value
            // getNextId returned back then.
            int y = alarmController.getNextId();
            AlarmItem item = new AlarmItem(y, titleEditText.getText().toString());
            item.enabled = true;
            item.sourceSet = sourceSet;
            
            // In test runs the time is random: nextInt(23)+1 gives hours 1 to 23, and
            // nextInt(51)+5 gives minutes 5 to 55.
            if(Configuration.isRunningTest()){
                Random r = new Random();
                r.nextInt();
                r.nextInt();
                int rh = new Random().nextInt(23)+1;
                int rm = new Random().nextInt(51)+5;
                item.hour = rh;
                item.minute = rm;
                

            }else {
                item.hour = getTimePickerHour();
                item.minute = getTimePickerMinute();
            }
            item.is24hours = timePicker.is24HourView();
            item.selectedDays = weekdaysPicker.getSelectedDays();

            Log.v("tester","tester: alarmedited: "+item.toString());
            alarmController.addAlarmItem(item);

            if(listener != null){
                listener.onAlarmItemAdded();
            }
            dismiss();
        }
    }

    /**
     * setHour exists from API 23; older versions use setCurrentHour, as in the getters above.
     */
    private void setTimePickerHour(int hh){
        if(Build.VERSION.SDK_INT >= 23){
            timePicker.setHour(hh);
        }else{
            timePicker.setCurrentHour(hh);
        }
    }

    private void setTimePickerMinute(int hh){
        if(Build.VERSION.SDK_INT >= 23){
            timePicker.setMinute(hh);
        }else{
            timePicker.setCurrentMinute(hh);
        }
    }

    private void updateSourceLayout(){
        // Gives 0 for random, 1 for favorite, 2 for bookmark and -1 for anything else. For
        // example, with the favorite page hidden the spinner shows random, bookmark, and picking
        // position 1 still maps to 2 and shows the bookmark list.
        int selected = Arrays.asList(R.string.flashcard_set_random, R.string.flashcard_set_favorite, R.string.flashcard_set_bookmark).indexOf((int) sourceSpinner.getSelectedItem());

        // Hides all three sections first, so only the one matching the chosen source can be left
        // visible.
        bookmarkSourceLayout.setVisibility(View.GONE);
        languageSelectorLayout.setVisibility(View.GONE);
        categorySourceLayout.setVisibility(View.GONE);

        // The chosen source, not its position: initSourceList leaves out the sources of hidden
        // pages. History (-1) has no section of its own.
        if(selected == 0){
            // random

            languageSelectorLayout.setVisibility(Configuration.isTwoLanguageSupport(getContext())?View.VISIBLE:View.GONE);
            categorySourceLayout.setVisibility(Configuration.isCategoryModeEnabled(getContext())?View.VISIBLE:View.GONE);


        }else if(selected == 1){
            // favorite


        }else if(selected == 2) {
            // bookmark
            bookmarkSourceLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onBookmarkClicked(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int position) {
        if(adapter == bookmarkAdapter){

            if(position == 0){
                // notifyDataSetChanged only schedules a rebind for the next layout pass, so the
                // All entry put back after it is drawn selected.
                bookmarkAdapter.getSelectedIds().clear();
                bookmarkAdapter.notifyDataSetChanged();
                bookmarkAdapter.getSelectedIds().put(0, true);
            }else{
                if(bookmarkAdapter.getSelectedIds().get(0)){
                    bookmarkAdapter.getSelectedIds().put(0, false);
                    bookmarkAdapter.notifyDataSetChanged();
                }
            }
        }else if(adapter == categoryAdapter){
            if(position == 0){
                categoryAdapter.getSelectedIds().clear();
                categoryAdapter.notifyDataSetChanged();
                categoryAdapter.getSelectedIds().put(0, true);
            }else{
                if(categoryAdapter.getSelectedIds().get(0)){
                    categoryAdapter.getSelectedIds().put(0, false);
                    // Only the All row needs redrawing, so this rebinds just row 0.
                    categoryAdapter.notifyItemChanged(0);
                }
            }
        }

    }

    @Override
    public void onClick(View view) {
        if(view.getId() == closeButton.getId()){
            closeDialog();
        }else if(view.getId() == R.id.button1){
            closeDialog();
        }else if(view.getId() == R.id.button0){

            remove();
        }else if(view.getId() == R.id.button2){
            save();
        }
    }

    /**
     * Loads every piece of data before the dialog is built, because onCreateDialog and the
     * init*Layout methods read alarmItem, bookmarks and categories. When no arguments are present,
     * alarmId and actionType stay 0.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        alarmController = new AlarmController(getActivity());

        if(getArguments() != null){
            alarmId = getArguments().getInt(KEY_ID);
            actionType = getArguments().getInt(KEY_ACTION_TYPE);
        }

        if(actionType == ACTION_TYPE_EDIT){
            // Edit mode needs the stored item here, since onCreateDialog reads its title, time,
            // days and source.
            alarmItem = alarmController.getAlarmItem(alarmId);
        }
        long ts = System.currentTimeMillis();

        initFavorite();
        initBookmarks();
        initHistories();
        initCategories();

        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent, since a plain Dialog wraps it further down.
        View dialog = inflater.inflate(R.layout.reminder_dialog, null);
        closeButton = dialog.findViewById(R.id.close_btn);
        timePicker = dialog.findViewById(R.id.timepicker);
        sourceSpinner = dialog.findViewById(R.id.source_compat_spinner);
        titleEditText = dialog.findViewById(R.id.title);
        weekdaysPicker = dialog.findViewById(R.id.weekdays_picker);
        bookmarkSourceLayout = dialog.findViewById(R.id.bookmark_source_layout);
        historySourceLayout = dialog.findViewById(R.id.history_source_layout);
        orderLayout  = dialog.findViewById(R.id.order_layout);
        historyTypeSpinner = dialog.findViewById(R.id.history_type_compat_spinner);
        bookmarkRecyclerView = dialog.findViewById(R.id.recycler_view);

        languageSelectorLayout = dialog.findViewById(R.id.language_selector_layout);
        languageSpinner = dialog.findViewById(R.id.language_compat_spinner);

        categorySourceLayout = dialog.findViewById(R.id.category_source_layout);
        categoryRecyclerView = dialog.findViewById(R.id.category_recycler_view);




        // Every source section starts hidden; the edit branch below and updateSourceLayout show
        // the one that applies.
        bookmarkSourceLayout.setVisibility(View.GONE);
        historySourceLayout.setVisibility(View.GONE);
        orderLayout.setVisibility(View.GONE);
        languageSelectorLayout.setVisibility(View.GONE);
        categorySourceLayout.setVisibility(View.GONE);


        closeButton.setOnClickListener(this);

        dialog.findViewById(R.id.button0).setOnClickListener(this);
        dialog.findViewById(R.id.button1).setOnClickListener(this);
        dialog.findViewById(R.id.button2).setOnClickListener(this);

        // Removing only makes sense for an existing alarm.
        dialog.findViewById(R.id.button0).setVisibility(actionType == ACTION_TYPE_ADD ? View.GONE : View.VISIBLE);

        // A new alarm is titled with the default reminder title plus the next id, for example the
        // title followed by 4 when the next id is 4.
        titleEditText.setText(actionType == ACTION_TYPE_ADD ? getString(R.string.reminder_dialog_title) + " " + alarmController.getNextId() : alarmItem.title);

        // The lists must exist before initSourceList fires updateSourceLayout, which shows or
        // hides their sections.
        initBookmarksLayout();
        initLanguageList();
        initCategoriesLayout();


        if(actionType == ACTION_TYPE_EDIT){
            setTimePickerHour(alarmItem.hour);
            setTimePickerMinute(alarmItem.minute);

            weekdaysPicker.setSelectedDays(alarmItem.selectedDays);

            // Shows the section of the stored source right away, by the same rules
            // updateSourceLayout applies once the spinner reports its selection.
            languageSelectorLayout.setVisibility(View.GONE);
            bookmarkSourceLayout.setVisibility(View.GONE);
            categorySourceLayout.setVisibility(View.GONE);


            if(alarmItem.sourceSet.source() == AlarmSource.SourceType.Random){
                // random
                languageSelectorLayout.setVisibility(Configuration.isTwoLanguageSupport(getContext())?View.VISIBLE:View.GONE);
                categorySourceLayout.setVisibility(Configuration.isCategoryModeEnabled(getContext())?View.VISIBLE:View.GONE);
                
            }else if(alarmItem.sourceSet.source() == AlarmSource.SourceType.Bookmark){
                // bookmark
                bookmarkSourceLayout.setVisibility(View.VISIBLE);
            }
        }else{
            // A new alarm starts with all seven weekdays selected.
            weekdaysPicker.setSelectedDays(Arrays.asList(new Integer[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY}));

            // default time is one minute from now
            int currentHour = getTimePickerHour();
            int minute = getTimePickerMinute();
            int newMinute = 0, newHour = 0;
            // Rolls the time forward by one minute with wrap-around: 10:59 becomes 11:00, and
            // 23:59 becomes 00:00.
            if(minute == 59){
                newMinute = 0;
                if(currentHour == 23){
                    newHour = 0;
                }else{
                    newHour = currentHour+1;
                }
            }else{
                newHour = currentHour;
                newMinute = minute +1;
            }




            setTimePickerMinute(newMinute);
            setTimePickerHour(newHour);
        }




        initSourceList();
        // save reads is24HourView back and stores it with the alarm, so this setting becomes part
        // of the saved item.
        timePicker.setIs24HourView(Configuration.is24HourFormat(getContext()));

        // A plain Dialog with no title bar, stretched to full width and sized to its content in
        // height.
        Dialog appCompatDialog = new Dialog(getActivity());
        appCompatDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        appCompatDialog.setContentView(dialog);
        appCompatDialog.setCanceledOnTouchOutside(true);

        Window window = appCompatDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return appCompatDialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        if(adapterView.getId() == sourceSpinner.getId()){
            updateSourceLayout();
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onResume() {

        super.onResume();
        Animation anim = null;

        anim = new ScaleAnimation(
                0f, 1f,
                0f, 1f,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f);

        anim.setDuration(200);
        anim.setStartOffset(400);
        anim.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);
        if(closeButton != null){
            closeButton.startAnimation(anim);
        }

    }

    /**
     * The listener is a plain field and not part of the arguments, so a recreated dialog has none
     * until it is set again; every call site checks for null.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Called after a successful add, update or confirmed removal.
     */
    public interface Listener {
        void onAlarmItemAdded();
        void onAlarmItemUpdated();
        void onAlarmItemRemoved();
    }
}
