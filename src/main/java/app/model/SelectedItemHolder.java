/*
 * Menu option that passes its id, icon and texts straight to MenuItemModel.
 */
package app.model;

public class SelectedItemHolder extends MenuItemModel {
    public SelectedItemHolder(int optionId, int iconRes, int descriptionRes, int titleRes) {
        super(optionId, iconRes, descriptionRes, titleRes);
    }
}
