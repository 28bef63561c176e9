/*
 * Shows one dictionary word at a time as a card, drawn either at random from all entries or
 * stepped through the user's favorites, and handles the share, next, previous, like and favorite
 * buttons. showCard is the central step. It advances either the favorites cursor (favoriteList and
 * favoriteIndex) or the random history, then passes the id from getCurrentWordId to a new
 * WordFragment through showCardWithAnimation, and finally counts the view toward an interstitial
 * ad. randomHistory also serves as the back stack for the previous button. Favorite mode falls
 * back to random cards whenever its list runs out. Ads are loaded only after remote config
 * arrives, and ad callbacks show or hide the banner container.
 */
package com.bravolor.mainmodel;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.Prefs;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ads.AdListener;
import ads.AdProvider;
import ads.AdProviderFactory;
import ads.InterstitialCallback;
import com.bravolor.mainmodel.fb.AnalyticHelper;
import config.AppConfig;
import flashcard.FlashcardFragment;
import flashcard.WordFragment;
import logging.Logger;
import com.bravolor.mainmodel.helper.DictItem;
import rating.AppRater;
import ui.AnimIds;
import ui.DrawableIds;
import ui.FlipAnimations;
import ui.LayoutIds;
import ui.StringIds;
import ui.ViewIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import ja.lingo.readers.dsl.DslConverter;

public class SinglePageActivity extends AppCompatActivity implements
        View.OnClickListener, FlashcardFragment.CardListener {
    /**
     * Holds the banner ad view; it becomes visible when the ad reports it has loaded and is hidden
     * again by onAdHidden.
     */
    private LinearLayout container;
    private FrameLayout fragmentContainer;
    private ImageView favoriteIcon, likeIcon;
    private TextView countView;
    /**
     * Ids of randomly shown words in display order; the last entry is the current card, and the
     * earlier entries are what the previous button steps back through.
     */
    private List<Integer> randomHistory;

    /**
     * Favorite word ids fetched on entering favorite mode, in the reverse of the store's order.
     * favoriteIndex points at the current one and starts at -1, so the first showCard lands on 0.
     */
    private List<Integer> favoriteList;
    private int favoriteIndex;
    boolean favoriteMode = false;
    /**
     * Set by the store's first-run callback and by the exit dialog; showExitDialog does nothing
     * while it is false.
     */
    private boolean exitRequested = false;
    private AdProvider adBanner;
    /**
     * True between onResume and onStop, so the ad retry in onAdFailed only runs while the screen
     * is visible.
     */
    private boolean resumed;
    DatabaseHelper wordStore;

    // total card count, cached on first request
    private Integer cachedCount = null;

    /**
     * Selects the enter and exit animation pair in showCardWithAnimation; NO_ANIMATION matches no
     * branch there, so the fragment is swapped without custom animations.
     */
    private enum AnimationType {
        FLIP_ANIMATION,
        SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT,
        SLIDE_ANIMATION_FROM_LEFT_TO_RIGHT,
        SLIDE_ANIMATION_FROM_RIGHT_TO_UP,
        SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN,
        NO_ANIMATION
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick it up.
        Prefs.applyTheme(Prefs.isCustomKeyboardEnabled(getApplicationContext()), this);

        super.onCreate(savedInstanceState);
        Logger.log("salamlar");
        setContentView(LayoutIds.ACTIVITY_SINGLE_PAGE);
        container = findViewById(ViewIds.CONTAINER);
        fragmentContainer = findViewById(ViewIds.FRAGMENT_CONTAINER);
        countView = findViewById(ViewIds.COUNT_TEXT);
        favoriteIcon = findViewById(ViewIds.FAVORITE_ICON);
        likeIcon = findViewById(ViewIds.LIKE_ICON);

        findViewById(ViewIds.SHARE).setOnClickListener(this);
        findViewById(ViewIds.NEXT).setOnClickListener(this);
        likeIcon.setOnClickListener(this);
        findViewById(ViewIds.PREVIOUS).setOnClickListener(this);
        findViewById(ViewIds.FAVORITE).setOnClickListener(this);
        wordStore = DatabaseHelper.newInstance(this, null);
        // onFirstRun arms the exit flag, and onFallback shows the exit dialog only once that flag
        // is armed, so the dialog appears only if onFirstRun came first.
        wordStore.callback = new MainActivity.AdLifecycleCallback() {
            @Override
            public void onFirstRun() {
                markExitRequested();
            }

            @Override
            public void onFallback() {
                showExitDialog();
            }
        };

        // Lets the window draw the status bar background itself and colors it with the user's
        // primary color.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Prefs.getPrimaryColorValue(this));

        // On recreation, the bundle restores the random history and the favorites cursor, and the
        // fragment manager brings back the card fragment, so no new card is drawn. A fresh start
        // picks and shows a first random card.
        if (savedInstanceState != null) {
            randomHistory = savedInstanceState.getIntegerArrayList("random_list");
            favoriteMode = savedInstanceState.getBoolean("favorite_mode_enabled");
            favoriteIndex =savedInstanceState.getInt("favorite_index");
            favoriteList = savedInstanceState.getIntegerArrayList("favorite_list");
        } else {
            randomHistory = new ArrayList<>();
            showCard(AnimationType.NO_ANIMATION);
        }
        // Counter and tint are refreshed on both paths, so a restored favorite mode shows its
        // highlight at once.
        updateCounter();
        updateFavoriteTint();

        initRateDialog();
        loadAdProvider();
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because randomHistory is only ever assigned a new ArrayList or the
        // ArrayList (possibly null) read back from the bundle.
        outState.putIntegerArrayList("random_list", (ArrayList<Integer>) randomHistory);
        outState.putBoolean("favorite_mode_enabled", favoriteMode);
        outState.putInt("favorite_index", favoriteIndex);
        // favoriteList is declared as a List filled from getIndices, so it is copied into an
        // ArrayList for the bundle.
        outState.putIntegerArrayList("favorite_list", favoriteList != null ? new ArrayList<>(favoriteList) : null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries a banner that had not loaded by the time the screen comes back.
        if (adBanner != null && !adBanner.isLoaded()) adBanner.refresh();
        resumed = true;
    }

    private void markExitRequested() {
        exitRequested = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DatabaseHelper store = DatabaseHelper.newInstance(this, null);
        store.release();
    }

    /**
     * Shows a non-cancelable dialog whose only button finishes the activity; any exception while
     * building or showing it is swallowed.
     */
    private void showExitDialog() {
        if (!exitRequested) {
            return;
        }

        try {
            new AlertDialog.Builder(SinglePageActivity.this)
                    .setMessage(StringIds.EXIT_MESSAGE)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitRequested = true;
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            // errors while showing the dialog are ignored
        }
    }

    private void initRateDialog() {
        // Sets up the rating prompt on each onCreate and logs each answer as an analytics event. A
        // failure while deciding on or showing the prompt is reported to Crashlytics instead of
        // crashing.
        final AppRater.Config config = new AppRater.Config(1, 5);
        config.setRepeatable(false);
        AppRater.init(config);
        AppRater.setRatingListener(new AppRater.RatingListener() {
            @Override
            public void onNo() {
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.RATE_THIS_APP, AnalyticHelper.ACTION.NO, SinglePageActivity.this);
            }

            @Override
            public void onYes() {
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.RATE_THIS_APP, AnalyticHelper.ACTION.YES, SinglePageActivity.this);
            }

            @Override
            public void onCancel() {
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.RATE_THIS_APP, AnalyticHelper.ACTION.CANCEL, SinglePageActivity.this);
            }
        });
        AppRater.attach(this);

        try {
            AppRater.showIfNeeded(this);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private boolean isFavoriteMode() {
        return favoriteMode;
    }

    /**
     * Colors the favorite icon and the counter in favorite mode and switches the counter to its
     * other text color otherwise; it returns early if the views are not bound yet.
     */
    private void updateFavoriteTint() {
        if (countView == null || favoriteIcon == null) return;
        if (isFavoriteMode()) {
            favoriteIcon.setColorFilter(Color.parseColor("#ff592b"));
            countView.setTextColor(Color.parseColor("#ff592b"));
        } else {
            favoriteIcon.clearColorFilter();
            countView.setTextColor(Color.parseColor("#767676"));
        }
    }

    /**
     * Leaving an active favorite mode clears the cursor and then shows a random card, since
     * showCard now takes the random branch; when favorite mode is off, only the tint is reset.
     */
    private void exitFavoriteMode() {
        if (favoriteMode) {
            if (favoriteList != null) {
                favoriteList.clear();
            }
            favoriteIndex = 0;
            favoriteMode = false;
            updateFavoriteTint();
            showCard(AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
        } else {
            favoriteMode = false;
            updateFavoriteTint();
        }
    }

    /**
     * With no favorites the mode stays off. Otherwise the index starts at -1 so that showCard's
     * increment shows entry 0; for example, the reversed list [12, 7, 3] shows word 12 first.
     */
    private void enterFavoriteMode() {
        if (wordStore.getFavoritesCount() == 0) {
            favoriteMode = false;
            updateFavoriteTint();
            return;
        }
        favoriteMode = true;
        updateFavoriteTint();
        favoriteIndex = -1;
        favoriteList = wordStore.getIndices(0, 0);
        Collections.reverse(favoriteList);
        showCard(AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
    }

    /**
     * Called by AppConfig.fetch once remote config is available; the provider name read from
     * config picks the ad implementation through AdProviderFactory.
     */
    private void loadAds(boolean shouldAutoRefreshAfterOffline) {
        String provider = AppConfig.getPrefs(this).getString("app_ad_provider");
        AdProviderFactory adProviderFactory = new AdProviderFactory(provider, this);
        adBanner = adProviderFactory.create();
        adBanner.initialize();
        adBanner.loadAd();
        adBanner.setListener(new AdListener() {
            @Override
            public void onAdClicked() {
                Logger.log("onAdClicked");
            }

            @Override
            public void onAdFailed(int errorCode) {
                // on error code 2 while resumed, retry the refresh after 10 seconds
                if (errorCode == 2 && resumed) {
                    // The delayed retry checks isLoaded again, so a banner that loaded in the
                    // meantime is not refreshed.
                    new android.os.Handler().postDelayed(() -> {
                        if (adBanner != null && !adBanner.isLoaded()) adBanner.refresh();
                    }, 10_000L);
                }
            }

            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdHidden() {
                container.setVisibility(View.GONE);
            }
        });
        // Adding the banner view changes the view hierarchy, so it is posted to the main thread
        // whichever thread the config callback ran on.
        runOnUiThread(SinglePageActivity.this::showBannerAd);
    }

    /**
     * Inserts the provider's view into the container when it has one, then requests an ad;
     * visibility is left to the listener callbacks.
     */
    private void showBannerAd() {
        if (adBanner != null) {
            if (adBanner.getView() != null)
                container.addView(adBanner.getView());
            adBanner.refresh();
        }
    }

    /**
     * Routes each button to its action and logs a matching analytics event after it; the favorite
     * button toggles the mode either way.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.SHARE) {
            shareCurrentWord();
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.HOME, AnalyticHelper.ACTION.SHARE, this);
        } else if (v.getId() == ViewIds.NEXT) {
            showCard(AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.HOME, AnalyticHelper.ACTION.NEXT, this);
        } else if (v.getId() == ViewIds.LIKE_ICON) {
            onLikeClicked();
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.HOME, AnalyticHelper.ACTION.LIKE, this);
        } else if (v.getId() == ViewIds.PREVIOUS) {
            showPreviousCard();
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.HOME, AnalyticHelper.ACTION.PREVIOUS, this);
        } else if (v.getId() == ViewIds.FAVORITE) {
            if (isFavoriteMode()) {
                exitFavoriteMode();
            } else {
                enterFavoriteMode();
            }
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.HOME, AnalyticHelper.ACTION.FAVORITE, this);
        }
    }

    /**
     * In favorite mode with an in-range cursor, the favorite id is returned. Otherwise the last
     * random history entry is used, drawing one first if the history is empty; id 1 comes back
     * only if the history is still empty after that draw.
     */
    public int getCurrentWordId() {
        if (isFavoriteMode()) {
            if (favoriteList != null && favoriteList.size() > 0 && favoriteIndex < favoriteList.size() && favoriteIndex > -1) {
                return favoriteList.get(favoriteIndex);
            }
        }
        if (randomHistory == null || randomHistory.size() == 0) {
            pickRandomIndex();
        }
        if (randomHistory.size() == 0) {
            return 1;
        }

        return randomHistory.get(randomHistory.size() - 1);


    }

    /**
     * Swiping down in favorite mode removes the current word from the list and steps the cursor
     * back, so showCard's increment lands on the entry that slid into its place. Example: [12, 7,
     * 3] at index 1; swiping down gives [12, 3] at index 0, and showCard then shows index 1, word
     * 3. Swiping up just advances.
     */
    @Override
    public void onCardSwiped(boolean goUp) {
        if (isFavoriteMode()) {
            if (!goUp) {
                if (favoriteList != null) {
                    int itemIndex = favoriteList.indexOf(getCurrentWordId());
                    if (itemIndex > -1)
                        favoriteList.remove(itemIndex);
                }
            }
            if (!goUp && favoriteIndex >= 0)
                favoriteIndex--;
            showCard(goUp ? AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_UP : AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN);
            }
        else showCard(goUp ? AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_UP : AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN);
    }

    /**
     * Runs on every showCard, so each card shown bumps the stored counter. An interstitial is
     * requested only when the counter and the time since the stored timestamp both exceed their
     * remote-config thresholds. Example: with a count interval of 5, a counter of 6, and 120000 ms
     * elapsed against a 60000 ms interval, it is shown.
     */
    private void maybeShowInterstitial() {

        // The counter is read before it is incremented, so the comparison uses the value from
        // before this card.
        int requestCount = Prefs.getLaunchCount(this);
        long showTime = Prefs.getInstallTime(this);

        Prefs.incrementLaunchCount(this);

        long requestCountAllowed = AppConfig.getPrefs(this).getLong("interstitial_count_interval");
        long showTimeInterval = AppConfig.getPrefs(this).getLong("interstitial_time_interval");

        boolean shouldShow = requestCount > requestCountAllowed && System.currentTimeMillis() - showTime > showTimeInterval;
        Logger.log("show ad: requestCount: " + requestCount);
        Logger.log("show ad: interval: " + (System.currentTimeMillis() - showTime));
        Logger.log("show ad: showTimeInterval: " + showTimeInterval);
        if (shouldShow && adBanner != null) {
            adBanner.showInterstitial(new InterstitialCallback() {
                @Override
                public void onSuccess() {
                    showInterstitial();
                }
            });
        }

    }

    /**
     * Initializes remote config and loads ads only once the fetch completes, with loadAds as the
     * callback.
     */
    public void loadAdProvider() {
        AppConfig.init(this);

        AppConfig.fetch(this, this::loadAds);
    }

    /**
     * In favorite mode the cursor is clamped to at least -1 and then advanced. Running past the
     * end leaves favorite mode, and exitFavoriteMode calls showCard again to show a random card,
     * hence the early return. Example: a 3-entry list at index 2 moves to 3 and exits.
     */
    public void showCard(AnimationType animation) {
        if (isFavoriteMode()) {
            favoriteIndex = Math.max(favoriteIndex, -1);
            favoriteIndex++;
            if (favoriteList == null || favoriteIndex >= favoriteList.size())
                { exitFavoriteMode(); return; }
        }
        if (!isFavoriteMode())
            pickRandomIndex();
        showCardWithAnimation(animation);
        maybeShowInterstitial();
    }

    /**
     * Builds the fragment from getCurrentWordId, so the cursor or history must already be updated.
     * A transaction failure is only printed, and the like icon is refreshed either way.
     */
    private void showCardWithAnimation(AnimationType animation) {
        try {
            WordFragment fragment = WordFragment.newInstance(getCurrentWordId());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (animation == AnimationType.FLIP_ANIMATION) {
                fragmentTransaction.setCustomAnimations(FlipAnimations.FLIP_ENTER, FlipAnimations.FLIP_EXIT,
                        FlipAnimations.FLIP_POP_ENTER, FlipAnimations.FLIP_POP_EXIT);
            } else if (animation == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT) {
                fragmentTransaction.setCustomAnimations(AnimIds.SLIDE_IN_FROM_RIGHT, AnimIds.SLIDE_OUT_TO_LEFT);
            } else if (animation == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN) {
                fragmentTransaction.setCustomAnimations(AnimIds.SLIDE_IN_FROM_RIGHT, AnimIds.SLIDE_OUT_TO_DOWN);
            } else if (animation == AnimationType.SLIDE_ANIMATION_FROM_RIGHT_TO_UP) {
                fragmentTransaction.setCustomAnimations(AnimIds.SLIDE_IN_FROM_RIGHT, AnimIds.SLIDE_OUT_TO_UP);
            } else if (animation == AnimationType.SLIDE_ANIMATION_FROM_LEFT_TO_RIGHT) {
                fragmentTransaction.setCustomAnimations(AnimIds.SLIDE_IN_FROM_LEFT, AnimIds.SLIDE_OUT_TO_RIGHT);
            }
            fragmentTransaction.replace(fragmentContainer.getId(),
                    fragment, "flashcard_fragment").commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateLikeIcon();
    }

    /**
     * Draws an id from 1 to the card count that is not already in the history. The history is
     * cleared when it holds as many entries as there are cards or more than 500, and again on the
     * 500th draw, which lets the loop end. Example: with a count of 10 and history [3, 5], it
     * redraws until it gets another value and appends it.
     */
    private void pickRandomIndex() {
        if (randomHistory == null) randomHistory = new ArrayList<>();
        if (randomHistory.size() == getCardCount() || randomHistory.size() > 500) {
            randomHistory.clear();
        }
        int randonIndex;
        int index = 0;
        do {
            int max = getCardCount();
            // nextInt(max) yields 0 to max-1, so adding 1 gives ids 1 to max.
            randonIndex = new Random().nextInt((max - 1) + 1) + 1;
            index++;
            if (index == 500) randomHistory.clear();
        } while (randomHistory.contains(randonIndex));

        randomHistory.add(randonIndex);
    }

    private int getCardCount() {
        if (cachedCount == null)
            cachedCount = wordStore.getTotalCount();
        return cachedCount;
    }

    /**
     * In favorite mode the cursor steps back, and the card is shown only if it is still in range;
     * stepping back from 0 resets the cursor to 0 with no card change. In random mode the last
     * history entry is dropped and the new last one is shown; with fewer than two entries nothing
     * happens.
     */
    private void showPreviousCard() {
        if (isFavoriteMode()) {
            favoriteIndex--;
            if (favoriteList != null && favoriteList.size() > 0 && favoriteIndex > -1 && favoriteIndex < favoriteList.size()) {
                showCardWithAnimation(AnimationType.SLIDE_ANIMATION_FROM_LEFT_TO_RIGHT);
            } else favoriteIndex = 0;
        } else {
            if (randomHistory == null || randomHistory.size() < 2) {
                return;
            }

            randomHistory.remove(randomHistory.size() - 1);
            showCardWithAnimation(AnimationType.SLIDE_ANIMATION_FROM_LEFT_TO_RIGHT);
        }
    }

    /**
     * Reads the word's favorite flag before updating the store. A flag of 0 picks the alternate
     * card style with a filled icon; any other value picks the default style with an outline icon.
     * A flip animation then replaces the word card with that flashcard, and the counter is
     * refreshed. A missing word still shows the default flashcard.
     */
    private void onLikeClicked() {
        DictItem item = wordStore.getItem(getCurrentWordId());

        FlashcardFragment fragment = FlashcardFragment.newInstance(DrawableIds.CARD_STYLE_DEFAULT);
        if (item != null) {
            if (item.favorite == 0) {
                fragment = FlashcardFragment.newInstance(DrawableIds.CARD_STYLE_ALT);
                likeIcon.setImageResource(DrawableIds.ICON_FILLED);
            } else {
                fragment = FlashcardFragment.newInstance(DrawableIds.CARD_STYLE_DEFAULT);
                likeIcon.setImageResource(DrawableIds.ICON_OUTLINE);
            }
            wordStore.updateFavorite(item.id, false);
        }
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(FlipAnimations.FLIP_ENTER, FlipAnimations.FLIP_EXIT,
                    FlipAnimations.FLIP_POP_ENTER, FlipAnimations.FLIP_POP_EXIT);
            fragmentTransaction.replace(fragmentContainer.getId(),
                    fragment, "flashcard_fragment").commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateCounter();
    }

    /**
     * Restarts the interstitial counting after an interstitial succeeds.
     */
    private void showInterstitial() {
        Prefs.resetLaunchCount(this);
        Prefs.updateLaunchTime(this);
    }

    /**
     * Shares the title, the category title when present, and the converted body as plain text;
     * Html.fromHtml turns the br tags into line breaks and drops the markup.
     */
    private void shareCurrentWord() {
        DictItem item = wordStore.loadItem(getCurrentWordId(), false, false);

        if (item != null) {
            String content = "", text;
            // When the compressor flag is set, the body is decompressed; if that fails, content
            // stays empty and the converter runs on an empty string.
            if (Prefs.isCompressorSupported(this)) {
                try {
                    content = Helper.decompress(item.body);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else content = new String(item.body);
            content = new DslConverter(this).convertBody(item.title, content);

            text = item.title + "<br>";
            text += item.categoryItem != null ? item.categoryItem.title + "<br>" : "";
            text += "<br>" + content;
            Helper.shareText(Html.fromHtml(text).toString(), this);
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.MAIN, AnalyticHelper.ACTION.OPEN_VK, this);
        }
    }

    /**
     * Shows the outline icon for a flag of 0 and the filled icon otherwise; nothing changes when
     * the view is unbound or the word is missing.
     */
    private void updateLikeIcon() {
        if (likeIcon == null) return;
        DictItem item = wordStore.getItem(getCurrentWordId());
        if (item == null) return;
        likeIcon.setImageResource(item.favorite == 0 ? DrawableIds.ICON_OUTLINE : DrawableIds.ICON_FILLED);
    }

    /**
     * The counter shows how many favorites exist, not how many cards.
     */
    private void updateCounter() {
        int count = wordStore.getFavoritesCount();
        if (countView != null) {
            countView.setText(count + "");
        }
    }
}
