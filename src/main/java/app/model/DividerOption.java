/*
 * Fixed menu option 15 that reuses one string for title and description and is neither full width
 * nor long-clickable.
 */
package app.model;

public class DividerOption extends MenuItemModel {
    public DividerOption() {
        this.optionId = 15;
        this.iconRes = res.DrawableIds.option15Icon;
        int textRes = res.StringIds.option15Title;
        this.titleRes = textRes;
        this.descriptionRes = textRes;
        this.fullWidth = false;
        this.longClickable = false;
    }
}
