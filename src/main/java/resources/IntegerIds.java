package resources;

import com.bravolor.model.R;

/** Integer resource ids under the names Prefs reads them by. */
public final class IntegerIds {
    public static final int app_type = R.integer.app_type;
    public static final int app_open_ad_show_interval = R.integer.app_open_ad_show_interval;
    public static final int default_start_page = R.integer.default_start_page_id;
    public static final int description_toolbar_copying_type = R.integer.description_toolbar_clipboard_types_default_value;

    private IntegerIds() {
    }
}
