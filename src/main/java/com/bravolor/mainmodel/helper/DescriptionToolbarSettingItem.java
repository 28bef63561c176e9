package com.bravolor.mainmodel.helper;

import com.bravolor.model.R;

/**
 * The button (id 15) that opens the toolbar's own settings (DescriptionToolbarManager). It has no
 * long-press action. Other-version twin: app.model.DividerOption.
 */
public class DescriptionToolbarSettingItem extends DescriptionToolbarItem {
    public DescriptionToolbarSettingItem() {
        super(DescriptionToolbarHelper.ID_SETTING, R.drawable.ic_toolbar_settings_24dp,
                R.string.toolbar_settings, R.string.toolbar_settings);
        isLongPressEnabled = false;
    }
}
