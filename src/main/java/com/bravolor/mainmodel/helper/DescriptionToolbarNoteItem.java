package com.bravolor.mainmodel.helper;

import android.content.Context;

import com.bravolor.model.R;

/**
 * The note button (id 3) of the description toolbar: highlighted in the theme's accent colour
 * while the entry has a note. Other-version twin: app.model.PanelManager.
 */
public class DescriptionToolbarNoteItem extends DescriptionToolbarItem {

    public DescriptionToolbarNoteItem() {
        super(DescriptionToolbarHelper.ID_NOTE, R.drawable.ic_note_outline_24dp,
                R.string.toolbar_note, R.string.toolbar_note);
    }

    /** Without a context the highlight colour cannot be read, and nothing changes. */
    public void setState(boolean hasNote, Context context) {
        if (context == null) {
            return;
        }
        colorFilter = hasNote ? Helper.getColorFromAttr(context, R.attr.colorAccent) : -1;
        imageResourceId = hasNote ? R.drawable.ic_note_24dp : R.drawable.ic_note_outline_24dp;
    }
}
