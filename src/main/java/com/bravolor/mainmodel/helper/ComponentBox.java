/*
 * Serves as the abstract base for the main screen's controller; it extends ActivityConnection and
 * listens for rewarded video ad events. It keeps plain flags for activity lifecycle, action modes,
 * description view visibility and ad removal, set by the matching setters or lifecycle methods and
 * read back by the getters. Subclasses must supply description view sizing and hiding, tab
 * navigation, category display, description display and search. The other hooks, including every
 * rewarded video callback, are empty or return null, 0 or false unless overridden.
 */
package com.bravolor.mainmodel.helper;

import android.widget.FrameLayout;

import com.bravolor.mainmodel.MainActivity;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.List;

public abstract class ComponentBox extends ActivityConnection implements RewardedVideoAdListener {
    public final int REQ_CODE_SPEECH_INPUT = 100;
    /**
     * Set by activityResumed and cleared by activityPaused; it tracks visibility only if the
     * caller invokes both.
     */
    public boolean activityVisible = false;
    /**
     * This class only ever sets it to true, through activityCreated.
     */
    public boolean activityCreated = false;
    boolean multiSelectActionMode = false;
    boolean actionModeEnabled = false;
    boolean descriptionViewVisible = false;
    /**
     * One flag backs both isAdsRemoved and isAdsRemovedWithIAP, and setAdsRemovedWithIAP is its
     * only setter here.
     */
    boolean adsRemoved = false;

    public ComponentBox() {
    }

    public interface ResizeIconListener {
        void onMinimize();
        void onMaximize();
    }


    public void activityCreated() {
        activityCreated = true;
    }

    public void activityResumed() {
        activityVisible = true;
    }

    public void activityPaused() {
        activityVisible = false;
    }

    public void addCategory(CategoryItem category) {}

    public abstract void descriptionViewMaximize();
    public abstract void descriptionViewMinimize();
    public abstract void descriptionViewUpdateSize();

    public abstract void forceHideDescriptionView(MainActivity.DescriptionAnimationListener listener);

    /**
     * The base versions of getCategories, getDialogFrameLayout, getDialogFrameLayoutTag and
     * getLastCategory return null, so callers must handle null unless a subclass overrides them.
     */
    public List<CategoryItem> getCategories() {
        return null;
    }
    public int getCurrentPageId() {
        return 0;
    }
    public boolean getDescriptionViewVisibility() {
        return descriptionViewVisible;
    }

    public FrameLayout getDialogFrameLayout() {
        return null;
    }

    public String getDialogFrameLayoutTag() {
        return null;
    }

    public CategoryItem getLastCategory() {
        return null;
    }

    public abstract void gotoTab(int pageId);

    public abstract void hideDescriptionView(MainActivity.DescriptionAnimationListener listener);
    public abstract void hideDescriptionView(MainActivity.DescriptionAnimationListener listener, boolean hideSideBar);

    public void hideKeyboard(){}

    public boolean isActivityCreated() {
        return activityCreated;
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public boolean isAdsRemoved() {
        return adsRemoved;
    }

    public boolean isAdsRemovedWithIAP() {
        return adsRemoved;
    }

    /**
     * Always the opposite of getDescriptionViewVisibility, since both read descriptionViewVisible.
     */
    public boolean isDescriptionViewHidden() {
        return !descriptionViewVisible;
    }

    public abstract boolean isDescriptionViewMaximized();

    public boolean isEnabledActionMode() {
        return actionModeEnabled;
    }

    public boolean isEnabledMultiSelectActionMode() {
        return multiSelectActionMode;
    }

    /**
     * Returns false unless overridden; showRewardedVideoAd is likewise empty in the base.
     */
    public boolean isRewardedVideoAdLoaded(){
        return false;
    }
    public void loadInterstitialAd() {}

    public void onDefaultStartPageChanged(int page){}

    /**
     * Each RewardedVideoAdListener callback is empty here, so a subclass overrides only the events
     * it needs.
     */
    @Override
    public void onRewarded(RewardItem reward) {}
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {}
    @Override
    public void onRewardedVideoAdOpened() {}
    @Override
    public void onRewardedVideoStarted() {}
    @Override
    public void onRewardedVideoAdClosed() {}
    @Override
    public void onRewardedVideoCompleted() {}
    @Override
    public void onRewardedVideoAdLoaded() {}
    @Override
    public void onRewardedVideoAdLeftApplication() {}

    public void pageTransactionCompleted() {}

    public void removeLastCategory() {}
    public void removeLastCategory(CategoryItem fromCategory) {}

    public void setAdsRemovedWithIAP(boolean remove) {
        adsRemoved = remove;
    }

    public void setAppBarExpanded(boolean expanded, boolean useAnimation) {
    }

    public void setAppTitle(int id){}
    public void setAppTitle(String title){}
    /**
     * Only records the flag; showing or hiding the view is left to the abstract description
     * methods.
     */
    public void setDescriptionViewVisibility(boolean visibility) {
        descriptionViewVisible = visibility;
    }
    public void setEnableActionMode(boolean enable) {
        actionModeEnabled = enable;
    }
    public void setEnabledMultiSelectActionMode(boolean enable) {
        multiSelectActionMode = enable;
    }

    public void setResizeIconListener(ResizeIconListener listener){}

    public boolean showAppAds() {
        return false;
    }
    public abstract void showCategoryItems(CategoryItem category);

    public abstract void showDescription(int id);
    public void showDescription(int params, int listIndex) {    }
    public void showDescription(int params, MainActivity.OnDescriptionShowListener listener) {}
    public abstract void showDescription(String id);

    public abstract void showDescriptionTransitionFragment(int id);
    public void showDescriptionTransitionFragment(int id, MainActivity.ANIMATION_TYPE type){}

    public void showInterstitialAdImmediately() {}

    public void showRewardedVideoAd() {}

    public abstract void smartSearch(String keyword);

}
