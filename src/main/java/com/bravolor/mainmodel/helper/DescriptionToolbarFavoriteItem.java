package com.bravolor.mainmodel.helper;

import android.content.Context;

import com.bravolor.model.R;

/**
 * The favourite button (id 1) of the description toolbar: a red heart while the entry is a
 * favourite. updateState writes the change to the database and reports it to the listener, which
 * broadcasts it to the other pages.
 */
public class DescriptionToolbarFavoriteItem extends DescriptionToolbarItem {

    public interface Listener {
        void onAdded();

        void onRemoved();
    }

    public DescriptionToolbarFavoriteItem() {
        super(DescriptionToolbarHelper.ID_FAVORITE, R.drawable.ic_heart_outline_24dp,
                R.string.toolbar_favorite, R.string.toolbar_favorite);
    }

    /** The filled heart keeps its own red (-2); the outline takes the default grey tint (-1). */
    public void setState(boolean favorite) {
        imageResourceId = favorite ? R.drawable.ic_heart_24dp : R.drawable.ic_heart_outline_24dp;
        colorFilter = favorite ? -2 : -1;
    }

    /**
     * Toggles the favourite of itemId from the state the page shows (favorite). The database has
     * the last word: a row that is already there when adding is kept, and a removal that finds no
     * row adds it, so the button always ends up showing what is stored. Nothing is reported when
     * the write fails.
     */
    public void updateState(boolean favorite, int itemId, Context context, Listener listener) {
        if (context == null) {
            return;
        }
        int result = DatabaseHelper.newInstance(context, null).updateFavorite(itemId, !favorite);
        if (result == DatabaseHelper.FAV_UPDATE) {
            setState(true);
            if (listener != null) listener.onAdded();
        } else if (result == DatabaseHelper.FAV_DELETE) {
            setState(false);
            if (listener != null) listener.onRemoved();
        }
    }
}
