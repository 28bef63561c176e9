/*
 * Events are relayed to pages without registration: each broadcast asks the support fragment
 * manager for the current fragments, so a page attached or removed between two calls is simply
 * included or skipped. No list of listeners is kept, and the only shared state is that manager,
 * which also finds the bookmark dialog by its tag.
 */
package com.bravolor.mainmodel.helper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.appads.AppAds;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's broadcast side: each call hands the event to every live page (the tabs and the open
 * description) through the FragmentConnection hook of the same name. The sender id travels along,
 * and each page drops what it sent itself.
 */
public abstract class ActivityConnection extends AppCompatActivity {

    /** Tag under which the pages show the bookmark dialog. */
    public static final String BOOKMARK_MANAGER_TAG = "bookmark_dialog";

    /** The pages that are attached now, in fragment-manager order. */
    protected List<FragmentConnection> getPages() {
        List<FragmentConnection> pages = new ArrayList<>();
        // getFragments gives only the fragments added directly to this activity's manager, so a
        // fragment nested as a child of a page does not get the events.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Fragments that lack the hook are skipped, and so are ones the manager still lists
            // but that are no longer added, so a page is not called while it is detached.
            if (fragment instanceof FragmentConnection && fragment.isAdded())
                pages.add((FragmentConnection) fragment);
        }
        // With no page attached the list is empty, and every broadcast below then does nothing.
        return pages;
    }

    public void addFavorite(int sender, DictItem dictItem) {
        // The sender id is passed on unchanged to every page, the one that sent it included, and
        // the pages are called one after another in list order.
        for (FragmentConnection page : getPages()) page.addFavorite(sender, dictItem);
    }

    public void deleteFavorite(int sender, int itemId) {
        for (FragmentConnection page : getPages()) page.deleteFavorite(sender, itemId);
    }

    public void clearFavorites(int sender) {
        for (FragmentConnection page : getPages()) page.clearFavorites(sender);
    }

    public void addHistoryItem(int sender, HistoryItem historyItem) {
        for (FragmentConnection page : getPages()) page.addHistoryItem(sender, historyItem);
    }

    public void noteAdded(int sender, NoteItem noteItem) {
        for (FragmentConnection page : getPages()) page.noteAdded(sender, noteItem);
    }

    public void noteUpdated(int sender, NoteItem noteItem) {
        for (FragmentConnection page : getPages()) page.noteUpdated(sender, noteItem);
    }

    public void noteDeleted(int sender, NoteItem noteItem) {
        for (FragmentConnection page : getPages()) page.noteDeleted(sender, noteItem);
    }

    public void clearNotes(int sender) {
        for (FragmentConnection page : getPages()) page.clearNotes(sender);
    }

    public void itemDescriptionEdited(int sender, DictItem dictItem) {
        for (FragmentConnection page : getPages()) page.itemDescriptionEdited(sender, dictItem);
    }

    public void itemDescriptionRestored(int sender, DictItem dictItem) {
        for (FragmentConnection page : getPages()) page.itemDescriptionRestored(sender, dictItem);
    }

    public void itemDescriptionUpdated(int sender, DictItem dictItem) {
        for (FragmentConnection page : getPages()) page.itemDescriptionUpdated(sender, dictItem);
    }

    public void itemDeleted(int sender, int itemId) {
        for (FragmentConnection page : getPages()) page.itemDeleted(sender, itemId);
    }

    public void addBookmark(int sender, Bookmark bookmark) {
        for (FragmentConnection page : getPages()) page.addBookmark(sender, bookmark);
    }

    public void updateBookmark(int sender, Bookmark bookmark) {
        for (FragmentConnection page : getPages()) page.updateBookmark(sender, bookmark);
    }

    public void addBookmarkItem(int sender, BookmarkItem bookmarkItem) {
        for (FragmentConnection page : getPages()) page.addBookmarkItem(sender, bookmarkItem);
    }

    /**
     * The folder id and the item id are forwarded as given, folder first, to every page.
     */
    public void deleteBookmarkItem(int sender, int bookmarkId, int itemId) {
        for (FragmentConnection page : getPages()) page.deleteBookmarkItem(sender, bookmarkId, itemId);
    }

    public void clearBookmarkItems(int sender, int bookmarkId) {
        for (FragmentConnection page : getPages()) page.clearBookmarkItems(sender, bookmarkId);
    }

    public void removeBookmark(int sender, int bookmarkId) {
        for (FragmentConnection page : getPages()) page.removeBookmark(sender, bookmarkId);
    }

    public void appAdsUpdateStarted(int sender) {
        for (FragmentConnection page : getPages()) page.appAdsUpdateStarted(sender);
    }

    /**
     * Every page gets the same result reference, so if a page changes it, pages called after it
     * see the change.
     */
    public void appAdsUpdateFinished(int sender, AppAds.AppAdsResult result) {
        for (FragmentConnection page : getPages()) page.appAdsUpdateFinished(sender, result);
    }

    public boolean isBookmarkManagerVisible() {
        Fragment manager = getBookmarkManagerView();
        // A dialog that is found by its tag but is no longer added counts as not visible; with no
        // dialog under the tag, the null check makes the answer false.
        return manager != null && manager.isAdded();
    }

    /** The open bookmark dialog, or null. */
    public Fragment getBookmarkManagerView() {
        // Only this activity's manager is searched, so a dialog shown through a page's child
        // fragment manager is not found and the result is null.
        return getSupportFragmentManager().findFragmentByTag(BOOKMARK_MANAGER_TAG);
    }
}
