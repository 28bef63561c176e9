package icons;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Finds a country's flag among the app's drawables, by the name "flag_&lt;country code&gt;" (for
 * example flag_us). The app ships no flags for now, so a list shows none then.
 */
public final class IconLoader {

    private IconLoader() {
    }

    /** The flag of the lower-case country code, or null when the app has none. */
    public static Drawable loadFlag(Context context, String countryCode) {
        if (context == null || countryCode == null || countryCode.isEmpty()) {
            return null;
        }
        int id = context.getResources().getIdentifier("flag_" + countryCode, "drawable", context.getPackageName());
        return id != 0 ? ContextCompat.getDrawable(context, id) : null;
    }
}
