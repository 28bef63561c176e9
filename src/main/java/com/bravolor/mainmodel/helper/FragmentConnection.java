/*
 * Base fragment that gives every screen no-op hooks, which subclasses override to react to data
 * and UI events sent by the host. It keeps the "set as default start page" menu checkbox in step
 * with the stored default, saves a new default when that item is chosen, and tells the host
 * activity. customizeToolbar runs only when the fragment is both started and visible to the user,
 * whichever of the two happens last.
 */
package com.bravolor.mainmodel.helper;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.model.R;

public abstract class FragmentConnection extends Fragment {

    /**
     * Stays null until the options menu is created, or if that menu has no start-page item; every
     * use checks for null.
     */
    private MenuItem startPageMenuItem;
    private boolean fragmentCreated = false;
    /**
     * The two flags are kept apart so that customizeToolbar waits until both lifecycle start and
     * user visibility have been reported.
     */
    private Boolean isStarted = false, isVisible = false;

    /**
     * The identifier that is compared with, and stored as, the default start page.
     */
    public abstract int getFragmentId();

    public boolean isFragmentCreated() {
        return fragmentCreated;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The box is checked only when the stored default equals this fragment's id.
        startPageMenuItem = menu.findItem(R.id.set_default_start_page);
        if (startPageMenuItem != null)
            startPageMenuItem.setChecked(Configuration.getDefaultStartPage(getContext()) == getFragmentId());
    }

    /**
     * Only unchecks; when this fragment itself becomes the default, its own box is set in
     * onOptionsItemSelected.
     */
    public void onDefaultStartPageChanged(int fragmentId) {
        if (getFragmentId() != fragmentId && startPageMenuItem != null)
            startPageMenuItem.setChecked(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Choosing the item always checks it, and choosing it again never unchecks it; the host
        // activity must be a ComponentBox, or the cast throws.
        if (startPageMenuItem != null && menuItem.getItemId() == startPageMenuItem.getItemId()) {
            startPageMenuItem.setChecked(true);
            Configuration.setDefaultStartPage(getContext(), getFragmentId());
            ((ComponentBox) getActivity()).onDefaultStartPageChanged(getFragmentId());
        }
        // The superclass result is returned, so the item is not reported as handled here.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Only stored here; the flag is set from outside the fragment.
     */
    public void setFragmentCreated(boolean fragmentCreated) {
        this.fragmentCreated = fragmentCreated;
    }

    /**
     * The hooks from here on do nothing by default; each subclass overrides only the events it
     * reacts to.
     */
    public void updateViews() {
    }

    public void updateDictionaryLanguage() {
    }

    public void showCategoryItems(int parentFragmentTag, CategoryItem categoryItem) {
    }

    public void noteUpdated(int parentFragmentTag, NoteItem noteItem) {
    }

    public void noteDeleted(int parentFragmentTag, NoteItem noteItem) {
    }

    public void noteAdded(int parentFragmentTag, NoteItem noteItem) {
    }

    public void itemDescriptionEdited(int parentFragmentTag, DictItem dictItem) {
    }

    public void itemDescriptionRestored(int parentFragmentTag, DictItem dictItem) {
    }

    public void itemDescriptionUpdated(int parentFragmentTag, DictItem dictItem) {
    }

    public void itemDeleted(int parentFragmentTag, int sortBy) {
    }

    public void addFavorite(int parentFragmentTag, DictItem dictItem) {
    }

    public void deleteFavorite(int parentFragmentTag, int favoriteId) {
    }

    public void appAdsUpdateStarted(int parentFragmentTag) {
    }

    public void appAdsUpdateFinished(int subFragmentId, AppAds.AppAdsResult result) {
    }

    public void addHistoryItem(int parentFragmentTag, HistoryItem historyItem) {
    }

    public void deleteBookmarkItem(int parentFragmentTag, int bookmarkId, int position) {
    }

    public void addBookmarkItem(int parentFragmentTag, BookmarkItem bookmarkItem) {
    }

    public void clearBookmarkItems(int parentFragmentTag, int bookmarkId) {
    }

    public void clearHistory(int parentFragmentTag) {
    }

    public void clearNotes(int parentFragmentTag) {
    }

    public void clearFavorites(int parentFragmentTag) {
    }

    public void clearBookmarkItems(int bookmarkId) {
    }

    public void updateBookmark(int parentFragmentTag, Bookmark bookmark) {
    }

    public void smartSearch(int parentFragmentTag, String keyword) {
    }

    public void clearNote() {
    }

    public void clearBookmarkItem() {
    }

    public void removeBookmark(int parentFragmentTag, int bookmarkId) {
    }

    public void clearBookmark() {
    }

    public void hideSearchViewKeyboard() {
    }

    public void addBookmark(int parentFragmentTag, Bookmark bookmark) {
    }

    public void onSelectedCategoryRemoved(Bundle savedInstanceState) {
    }

    public void clipboardChanged() {
    }

    /**
     * false by default, so the navigation click is not treated as handled here.
     */
    public boolean onNavigationClicked() {
        return false;
    }

    public void floatingActionButtonPressed(int parentFragmentTag) {
    }

    public void mainActivityDestroyed() {
    }

    public void mainActivityStoped() {
    }

    /**
     * Unlike the other boolean hooks here, this one returns true by default.
     */
    public boolean onBackPressed() {
        return true;
    }

    public void customizeToolbar() {
    }

    public boolean enableFloatingActionButton() {
        return false;
    }

    public void descriptionViewAnimationFinished() {
    }

    public boolean checkTtsRunning() {
        return false;
    }

    public void clearHistory() {
    }

    public void clearFavorite() {
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;

        if (isVisible && isStarted)
            customizeToolbar();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;

        if (isStarted && isVisible)
            customizeToolbar();
    }

    public void clearBookmarks(int parentFragmentTag) {
    }

}
