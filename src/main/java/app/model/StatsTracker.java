/*
 * Menu option 2 whose icon and tint switch between an active and a plain look. setIconAndTint
 * turns the active look on, setToggled(false) restores the defaults, and setToggled(true) changes
 * nothing.
 */
package app.model;

public class StatsTracker extends MenuItemModel {
    public StatsTracker() {
        this.optionId = 2;
        this.iconRes = res.DrawableIds.option2Icon;
        this.descriptionRes = res.StringIds.option2Description;
        this.titleRes = res.StringIds.option2Title;
    }

    public void setIconAndTint(int index, int tint) {
        this.iconRes = res.DrawableIds.option2ActiveIcon;
        this.tintColor = tint;
    }

    public void setToggled(boolean toggled) {
        if (!toggled) {
            this.iconRes = res.DrawableIds.option2Icon;
            this.tintColor = -1;
        }
    }
}
