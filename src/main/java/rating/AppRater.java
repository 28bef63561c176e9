package rating;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

/**
 * Asks the user to rate the app. attach counts a launch (the first one also starts the day
 * count); showIfNeeded shows the prompt once the launches and the days since the first launch
 * reach the thresholds of the Config. "Rate now" opens the app's store page and "No, thanks" ends
 * the asking, unless the Config is repeatable: then it starts the count again, as "Later" and
 * cancelling always do. The state is kept in its own preference file, "app_rater".
 */
public final class AppRater {
    private static final String PREFS_NAME = "app_rater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "first_launch_time";
    private static final String KEY_FINISHED = "finished";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static Config config = new Config(3, 7);
    private static RatingListener ratingListener;

    public interface RatingListener {
        void onNo();

        void onYes();

        void onCancel();
    }

    /** When to ask: at least this many days since the first launch and this many launches. */
    public static class Config {
        final int daysUntilPrompt;
        final int launchesUntilPrompt;
        boolean repeatable = true;

        public Config(int daysUntilPrompt, int launchesUntilPrompt) {
            this.daysUntilPrompt = daysUntilPrompt;
            this.launchesUntilPrompt = launchesUntilPrompt;
        }

        /** Whether "No, thanks" starts the count again instead of ending the asking. */
        public void setRepeatable(boolean repeatable) {
            this.repeatable = repeatable;
        }
    }

    private AppRater() {
    }

    public static void init(Config config) {
        AppRater.config = config;
    }

    public static void setRatingListener(RatingListener listener) {
        ratingListener = listener;
    }

    /** Counts one launch. */
    public static void attach(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor e = prefs.edit();
        if (prefs.getLong(KEY_FIRST_LAUNCH, 0) == 0) {
            e.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        e.putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1);
        e.apply();
    }

    /** Shows the prompt when its time has come; returns whether it did. */
    public static boolean showIfNeeded(final Activity activity) {
        if (activity == null || activity.isFinishing() || !shouldShow(activity)) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.single_rate_title)
                .setMessage(R.string.single_rate_message)
                .setPositiveButton(R.string.single_rate_yes, (dialog, which) -> {
                    finish(activity);
                    Helper.rateApp(activity);
                    if (ratingListener != null) ratingListener.onYes();
                })
                .setNegativeButton(R.string.single_rate_no, (dialog, which) -> {
                    if (config.repeatable) restart(activity);
                    else finish(activity);
                    if (ratingListener != null) ratingListener.onNo();
                })
                .setNeutralButton(R.string.single_rate_later, (dialog, which) -> {
                    restart(activity);
                    if (ratingListener != null) ratingListener.onCancel();
                })
                .setOnCancelListener(dialog -> {
                    restart(activity);
                    if (ratingListener != null) ratingListener.onCancel();
                })
                .show();
        return true;
    }

    static boolean shouldShow(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_FINISHED, false)) {
            return false;
        }
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            return false;
        }
        long days = (System.currentTimeMillis() - firstLaunch) / DAY_MILLIS;
        return prefs.getInt(KEY_LAUNCH_COUNT, 0) >= config.launchesUntilPrompt
                && days >= config.daysUntilPrompt;
    }

    private static void finish(Context context) {
        prefs(context).edit().putBoolean(KEY_FINISHED, true).apply();
    }

    /** Counts launches and days from now on again. */
    private static void restart(Context context) {
        prefs(context).edit()
                .putInt(KEY_LAUNCH_COUNT, 0)
                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
