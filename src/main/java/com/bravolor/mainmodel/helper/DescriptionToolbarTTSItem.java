package com.bravolor.mainmodel.helper;

/**
 * A listen button of the description toolbar (title or description). Adds no state beyond
 * DescriptionToolbarItem; the page finds these buttons by their type and shows them running
 * (setRunning) while speech plays. Other-version twin: app.model.SelectedItemHolder.
 */
public class DescriptionToolbarTTSItem extends DescriptionToolbarItem {
    public DescriptionToolbarTTSItem(int id, int imageResourceId, int titleResourceId, int secondTitleResId) {
        super(id, imageResourceId, titleResourceId, secondTitleResId);
    }
}
