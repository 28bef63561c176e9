/*
 * Full-screen dialog fragment that edits search filters: which fields to match, a match mode, an
 * optional flag, a history date range, and bookmark and category selections. onCreate loads
 * bookmarks and categories from BackupStore and defaults both selections to the -1 all marker.
 * onCreateDialog restores selections from a saved bundle or reads stored filters, wires rows and
 * checks to this class's click and check handlers, and refreshes the labels. Apply writes the mode
 * and flag into DescriptionState.FilterStore and notifies the listener, reset clears the store and
 * notifies, and cancel only dismisses. Popup menus are built lazily on first open.
 */
package app.alarm.ui;

import android.app.Dialog;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BackupStore;
import com.bravolor.mainmodel.helper.DescriptionState;

import app.model.ActionDispatcher;
import app.model.BaseItem;
import app.model.CategoryItem;
import app.model.TimedItem;

import analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

import res.LayoutIds;
import res.MenuRes;
import res.StringIds;
import res.ViewIds;

public class SearchSettingsDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
    View selectAllRow;
    View bookmarkFilterRow;
    View categoryFilterRow;
    View bookmarkMenuAnchor;
    View historyMenuAnchor;

    TextView historyLabel;
    TextView bookmarkLabel;
    TextView categoryLabel;
    TextView dateLabel;

    CheckBox tagCheck,selectAllCheck,bookmarkCheck,urlCheck,titleCheck,categoryCheck;
    RadioButton startWithRadio,endWithRadio;
    CheckBox flagCheck;
    View optionRow;


    /**
     * Built on first open and reused, so their items reflect the bookmarks and categories loaded
     * in onCreate.
     */
    PopupMenu bookmarkMenu,historyMenu;
    List<TimedItem> bookmarks;
    BackupStore database;
    /**
     * Selected bookmark ids. The menu handler keeps -1 (all) exclusive of real ids and never
     * leaves the list empty.
     */
    List<Integer> selectedBookmarkIds;
    /**
     * While true, any field check change clears select-all. The select-all row sets it false while
     * it copies its state to the field checks.
     */
    boolean ignoreCheckChanges = true;

    ActionDispatcher host;

    /**
     * Builds the bookmark popup once, then on each open syncs every item's check mark with
     * selectedBookmarkIds before showing it.
     */
    private void showBookmarkMenu(){
        if(bookmarkMenu == null){
            bookmarkMenu = new PopupMenu(getActivity(), bookmarkMenuAnchor);
            MenuInflater inflater = bookmarkMenu.getMenuInflater();
            inflater.inflate(MenuRes.checkable_list, bookmarkMenu.getMenu());


            // -1 is the "all" entry
            bookmarkMenu.getMenu().add(ViewIds.filter_group,-1,1, StringIds.all);
            for(TimedItem itt: bookmarks){
                bookmarkMenu.getMenu().add(ViewIds.filter_group,itt.id,1,itt.title);
            }
            // Checkable but not exclusive, so several bookmarks can be checked at once.
            bookmarkMenu.getMenu().setGroupCheckable(ViewIds.filter_group,true,false);
            bookmarkMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Toggles the mark, then mirrors it in the list. From [-1], checking id 5
                    // removes -1 and gives [5]. Unchecking 5 empties the list, so -1 is added
                    // back. Checking all from [5] clears the list to [-1], and unchecking all
                    // itself also ends at [-1].
                    item.setChecked(!item.isChecked());
                    if(item.isChecked()){
                        if(item.getItemId() == -1)
                            selectedBookmarkIds.clear();
                        else{
                            // indexOf finds the position first because remove(int) removes by
                            // position, not by value.
                            int index = selectedBookmarkIds.indexOf(-1);
                            if(index > -1)
                                selectedBookmarkIds.remove(index);
                        }
                        selectedBookmarkIds.add(item.getItemId());
                    }
                    else{
                        int index = selectedBookmarkIds.indexOf(item.getItemId());
                        if(index > -1)
                            selectedBookmarkIds.remove(index);
                        if(selectedBookmarkIds.size() == 0)
                            selectedBookmarkIds.add(-1);
                    }

                    updateBookmarkLabel();
                    // Dismissed after each click, so one click changes one entry.
                    bookmarkMenu.dismiss();
                    return true;
                }
            });
        }
        // Syncing here picks up selections restored in onCreateDialog and changes made since the
        // menu was built.
        for(int i=0;i<bookmarkMenu.getMenu().size();i++){
            bookmarkMenu.getMenu().getItem(i).setChecked(selectedBookmarkIds.contains(bookmarkMenu.getMenu().getItem(i).getItemId()));
        }

        bookmarkMenu.show();
    }

    List<Integer> selectedCategoryIds;
    List<BaseItem> categories;
    PopupMenu categoryMenu;
    View categoryMenuAnchor;

    /**
     * Same scheme as the bookmark menu, over categories and selectedCategoryIds. It is only
     * reachable through the category anchor, which is hidden unless category mode is on, the only
     * case where categories is loaded.
     */
    private void showCategoryMenu(){
        if(categoryMenu == null){
            categoryMenu = new PopupMenu(getActivity(), categoryMenuAnchor);
            MenuInflater inflater = categoryMenu.getMenuInflater();
            inflater.inflate(MenuRes.checkable_list, categoryMenu.getMenu());


            // -1 is the "all" entry
            categoryMenu.getMenu().add(ViewIds.filter_group,-1,1, StringIds.all);
            for(BaseItem itt: categories){
                categoryMenu.getMenu().add(ViewIds.filter_group,itt.id,1,itt.title);
            }
            categoryMenu.getMenu().setGroupCheckable(ViewIds.filter_group,true,false);
            categoryMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    item.setChecked(!item.isChecked());
                    if(item.isChecked()){
                        if(item.getItemId() == -1)
                            selectedCategoryIds.clear();
                        else{
                            int index = selectedCategoryIds.indexOf(-1);
                            if(index > -1)
                                selectedCategoryIds.remove(index);
                        }
                        selectedCategoryIds.add(item.getItemId());
                    }
                    else{
                        int index = selectedCategoryIds.indexOf(item.getItemId());
                        if(index > -1)
                            selectedCategoryIds.remove(index);
                        // An emptied selection falls back to all, as for bookmarks.
                        if(selectedCategoryIds.size() == 0)
                            selectedCategoryIds.add(-1);
                    }

                    updateCategoryLabel();
                    categoryMenu.dismiss();
                    return true;
                }
            });
        }
        for(int i=0;i<categoryMenu.getMenu().size();i++){
            categoryMenu.getMenu().getItem(i).setChecked(selectedCategoryIds.contains(categoryMenu.getMenu().getItem(i).getItemId()));
        }

        categoryMenu.show();
    }

    /**
     * Selected history range, saved by enum name in the bundle and restored with valueOf.
     */
    private DescriptionState.DateRange historyRange = DescriptionState.DateRange.ALL;
    /**
     * Menu items come from a resource. Clicks map the four item ids to DAY, WEEK, MONTH or ALL,
     * and any other id leaves the range unchanged.
     */
    private void showHistoryMenu(){
        if(historyMenu == null){
            historyMenu = new PopupMenu(getActivity(), historyMenuAnchor);
            MenuInflater inflater = historyMenu.getMenuInflater();
            inflater.inflate(MenuRes.history_range, historyMenu.getMenu());

            historyMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    item.setChecked(true);
                    if(item.getItemId() == ViewIds.history_day)
                        historyRange = DescriptionState.DateRange.DAY;
                    else if(item.getItemId() == ViewIds.history_week)
                        historyRange = DescriptionState.DateRange.WEEK;
                    else if(item.getItemId() == ViewIds.history_month)
                        historyRange = DescriptionState.DateRange.MONTH;
                    else if(item.getItemId() == ViewIds.history_all)
                        historyRange = DescriptionState.DateRange.ALL;
                    updateHistoryLabel();
                    historyMenu.dismiss();
                    return true;
                }
            });
        }
        // Re-marks the item for the current range on each open; HOUR has no branch here, so no
        // item is newly marked for it.
        for(int i=0;i<historyMenu.getMenu().size();i++){
            MenuItem item = historyMenu.getMenu().getItem(i);
            if(historyRange == DescriptionState.DateRange.DAY && item.getItemId() == ViewIds.history_day)
                item.setChecked(true);
            else if(historyRange == DescriptionState.DateRange.WEEK && item.getItemId() == ViewIds.history_week)
                item.setChecked(true);
            else if(historyRange == DescriptionState.DateRange.MONTH && item.getItemId() == ViewIds.history_month)
                item.setChecked(true);
            else if(historyRange == DescriptionState.DateRange.ALL && item.getItemId() == ViewIds.history_all)
                item.setChecked(true);
        }

        historyMenu.show();
    }

    /**
     * Empty list shows none, any -1 shows all, and otherwise the label joins the titles of
     * selected bookmarks with commas. For example, selection [5, 9] with bookmarks 5 Work and 9
     * News gives Work, News. Ids that match no loaded bookmark show none.
     */
    private void updateBookmarkLabel(){
        if(selectedBookmarkIds.size() == 0)
            bookmarkLabel.setText(StringIds.none);
        else if(selectedBookmarkIds.contains(-1))
            bookmarkLabel.setText(StringIds.all);
        else {
            List<String> titles = new ArrayList<>();
            for (TimedItem itemItem: bookmarks){
                if(selectedBookmarkIds.contains(itemItem.id))
                    titles.add(itemItem.title);
            }
            if(titles.size() == 0)
                bookmarkLabel.setText(StringIds.none);
            else
                bookmarkLabel.setText(TextUtils.join(", ",titles));
        }
    }

    /**
     * Same rules as the bookmark label; categories must be loaded, so this is reached only in
     * category mode.
     */
    private void updateCategoryLabel(){
        if(selectedCategoryIds.size() == 0)
            categoryLabel.setText(StringIds.none);
        else if(selectedCategoryIds.contains(-1))
            categoryLabel.setText(StringIds.all);
        else {
            List<String> titles = new ArrayList<>();
            for (BaseItem itemItem: categories){
                if(selectedCategoryIds.contains(itemItem.id))
                    titles.add(itemItem.title);
            }
            if(titles.size() == 0)
                categoryLabel.setText(StringIds.none);
            else
                categoryLabel.setText(TextUtils.join(", ",titles));
        }
    }

    /**
     * HOUR through MONTH get their own text, and every other range, ALL included, shows all time.
     */
    private void updateHistoryLabel(){
        if(historyRange == DescriptionState.DateRange.HOUR)
            historyLabel.setText(StringIds.last_hour);
        else if(historyRange == DescriptionState.DateRange.DAY)
            historyLabel.setText(StringIds.last_day);
        else if(historyRange == DescriptionState.DateRange.WEEK)
            historyLabel.setText(StringIds.last_week);
        else if(historyRange == DescriptionState.DateRange.MONTH)
            historyLabel.setText(StringIds.last_month);
        else
            historyLabel.setText(StringIds.all_time);
    }


    /**
     * Pre-sets the match-mode radios and flag check from the filters currently in FilterStore;
     * with no stored list nothing changes.
     */
    private void loadFilterState(){
        if(DescriptionState.FilterStore.getFilters(getContext()) == null)
            return;

        // Lookups use indexOf with probe objects, so a match depends on how these filter classes
        // define equals. Each found entry is cast to the expected type.
        int index = DescriptionState.FilterStore.getFilters(getContext()).indexOf(new DescriptionState.FilterKey(DescriptionState.FilterType.FILTER));
        DescriptionState.ModeFilter modeFilter = index > -1 ? (DescriptionState.ModeFilter) DescriptionState.FilterStore.getFilters(getContext()).get(index) : null;
        if(modeFilter != null) {
            // Any stored mode other than START_WITH checks the end-with radio.
            if(modeFilter.mode == DescriptionState.FilterStore.MatchMode.START_WITH)
                startWithRadio.setChecked(true);
            else
                endWithRadio.setChecked(true);
        }

        index = DescriptionState.FilterStore.getFilters(getContext()).indexOf(new DescriptionState.BoolFilter());
        DescriptionState.BoolFilter boolFilter = index > -1 ? (DescriptionState.BoolFilter) DescriptionState.FilterStore.getFilters(getContext()).get(index) : null;
        if(boolFilter != null)
            flagCheck.setChecked(boolFilter.checked);
    }

    /**
     * Takes no arguments; state comes from settings, FilterStore, the database and the saved
     * bundle.
     */
    public static SearchSettingsDialog newInstance() {
        SearchSettingsDialog dialog = new SearchSettingsDialog();

        return dialog;
    }

    /**
     * Resets the on-screen defaults, empties FilterStore, calls onReset, logs and dismisses.
     * Checking select-all here leaves the field checks as they are, since only a select-all row
     * click copies its state.
     */
    private void resetFilters(){
        selectAllCheck.setChecked(true);
        startWithRadio.setChecked(true);
        DescriptionState.FilterStore.clear();
        if(listener != null)
            listener.onReset();
        Analytics.track(Analytics.Screen.SEARCH_SETTINGS, Analytics.Action.RESET, getContext());
        this.dismiss();
    }
    /**
     * Saves first and stops without notifying or dismissing if saving reports failure; on success
     * it calls onApply, logs and dismisses.
     */
    private void applyFilters(){
        if(!saveFilterState())
            return;
        if(listener != null)
            listener.onApply();

        Analytics.track(Analytics.Screen.SEARCH_SETTINGS, Analytics.Action.SAVE, getContext());
        this.dismiss();
    }

    /**
     * Clears FilterStore first so repeated applies do not stack filters. The flag filter is saved
     * and added only when the search keyboard is supported, matching the option row's visibility.
     * The match mode is always added, as end-with whenever the start-with radio is unchecked.
     */
    private boolean saveFilterState(){
        DescriptionState.FilterStore.clear();

        if(AppSettings.isSearchKeyboardSupported(getContext())) {
            DescriptionState.BoolFilter boolFilter = new DescriptionState.BoolFilter(flagCheck.isChecked());
            boolFilter.save(getContext());
            DescriptionState.FilterStore.add(boolFilter);
        }

        DescriptionState.ModeFilter modeFilter = new DescriptionState.ModeFilter(startWithRadio.isChecked() ? DescriptionState.FilterStore.MatchMode.START_WITH : DescriptionState.FilterStore.MatchMode.END_WITH);
        DescriptionState.FilterStore.add(modeFilter);

        return true;
    }

    /**
     * onApply follows a save and onReset follows clearing the store; cancel calls neither.
     */
    public interface SearchSettingsListener {
        void onApply();
        void onReset();
    }

    /**
     * Optional; when null, apply and reset only update FilterStore and dismiss.
     */
    private SearchSettingsListener listener;
    public void setListener(SearchSettingsListener listener){
        this.listener = listener;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(ignoreCheckChanges)
            selectAllCheck.setChecked(false);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == ViewIds.reset_button){
            resetFilters();
        }
        else if(view.getId() == ViewIds.apply_button){
            applyFilters();
        }
        else if(view.getId() == ViewIds.cancel_button){
            cancelFilters();
        }
        else if(view.getId() == ViewIds.select_all_row){
            // Toggles select-all, then copies its state to the five field checks with
            // ignoreCheckChanges false, so those changes do not uncheck select-all again. From
            // unchecked, one click checks select-all and all five fields.
            selectAllCheck.setChecked(!selectAllCheck.isChecked());
            ignoreCheckChanges = false;
            bookmarkCheck.setChecked(selectAllCheck.isChecked());
            titleCheck.setChecked(selectAllCheck.isChecked());
            urlCheck.setChecked(selectAllCheck.isChecked());
            categoryCheck.setChecked(selectAllCheck.isChecked());
            tagCheck.setChecked(selectAllCheck.isChecked());
            // Restored so that later single field changes clear select-all again.
            ignoreCheckChanges = true;
        }
        else if(view.getId() == ViewIds.bookmark_filter_row){
            bookmarkCheck.setChecked(!bookmarkCheck.isChecked());
        }
        else if(view.getId() == ViewIds.category_filter_row){
            categoryCheck.setChecked(!categoryCheck.isChecked());
        }
        else if(view.getId() == ViewIds.history_menu_anchor){
            showHistoryMenu();
        }
        else if(view.getId() == ViewIds.bookmark_menu_anchor){
            showBookmarkMenu();
        }
        else if(view.getId() == ViewIds.category_menu_anchor){
            showCategoryMenu();
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        database = BackupStore.getInstance(getActivity(),null);
        try {
            bookmarks = database.getBookmarks();
        }
        catch (SQLiteException e){
            // A database error yields an empty bookmark list, so the menu shows only all.
            bookmarks = new ArrayList<>();
        }
        // categories stays null outside category mode.
        if(AppSettings.isCategoryModeEnabled(getContext()))
            categories = database.getCategories(CategoryItem.getInstance());
        // Both selections start as [-1], meaning all.
        selectedBookmarkIds = new ArrayList<>();
        selectedBookmarkIds.add(-1);
        selectedCategoryIds = new ArrayList<>();
        selectedCategoryIds.add(-1);

        Analytics.track(Analytics.Screen.SEARCH_SETTINGS, Analytics.Action.LAUNCH, getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // On recreation, restores the range and both selections written by onSaveInstanceState, so
        // the keys must match there. A missing array keeps the default [-1].
        if(savedInstanceState != null){
            historyRange = DescriptionState.DateRange.valueOf(savedInstanceState.getString("selected_history"));
            int[] selectedIds = savedInstanceState.getIntArray("selected_bookmarks");
            if(selectedIds != null) {
                selectedBookmarkIds.clear();
                for (int id : selectedIds)
                    selectedBookmarkIds.add(id);
            }
            int[] selectedCgIds = savedInstanceState.getIntArray("selected_categories");
            if(selectedCgIds != null) {
                selectedCategoryIds.clear();
                for (int id : selectedCgIds)
                    selectedCategoryIds.add(id);
            }
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(LayoutIds.search_settings_dialog, null);

        host = (ActionDispatcher) getActivity();

        selectAllRow = view.findViewById(ViewIds.select_all_row);
        bookmarkFilterRow = view.findViewById(ViewIds.bookmark_filter_row);
        bookmarkMenuAnchor = view.findViewById(ViewIds.bookmark_menu_anchor);
        historyMenuAnchor = view.findViewById(ViewIds.history_menu_anchor);
        categoryFilterRow = view.findViewById(ViewIds.category_filter_row);
        categoryMenuAnchor = view.findViewById(ViewIds.category_menu_anchor);


        selectAllRow.setOnClickListener(this);
        bookmarkFilterRow.setOnClickListener(this);
        bookmarkMenuAnchor.setOnClickListener(this);
        historyMenuAnchor.setOnClickListener(this);
        categoryFilterRow.setOnClickListener(this);
        categoryMenuAnchor.setOnClickListener(this);

        selectAllCheck = view.findViewById(ViewIds.select_all_check);
        bookmarkCheck = view.findViewById(ViewIds.bookmark_check);
        urlCheck = view.findViewById(ViewIds.url_check);
        titleCheck = view.findViewById(ViewIds.title_check);
        categoryCheck = view.findViewById(ViewIds.category_check);
        tagCheck = view.findViewById(ViewIds.tag_check);

        historyLabel = view.findViewById(ViewIds.history_label);
        bookmarkLabel = view.findViewById(ViewIds.bookmark_label);
        categoryLabel = view.findViewById(ViewIds.category_label);
        dateLabel = view.findViewById(ViewIds.date_label);

        startWithRadio = view.findViewById(ViewIds.start_with_radio);
        endWithRadio = view.findViewById(ViewIds.end_with_radio);

        optionRow = view.findViewById(ViewIds.option_row);
        flagCheck = view.findViewById(ViewIds.flag_check);

        view.findViewById(ViewIds.cancel_button).setOnClickListener(this);
        view.findViewById(ViewIds.apply_button).setOnClickListener(this);
        view.findViewById(ViewIds.reset_button).setOnClickListener(this);

        // Sections and rows are shown or hidden from settings. Hidden views receive no clicks,
        // which keeps the category menu unreachable outside category mode.
        view.findViewById(ViewIds.search_filter_section).setVisibility(AppSettings.isSearchFilterSupported(getContext()) ? View.VISIBLE : View.GONE);
        view.findViewById(ViewIds.category_menu_anchor).setVisibility(AppSettings.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE);

        bookmarkFilterRow.setVisibility(AppSettings.isPageVisible(getContext(),3) ? View.VISIBLE : View.GONE);
        bookmarkMenuAnchor.setVisibility(AppSettings.isPageVisible(getContext(),5) ? View.VISIBLE : View.GONE);
        historyMenuAnchor.setVisibility(AppSettings.isPageVisible(getContext(),2) ? View.VISIBLE : View.GONE);
        categoryFilterRow.setVisibility(AppSettings.isPageVisible(getContext(),8) ? View.VISIBLE : View.GONE);

        // Only the five field checks get the change listener; select-all does not, so setting
        // select-all never triggers the handler.
        titleCheck.setOnCheckedChangeListener(this);
        urlCheck.setOnCheckedChangeListener(this);
        tagCheck.setOnCheckedChangeListener(this);
        bookmarkCheck.setOnCheckedChangeListener(this);
        categoryCheck.setOnCheckedChangeListener(this);

        // Stored filters seed the mode radios and flag check only on a fresh start.
        if(savedInstanceState == null)
            loadFilterState();

        updateHistoryLabel();
        updateBookmarkLabel();
        // The category label is refreshed only in category mode because categories is null
        // otherwise.
        if(AppSettings.isCategoryModeEnabled(getContext()))
            updateCategoryLabel();
        // Shown only when the search keyboard is supported, the same test that decides whether
        // saveFilterState stores the flag.
        optionRow.setVisibility(!AppSettings.isSearchKeyboardSupported(getContext()) ? View.GONE : View.VISIBLE);

        // A plain untitled Dialog that closes on an outside touch; its window is stretched to full
        // screen after the content is set.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        int [] ints = new int[selectedBookmarkIds.size()];
        for(int i=0;i<selectedBookmarkIds.size();i++)
            ints[i] = selectedBookmarkIds.get(i);

        int [] catints = new int[selectedCategoryIds.size()];
        for(int i=0;i<selectedCategoryIds.size();i++)
            catints[i] = selectedCategoryIds.get(i);

        outState.putIntArray("selected_bookmarks",ints);
        outState.putIntArray("selected_categories",catints);
        outState.putString("selected_history",historyRange.toString());
    }

    /**
     * Dismisses without touching FilterStore or calling the listener; only the analytics event is
     * logged.
     */
    public void cancelFilters() {
        Analytics.track(Analytics.Screen.SEARCH_SETTINGS, Analytics.Action.CANCEL, getContext());
        super.dismiss();
    }
}
